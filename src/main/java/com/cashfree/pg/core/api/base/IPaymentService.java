/*
 * CFCorePaymentGatewayService implements this; its QR callback setter exists only on that class,
 * not in this interface.
 */
package com.cashfree.pg.core.api.base;

import android.content.Context;

import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.exception.CFException;

public interface IPaymentService {
    void doPayment(Context context, CFPayment cfPayment) throws CFException;

    void cancelPayment();

    void setCheckoutCallback(CFCheckoutResponseCallback cfCheckoutResponseCallback);
}
