/*
 * Carries the amount into the transactionDetails object. It stays 0.0 if setAmount is never
 * called, and toJson writes it as a number; e.g. 499.5 gives {"amount":499.5}.
 */
package com.payu.india.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTransactionDetails {
    private final double amount;

    private GetTransactionDetails(Builder builder) {
        amount = builder.amount;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("amount", amount);
    }

    public static class Builder {
        private double amount;

        public Builder setAmount(double amount) {
            this.amount = amount;
            return this;
        }

        public GetTransactionDetails build() {
            return new GetTransactionDetails(this);
        }
    }
}
