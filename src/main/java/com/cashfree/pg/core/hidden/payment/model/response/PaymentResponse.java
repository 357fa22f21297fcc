/*
 * Wraps a Data instance filled from the answer's data object.
 */
package com.cashfree.pg.core.hidden.payment.model.response;

import org.json.JSONObject;

/**
 * The server's answer to a payment request; its "data" object is read into the given data.
 */
public final class PaymentResponse<T extends PaymentResponse.Data> {

    public interface Data {
        void fromJSON(JSONObject data);
    }

    private final T data;

    public PaymentResponse(JSONObject response, T emptyData) {
        JSONObject data = response.optJSONObject("data");
        // An answer without a data object is read from an empty object, so Data types see missing
        // keys rather than null; the given instance itself is filled and kept.
        emptyData.fromJSON(data == null ? new JSONObject() : data);
        this.data = emptyData;
    }

    public T getData() {
        return data;
    }
}
