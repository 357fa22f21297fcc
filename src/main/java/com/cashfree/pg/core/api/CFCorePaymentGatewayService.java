/*
 * Keeps the checkout and QR callbacks in a process-wide singleton and forwards them to
 * CFPaymentService, whose one instance is created by the first doPayment. Callbacks set before
 * then are stored here and handed over when the service is created; callbacks set afterwards go to
 * both this object and the service. cancelPayment does nothing until a payment has started the
 * service.
 */
package com.cashfree.pg.core.api;

import android.content.Context;

import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.base.IPaymentService;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.callback.CFQRCallback;
import com.cashfree.pg.core.api.exception.CFException;
import com.cashfree.pg.core.hidden.CFPaymentService;

/**
 * The merchant app's entry to core payments. The payment service starts with the first payment,
 * and gets the callbacks that were set before it.
 */
public final class CFCorePaymentGatewayService implements IPaymentService {

    private static final CFCorePaymentGatewayService INSTANCE = new CFCorePaymentGatewayService();

    private CFCheckoutResponseCallback checkoutCallback;
    private CFQRCallback qrCallback;

    private CFCorePaymentGatewayService() {
    }

    public static CFCorePaymentGatewayService getInstance() {
        return INSTANCE;
    }

    @Override
    public void setCheckoutCallback(CFCheckoutResponseCallback cfCheckoutResponseCallback) {
        checkoutCallback = cfCheckoutResponseCallback;
        // Forwarded at once only if the service already exists; otherwise doPayment passes it on
        // later.
        if (CFPaymentService.getInstance() != null) CFPaymentService.getInstance().setCheckoutCallback(checkoutCallback);
    }

    public void setQRCallback(CFQRCallback cfqrCallback) {
        qrCallback = cfqrCallback;
        if (CFPaymentService.getInstance() != null) CFPaymentService.getInstance().setQRCallback(qrCallback);
    }

    @Override
    public void doPayment(Context context, CFPayment cfPayment) throws CFException {
        // The first payment initializes the service with this context, then pushes both stored
        // callbacks, which may be null, before the payment starts.
        if (CFPaymentService.getInstance() == null) {
            CFPaymentService.initialize(context);
            CFPaymentService.getInstance().setCheckoutCallback(checkoutCallback);
            CFPaymentService.getInstance().setQRCallback(qrCallback);
        }
        // Every call goes to the same service instance; only the first call's context was used to
        // initialize it.
        CFPaymentService.getInstance().doPayment(context, cfPayment);
    }

    @Override
    public void cancelPayment() {
        if (CFPaymentService.getInstance() != null) CFPaymentService.getInstance().cancelPayment();
    }
}
