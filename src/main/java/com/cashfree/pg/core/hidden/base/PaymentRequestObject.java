/*
 * Base type for each payment method's data, carried into InitiatePaymentRequest, with JSON, map
 * and description conversions supplied by each subclass.
 */
package com.cashfree.pg.core.hidden.base;

import com.cashfree.pg.base.IConversion;
import com.cashfree.pg.base.IDescription;

import org.json.JSONObject;

/**
 * A payment method's part of the payment request: its fields, and the same nested under its key.
 */
public abstract class PaymentRequestObject implements IConversion, IDescription {
    public abstract JSONObject paymentObjectToJSON();
}
