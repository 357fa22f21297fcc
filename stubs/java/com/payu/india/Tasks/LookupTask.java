/* Stand-in for the outside gateway client library (com.payu.india): only the members this project calls; its tasks make real HTTPS calls to the gateway hosts (the stand-in server in tests). */
package com.payu.india.Tasks;

import com.payu.india.Interfaces.LookupApiListener;
import com.payu.india.Model.PayuResponse;

public class LookupTask extends PayuTask {
    private final LookupApiListener listener;

    public LookupTask(LookupApiListener listener) {
        super("/api/v1/lookup");
        this.listener = listener;
    }

    @Override
    protected void onResponse(PayuResponse response) {
        listener.onLookupApiResponse(response);
    }
}
