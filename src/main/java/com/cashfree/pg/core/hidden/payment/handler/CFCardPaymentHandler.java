/*
 * Builds the card handler: the payment's session, platform and card become a CardPaymentRequest
 * sent through the shared WebAuthPaymentHandler flow.
 */
package com.cashfree.pg.core.hidden.payment.handler;

import com.cashfree.pg.core.api.card.CFCardPayment;
import com.cashfree.pg.core.hidden.network.NetworkService;
import com.cashfree.pg.core.hidden.payment.model.request.CardPaymentRequest;

/**
 * Handler for card payments: the payer authenticates on the page the server returns.
 */
public final class CFCardPaymentHandler extends WebAuthPaymentHandler {

  private CFCardPaymentHandler(final CFCardPayment payment, final NetworkService networkService) {
    // "CARD" prefixes every event name, e.g. CARD_PAYMENT_FAILURE, so it must match the UserEvents
    // constants or valueOf throws.
    super(payment.getCfSession(), new CardPaymentRequest(payment.getCard()), payment.getPlatform(), networkService, "CARD");
  }

  /**
   * The only way to get a handler; each call makes a new one.
   */
  public static CFCardPaymentHandler GET(final CFCardPayment payment, final NetworkService networkService) {
    return new CFCardPaymentHandler(payment, networkService);
  }
}
