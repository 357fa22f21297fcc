/*
 * Holds the flow every order pay handler shares: initiatePayment stores the listener and hands
 * NetworkService a new InitiatePaymentRequest built from the session, payment method and platform,
 * with this handler as the receiver. NetworkService then calls onStart, followed by onResponse or
 * onError. Every step records a UserEvents value built from the mode. A failure ends the payment
 * through sendOnFailure with the order id persisted in CFPersistence. Subclasses override
 * onResponse when the answer is not a web page.
 */
package com.cashfree.pg.core.hidden.payment.handler;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.base.PaymentRequestObject;
import com.cashfree.pg.core.hidden.network.NetworkService;
import com.cashfree.pg.core.hidden.payment.model.request.InitiatePaymentRequest;
import com.cashfree.pg.core.hidden.payment.model.response.AuthenticationData;
import com.cashfree.pg.core.hidden.payment.model.response.PaymentResponse;

import org.json.JSONObject;

/**
 * A payment sent to the order pay API. By default the payer authenticates on the web page the
 * server returns (card, EMI card, net banking, pay later): the page's link is stored and the
 * payment goes on to verification. Its analytics events are named after the mode, e.g.
 * CARD_PAYMENT_INITIATED.
 */
abstract class WebAuthPaymentHandler extends BasePaymentHandler {
  private final CFSession cfSession;
  private final PaymentRequestObject paymentMethod;
  private final NetworkService networkService;
  private final String mode;

  WebAuthPaymentHandler(final CFSession cfSession, final PaymentRequestObject paymentMethod,
                        final String platform, final NetworkService networkService, final String mode) {
    super(platform);
    this.cfSession = cfSession;
    this.paymentMethod = paymentMethod;
    this.networkService = networkService;
    this.mode = mode;
  }

  /**
   * Joins mode, "_PAYMENT_" and the step, e.g. NET_BANKING and FAILURE give
   * NET_BANKING_PAYMENT_FAILURE. valueOf throws IllegalArgumentException for a name with no
   * constant, so every mode and step pair used must be declared.
   */
  UserEvents event(String step) {
    return UserEvents.valueOf(mode + "_PAYMENT_" + step);
  }

  @Override
  public void initiatePayment(InitiatePaymentListener initiatePaymentListener) {
    // Stored before the request is sent, so it is in place by the time onResponse can call
    // sendOnSuccess.
    this.initiatePaymentListener = initiatePaymentListener;
    AnalyticsUtil.addEvent(event("INITIATED"));
    // Uses the NetworkService given at construction, not the singleton.
    networkService.makePaymentRequest(new InitiatePaymentRequest<>(cfSession, paymentMethod, platform), this);
  }

  @Override
  public void onError(JSONObject error) {
    // The error JSON, whether the server's own or a generic one from NetworkService, is parsed
    // once and used for both the event details and the failure callback.
    CFErrorResponse cfErrorResponse = CFUtil.getResponseFromError(error);
    AnalyticsUtil.addEvent(event("FAILURE"), CFUtil.getMapFromCFErrorResponse(cfErrorResponse));
    CFCallbackUtil.sendOnFailure(CFPersistence.getInstance().getOrderId(), cfErrorResponse);
  }

  @Override
  public void onResponse(JSONObject response) {
    AnalyticsUtil.addEvent(event("API_SUCCESSFUL"));
    PaymentResponse<AuthenticationData> paymentResponse = new PaymentResponse<>(response, new AuthenticationData());
    // A missing url stores null.
    CFPersistence.getInstance().storeURL(paymentResponse.getData().getUrl());
    AnalyticsUtil.addEvent(event("WEB_AUTHENTICATION_SENT"));
    // Called only after the URL is stored, so whatever reacts to success can read it from
    // CFPersistence.
    sendOnSuccess();
  }

  @Override
  public void onStart() {
    // Runs when the network layer starts the request, after the INITIATED event from
    // initiatePayment.
    AnalyticsUtil.addEvent(event("API_INITIATED"));
  }
}
