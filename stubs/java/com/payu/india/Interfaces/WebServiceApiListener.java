/* Stand-in for the outside gateway client library (com.payu.india): only the members this project calls; its tasks make real HTTPS calls to the gateway hosts (the stand-in server in tests). */
package com.payu.india.Interfaces;

import com.payu.india.Model.PayuResponse;

public interface WebServiceApiListener {
    void onWebServiceResponse(PayuResponse payuResponse);
}
