/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.listeners;

import com.payu.base.models.CardBinInfo;

public interface OnCardBinInfoListener {
    void onCardBinInfo(CardBinInfo cardBinInfo);
}
