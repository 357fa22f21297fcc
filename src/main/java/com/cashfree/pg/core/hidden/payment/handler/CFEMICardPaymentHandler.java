/*
 * Builds the EMI card handler: the payment's session, platform and EMI card become an
 * EMICardPaymentRequest sent through the shared WebAuthPaymentHandler flow.
 */
package com.cashfree.pg.core.hidden.payment.handler;

import com.cashfree.pg.core.api.emicard.CFEMICardPayment;
import com.cashfree.pg.core.hidden.network.NetworkService;
import com.cashfree.pg.core.hidden.payment.model.request.EMICardPaymentRequest;

/**
 * Handler for EMI card payments: the payer authenticates on the page the server returns.
 */
public final class CFEMICardPaymentHandler extends WebAuthPaymentHandler {

  private CFEMICardPaymentHandler(final CFEMICardPayment payment, final NetworkService networkService) {
    // "EMI_CARD" prefixes every event name, e.g. EMI_CARD_PAYMENT_API_INITIATED, so it must match
    // the UserEvents constants or valueOf throws.
    super(payment.getCfSession(), new EMICardPaymentRequest(payment.getCfEMICard()), payment.getPlatform(), networkService, "EMI_CARD");
  }

  /**
   * The only way to get a handler; each call makes a new one.
   */
  public static CFEMICardPaymentHandler GET(final CFEMICardPayment payment, final NetworkService networkService) {
    return new CFEMICardPaymentHandler(payment, networkService);
  }
}
