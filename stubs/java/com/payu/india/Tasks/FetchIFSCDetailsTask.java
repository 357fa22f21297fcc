/* Stand-in for the outside gateway client library (com.payu.india): only the members this project calls; its tasks make real HTTPS calls to the gateway hosts (the stand-in server in tests). */
package com.payu.india.Tasks;

import com.payu.india.Interfaces.IFSCDetailsApiListener;
import com.payu.india.Model.PayuResponse;

/** Looks a bank branch up by its IFSC code (no hash needed). */
public class FetchIFSCDetailsTask extends PayuTask {
    private final IFSCDetailsApiListener listener;

    public FetchIFSCDetailsTask(IFSCDetailsApiListener listener) {
        super(null);
        this.listener = listener;
    }

    public void execute(String ifscCode) {
        if (ifscCode == null || !ifscCode.matches("[A-Za-z]{4}0[A-Za-z0-9]{6}"))
            throw new IllegalArgumentException("Invalid IFSC code " + ifscCode);
        run("https://secure.gateway.example/ifsc/" + ifscCode.toUpperCase(), null);
    }

    @Override
    protected void onResponse(PayuResponse response) {
        listener.onIFSCDetailsResponse(response);
    }
}
