/*
 * Base for the checkout screen's listener to the core service. It takes QR callbacks directly, and
 * getCfCheckoutResponseCallback adapts the two checkout results to this class's own abstract
 * methods.
 */
package com.cashfree.pg.ui.hidden.checkout.callbacks;

import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.callback.CFQRCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;

/**
 * What the checkout screen hears from the core payment service.
 */
public abstract class CFNativeCoreCallbacks implements CFQRCallback {

    public abstract void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderId);

    public abstract void onVerifyPayment(String orderId);

    public CFCheckoutResponseCallback getCfCheckoutResponseCallback() {
        // A new adapter is made on each call, and every adapter forwards to this same object.
        return new CFCheckoutResponseCallback() {
            @Override
            public void onPaymentVerify(String orderID) {
                onVerifyPayment(orderID);
            }

            @Override
            public void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderID) {
                // Qualified with the outer class, since an unqualified call would resolve to this
                // adapter method of the same name and signature and recurse.
                CFNativeCoreCallbacks.this.onPaymentFailure(cfErrorResponse, orderID);
            }
        };
    }
}
