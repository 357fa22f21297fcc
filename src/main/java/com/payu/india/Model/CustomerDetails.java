/*
 * Carries the customer's mobile into the customerDetails object of GetCheckoutDetailsRequest;
 * toJson writes {"mobile": ...}, and a mobile never set leaves the object empty.
 */
package com.payu.india.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDetails {
    private final String mobile;

    private CustomerDetails(Builder builder) {
        mobile = builder.mobile;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("mobile", mobile);
    }

    public static class Builder {
        private String mobile;

        public Builder setMobile(String mobile) {
            this.mobile = mobile;
            return this;
        }

        public CustomerDetails build() {
            return new CustomerDetails(this);
        }
    }
}
