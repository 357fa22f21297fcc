/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.listeners;

import com.payu.base.models.ErrorResponse;
import com.payu.india.Model.IFSCCodeDetails;

public interface OnIFSCDetailsListener {
    void showProgressDialog(boolean show);
    void onIFSCDetailsReceived(IFSCCodeDetails details);
    void onError(ErrorResponse errorResponse);
}
