/*
 * Builds the net banking handler: the payment's session, platform and net banking details become a
 * NetBankingPaymentRequest sent through the shared WebAuthPaymentHandler flow.
 */
package com.cashfree.pg.core.hidden.payment.handler;

import com.cashfree.pg.core.api.netbanking.CFNetBankingPayment;
import com.cashfree.pg.core.hidden.network.NetworkService;
import com.cashfree.pg.core.hidden.payment.model.request.NetBankingPaymentRequest;

/**
 * Handler for net banking payments: the payer authenticates on the page the server returns.
 */
public final class CFNetBankingPaymentHandler extends WebAuthPaymentHandler {

  private CFNetBankingPaymentHandler(final CFNetBankingPayment payment, final NetworkService networkService) {
    // "NET_BANKING" prefixes every event name, e.g. NET_BANKING_PAYMENT_FAILURE, so it must match
    // the UserEvents constants or valueOf throws.
    super(payment.getCfSession(), new NetBankingPaymentRequest(payment.getCfNetBanking()), payment.getPlatform(), networkService, "NET_BANKING");
  }

  /**
   * The only way to get a handler; each call makes a new one.
   */
  public static CFNetBankingPaymentHandler GET(final CFNetBankingPayment payment, final NetworkService networkService) {
    return new CFNetBankingPaymentHandler(payment, networkService);
  }
}
