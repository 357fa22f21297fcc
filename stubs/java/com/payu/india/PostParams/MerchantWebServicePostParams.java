/* Stand-in for the outside gateway client library (com.payu.india): only the members this project calls; its tasks make real HTTPS calls to the gateway hosts (the stand-in server in tests). */
package com.payu.india.PostParams;

import com.payu.india.Model.MerchantWebService;
import com.payu.india.Model.PostData;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Builds the form body of a merchant web-service call, or says which field is missing. */
public class MerchantWebServicePostParams {
    private final MerchantWebService service;

    public MerchantWebServicePostParams(MerchantWebService service) {
        this.service = service;
    }

    public PostData getMerchantWebServicePostParams() {
        PostData postData = new PostData();
        String missing = isEmpty(service.key) ? "key" : isEmpty(service.command) ? "command" : isEmpty(service.hash) ? "hash" : null;
        if (missing != null) {
            postData.code = 5;
            postData.status = "ERROR";
            postData.result = "Mandatory param " + missing + " is missing";
            return postData;
        }
        StringBuilder form = new StringBuilder();
        String[][] fields = {{"key", service.key}, {"command", service.command}, {"var1", service.var1}, {"var2", service.var2},
                {"var3", service.var3}, {"var5", service.var5}, {"hash", service.hash}};
        for (String[] field : fields) {
            if (field[1] == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(field[0]).append('=').append(URLEncoder.encode(field[1], StandardCharsets.UTF_8));
        }
        postData.code = 0;
        postData.status = "SUCCESS";
        postData.result = form.toString();
        return postData;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
