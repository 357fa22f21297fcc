/*
 * Starts a UPI intent payment and routes the server's reply. GET builds the handler from a
 * CFUPIPayment. initiatePayment keeps the listener, logs an event and sends an
 * InitiatePaymentRequest wrapping a UPIIntentPaymentRequest through NetworkService, with the
 * handler itself as the callback object. onResponse reads the reply into UPIIntentData and stores
 * a URL in the CFPersistence singleton. In PRODUCTION it then gives the UPI ID and intent URI to
 * UPIIntentCallback, and in other environments it stores the web URL and calls sendOnSuccess,
 * while onError reports a CFErrorResponse for the persisted order ID.
 */
package com.cashfree.pg.core.hidden.payment.handler;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.network.NetworkService;
import com.cashfree.pg.core.hidden.payment.model.request.InitiatePaymentRequest;
import com.cashfree.pg.core.hidden.payment.model.request.UPIIntentPaymentRequest;
import com.cashfree.pg.core.hidden.payment.model.response.PaymentResponse;
import com.cashfree.pg.core.hidden.payment.model.response.UPIIntentData;

import org.json.JSONObject;

public final class CFUpiIntentPaymentHandler extends BasePaymentHandler {
  private final CFSession cfSession;
  private final CFUPI cfupi;
  private final NetworkService networkService;
  /**
   * Only the PRODUCTION branch of onResponse calls this; other environments finish through
   * sendOnSuccess instead.
   */
  private final UPIIntentCallback upiIntentCallback;

  private CFUpiIntentPaymentHandler(final CFSession cfSession, final CFUPI cfupi,
                                    final String platform,
                                    final UPIIntentCallback upiIntentCallback,
                                    final NetworkService networkService) {
    super(platform);
    this.cfSession = cfSession;
    this.cfupi = cfupi;
    this.upiIntentCallback = upiIntentCallback;
    this.networkService = networkService;
  }

  /**
   * The session, UPI details and platform come from the payment object; the callback and network
   * service come from the caller.
   */
  public static CFUpiIntentPaymentHandler GET(final CFUPIPayment cfupiPayment,
                                              UPIIntentCallback upiIntentCallback,
                                              final NetworkService networkService) {
    return new CFUpiIntentPaymentHandler(cfupiPayment.getCfSession(),
            cfupiPayment.getCfUPI(), cfupiPayment.getPlatform(), upiIntentCallback, networkService);
  }

  @Override
  public void initiatePayment(InitiatePaymentListener initiatePaymentListener) {
    // Kept in the inherited field before the request goes out, so it is already set when any reply
    // is handled.
    this.initiatePaymentListener = initiatePaymentListener;
    AnalyticsUtil.addEvent(UserEvents.UPI_INTENT_PAYMENT_INITIATED);
    // The request carries the session, a UPI body whose channel is link, and the platform string
    // taken from the payment in GET.
    InitiatePaymentRequest upiPaymentIntentRequestObject = new InitiatePaymentRequest<>(
            cfSession, new UPIIntentPaymentRequest(this.cfupi), platform);
    // This handler is passed as the callback object; its onStart, onResponse and onError overrides
    // below handle what comes back.
    networkService.makeUPIIntentPaymentRequest(upiPaymentIntentRequestObject, this);
  }

  @Override
  public void onError(JSONObject error) {
    CFErrorResponse cfErrorResponse = CFUtil.getResponseFromError(error);
    AnalyticsUtil.addEvent(
            UserEvents.UPI_INTENT_PAYMENT_FAILURE, CFUtil.getMapFromCFErrorResponse(cfErrorResponse));
    // The order ID comes from the shared CFPersistence singleton, not from this handler's session.
    CFCallbackUtil.sendOnFailure(CFPersistence.getInstance().getOrderId(), cfErrorResponse);
  }

  @Override
  public void onResponse(JSONObject response) {
    AnalyticsUtil.addEvent(UserEvents.UPI_INTENT_PAYMENT_API_SUCCESSFUL);
    // getData below yields this UPIIntentData, which supplies both the uri and the url read in the
    // branch.
    final PaymentResponse<UPIIntentData> cfUPIPaymentResponse = new PaymentResponse<>(response,
            new UPIIntentData());
    // The URI is stored before the environment branch; outside PRODUCTION the web page replaces it.
    CFPersistence.getInstance().storeURL(cfUPIPaymentResponse.getData().getUri());

    // The environment is read from the session captured when the handler was built.
    if (CFSession.Environment.PRODUCTION == cfSession.getCFEnvironment()) {
      // The callback is posted through CFUtil.runOnUiThread, and sendOnSuccess is not called on
      // this branch.
      CFUtil.runOnUiThread(
              () -> upiIntentCallback.onUPIIntent(cfupi.getUpiID(), cfUPIPaymentResponse.getData().getUri()));
    } else {
      // No UPI app is opened here: the payer approves on the web page that stands for it.
      CFPersistence.getInstance().storeURL(cfUPIPaymentResponse.getData().getUrl());
      AnalyticsUtil.addEvent(UserEvents.UPI_INTENT_PAYMENT_WEB_AUTHENTICATION_SENT);
      // Success is signalled only after the web URL is stored, so CFPersistence already holds it
      // when success is reported.
      sendOnSuccess();
    }
  }

  @Override
  public void onStart() {
    AnalyticsUtil.addEvent(UserEvents.UPI_INTENT_PAYMENT_API_INITIATED);
  }

  /**
   * Implemented by whoever calls GET; it receives the payer's UPI ID and the intent URI from the
   * response.
   */
  public interface UPIIntentCallback {
    void onUPIIntent(String upiID, String upiURL);
  }
}
