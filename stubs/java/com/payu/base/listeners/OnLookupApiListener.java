/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.listeners;

import com.payu.base.models.ErrorResponse;

public interface OnLookupApiListener {
    void showProgressDialog(boolean show);
    void onLookupApiCalled();
    void onError(ErrorResponse errorResponse);
}
