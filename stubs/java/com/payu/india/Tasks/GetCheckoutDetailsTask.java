/* Stand-in for the outside gateway client library (com.payu.india): only the members this project calls; its tasks make real HTTPS calls to the gateway hosts (the stand-in server in tests). */
package com.payu.india.Tasks;

import com.payu.india.Interfaces.CheckoutDetailsListener;
import com.payu.india.Model.PayuResponse;

public class GetCheckoutDetailsTask extends PayuTask {
    private final CheckoutDetailsListener listener;

    public GetCheckoutDetailsTask(CheckoutDetailsListener listener) {
        super("/merchant/postservice?form=2");
        this.listener = listener;
    }

    @Override
    protected void onResponse(PayuResponse response) {
        listener.onCheckoutDetailsResponse(response);
    }
}
