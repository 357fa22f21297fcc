/*
 * Callbacks a payment section uses to report expanding or collapsing, with its mode.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import com.cashfree.pg.core.api.state.PaymentMode;

public interface PaymentViewEvents {
   void onOpen(PaymentMode paymentMode);
   void onClose(PaymentMode paymentMode);
}
