/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.listeners;

import com.payu.base.models.ErrorResponse;

public interface OnDeleteSavedOptionListener {
    void onDeletedSuccessfully();
    void onError(ErrorResponse errorResponse);
    void showProgressDialog(boolean show);
}
