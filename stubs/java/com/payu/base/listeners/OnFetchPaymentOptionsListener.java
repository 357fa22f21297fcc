/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.listeners;

import com.payu.base.models.*;
import java.util.ArrayList;

public interface OnFetchPaymentOptionsListener {
    void showProgressDialog(boolean show);
    void onQuickOptionsFetched(ArrayList<PaymentMode> quickOptions, boolean shouldAuthenticate);
    void onMoreOptionsFetched(ArrayList<PaymentMode> moreOptions);
    void onError(ErrorResponse errorResponse);
}
