/*
 * An immutable filter built through its Builder and serialized by toJson into the checkoutFilter
 * object of GetCheckoutDetailsRequest. Unset builder fields stay null, and JSONObject.put with a
 * null value removes the key, so an unset name, type or value is left out; e.g. setting only the
 * name "UPI" gives {"paymentOptionName":"UPI"}.
 */
package com.payu.india.Model;

import org.json.JSONException;
import org.json.JSONObject;

/** Limits a checkout-details request to one payment option (name, type, value). */
public class CheckoutFilter {
    private final String name, type, value;

    private CheckoutFilter(Builder builder) {
        name = builder.name;
        type = builder.type;
        value = builder.value;
    }

    /**
     * Package-private, so only classes in this package serialize it.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("paymentOptionName", name).put("paymentOptionType", type).put("paymentOptionValue", value);
    }

    public static class Builder {
        private String name, type, value;

        public Builder setPaymentOptionName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPaymentOptionType(String type) {
            this.type = type;
            return this;
        }

        public Builder setPaymentOptionValue(String value) {
            this.value = value;
            return this;
        }

        public CheckoutFilter build() {
            return new CheckoutFilter(this);
        }
    }
}
