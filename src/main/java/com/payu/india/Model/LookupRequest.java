/*
 * Builds the body of the multi-currency lookup. LookupApiRequestBuilder collects the fields,
 * build() checks the mandatory ones, and prepareJSON nests amount and currency under baseAmount.
 * The request keeps the builder itself, so setter calls after build() still change the JSON.
 */
package com.payu.india.Model;

import org.json.JSONException;
import org.json.JSONObject;

/** The multi-currency lookup: what a card would pay in its own currency. */
public class LookupRequest {
    /**
     * MCP is the only value; its name() is what goes into productType.
     */
    public enum ProductType { MCP }

    private final LookupApiRequestBuilder builder;

    private LookupRequest(LookupApiRequestBuilder builder) {
        this.builder = builder;
    }

    /**
     * build() does not check productType, so prepareJSON relies on it being set. A null currency
     * or merchantOrderId drops that key, since JSONObject.put removes keys with null values. For
     * amount "100" and currency "INR", baseAmount becomes {"value":"100","currency":"INR"}, with
     * the amount kept as text.
     */
    public String prepareJSON() throws JSONException {
        return new JSONObject().put("merchantAccessKey", builder.merchantAccessKey).put("baseAmount", new JSONObject()
                        .put("value", builder.amount).put("currency", builder.currency))
                .put("merchantOrderId", builder.merchantOrderId).put("productType", builder.productType.name())
                .put("signature", builder.signature).toString();
    }

    public static class LookupApiRequestBuilder {
        private String amount, currency, merchantAccessKey, merchantOrderId, signature;
        private ProductType productType;

        public LookupApiRequestBuilder setAmount(String amount) {
            this.amount = amount;
            return this;
        }

        public LookupApiRequestBuilder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public LookupApiRequestBuilder setMerchantAccessKey(String merchantAccessKey) {
            this.merchantAccessKey = merchantAccessKey;
            return this;
        }

        public LookupApiRequestBuilder setMerchantOrderId(String merchantOrderId) {
            this.merchantOrderId = merchantOrderId;
            return this;
        }

        public LookupApiRequestBuilder setProductType(ProductType productType) {
            this.productType = productType;
            return this;
        }

        public LookupApiRequestBuilder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        /** Refuses a request without an amount, access key or signature. */
        public LookupRequest build() {
            // Besides null, amount may not be the text "null", which String.valueOf gives for a
            // null value; only the access key is also tested for emptiness.
            if (amount == null || amount.equals("null") || merchantAccessKey == null || merchantAccessKey.isEmpty() || signature == null)
                throw new IllegalArgumentException("amount, merchantAccessKey and signature are mandatory");
            return new LookupRequest(this);
        }
    }
}
