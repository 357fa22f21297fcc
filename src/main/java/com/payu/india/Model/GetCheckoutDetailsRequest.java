/*
 * Builds the var1 JSON of get_checkout_details from optional parts. The Builder collects a use
 * case, customer, transaction and filter, and prepareJSON puts each part that was set under its
 * own key. The request keeps the Builder itself rather than copies, so setter calls after build()
 * still change the JSON produced.
 */
package com.payu.india.Model;

import org.json.JSONException;
import org.json.JSONObject;

/** The var1 JSON of the get_checkout_details command. */
public class GetCheckoutDetailsRequest {
    private final Builder builder;

    private GetCheckoutDetailsRequest(Builder builder) {
        this.builder = builder;
    }

    public String prepareJSON() {
        JSONObject json = new JSONObject();
        // Unset parts are skipped, so with nothing set the result is {}.
        try {
            if (builder.usecase != null) json.put("useCase", builder.usecase.prepareUseCaseJson());
            if (builder.customerDetails != null) json.put("customerDetails", builder.customerDetails.toJson());
            if (builder.transactionDetails != null) json.put("transactionDetails", builder.transactionDetails.toJson());
            if (builder.checkoutFilter != null) json.put("checkoutFilter", builder.checkoutFilter.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static class Builder {
        private Usecase usecase;
        private CustomerDetails customerDetails;
        private GetTransactionDetails transactionDetails;
        private CheckoutFilter checkoutFilter;

        public Builder setUsecase(Usecase usecase) {
            this.usecase = usecase;
            return this;
        }

        public Builder setCustomerDetails(CustomerDetails customerDetails) {
            this.customerDetails = customerDetails;
            return this;
        }

        public Builder setTransactionDetails(GetTransactionDetails transactionDetails) {
            this.transactionDetails = transactionDetails;
            return this;
        }

        public Builder setCheckoutFilter(CheckoutFilter checkoutFilter) {
            this.checkoutFilter = checkoutFilter;
            return this;
        }

        public GetCheckoutDetailsRequest build() {
            return new GetCheckoutDetailsRequest(this);
        }
    }
}
