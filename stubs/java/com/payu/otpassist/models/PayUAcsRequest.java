/* Stand-in for the outside OTP-assist library (com.payu.otpassist): only the members this project calls. */
package com.payu.otpassist.models;

/** A card issuer's authentication page: a URL to post to with its data, or a ready HTML template. */
public class PayUAcsRequest {
    public String issuerUrl, issuerPostData, acsTemplate;
}
