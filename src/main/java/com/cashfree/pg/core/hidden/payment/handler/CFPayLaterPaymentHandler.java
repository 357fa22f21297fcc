/*
 * Builds the pay later handler: the payment's session, platform and pay later details become a
 * PayLaterPaymentRequest sent through the shared WebAuthPaymentHandler flow.
 */
package com.cashfree.pg.core.hidden.payment.handler;

import com.cashfree.pg.core.api.paylater.CFPayLaterPayment;
import com.cashfree.pg.core.hidden.network.NetworkService;
import com.cashfree.pg.core.hidden.payment.model.request.PayLaterPaymentRequest;

/**
 * Handler for pay later payments: the payer authenticates on the page the server returns.
 */
public final class CFPayLaterPaymentHandler extends WebAuthPaymentHandler {

  private CFPayLaterPaymentHandler(final CFPayLaterPayment payment, final NetworkService networkService) {
    // "PAY_LATER" prefixes every event name, e.g. PAY_LATER_PAYMENT_API_SUCCESSFUL, so it must
    // match the UserEvents constants or valueOf throws.
    super(payment.getCfSession(), new PayLaterPaymentRequest(payment.getCfPayLater()), payment.getPlatform(), networkService, "PAY_LATER");
  }

  /**
   * The only way to get a handler; each call makes a new one.
   */
  public static CFPayLaterPaymentHandler GET(final CFPayLaterPayment payment, final NetworkService networkService) {
    return new CFPayLaterPaymentHandler(payment, networkService);
  }
}
