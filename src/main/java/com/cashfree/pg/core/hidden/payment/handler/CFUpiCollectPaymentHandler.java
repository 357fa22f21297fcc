/*
 * Builds the UPI collect handler from the payment's session, platform and UPI details. Only the
 * success path differs from WebAuthPaymentHandler.
 */
package com.cashfree.pg.core.hidden.payment.handler;

import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.hidden.network.NetworkService;
import com.cashfree.pg.core.hidden.payment.model.request.UPICollectPaymentRequest;

import org.json.JSONObject;

/**
 * Handler for UPI collect payments: once the server has sent the collect request to the payer's
 * UPI id, the order is to be verified while the payer approves it in their UPI app.
 */
public final class CFUpiCollectPaymentHandler extends WebAuthPaymentHandler {

  private CFUpiCollectPaymentHandler(final CFUPIPayment payment, final NetworkService networkService) {
    // "UPI_COLLECT" names events such as UPI_COLLECT_PAYMENT_FAILURE, which must exist in
    // UserEvents.
    super(payment.getCfSession(), new UPICollectPaymentRequest(payment.getCfUPI()), payment.getPlatform(), networkService, "UPI_COLLECT");
  }

  public static CFUpiCollectPaymentHandler GET(final CFUPIPayment payment, final NetworkService networkService) {
    return new CFUpiCollectPaymentHandler(payment, networkService);
  }

  @Override
  public void onResponse(JSONObject response) {
    AnalyticsUtil.addEvent(event("API_SUCCESSFUL"));
    // The order id comes from CFPersistence; the server's answer is otherwise unused. No URL is
    // stored and sendOnSuccess is not called.
    CFCallbackUtil.sendOnVerify(CFPersistence.getInstance().getOrderId());
  }
}
