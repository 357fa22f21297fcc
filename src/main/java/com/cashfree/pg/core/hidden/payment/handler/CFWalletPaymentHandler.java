/*
 * Starts a wallet payment and handles the server's reply. GET builds the handler from a
 * CFWalletPayment. initiatePayment keeps the listener, logs an event and sends an
 * InitiatePaymentRequest wrapping a WalletPaymentRequest through NetworkService, with the handler
 * as the callback object. Unlike the UPI intent handler, onResponse has no environment branch:
 * each successful reply stores the payment link in CFPersistence and calls sendOnSuccess. onError
 * maps the error JSON to a CFErrorResponse and reports failure for the persisted order ID.
 */
package com.cashfree.pg.core.hidden.payment.handler;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.api.wallet.CFWallet;
import com.cashfree.pg.core.api.wallet.CFWalletPayment;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.network.NetworkService;
import com.cashfree.pg.core.hidden.payment.model.request.InitiatePaymentRequest;
import com.cashfree.pg.core.hidden.payment.model.request.WalletPaymentRequest;
import com.cashfree.pg.core.hidden.payment.model.response.PaymentResponse;
import com.cashfree.pg.core.hidden.payment.model.response.WalletData;

import org.json.JSONObject;

public final class CFWalletPaymentHandler extends BasePaymentHandler {
  private final CFSession cfSession;
  private final CFWallet cfWallet;
  private final NetworkService networkService;

  private CFWalletPaymentHandler(final CFSession cfSession, final CFWallet cfWallet,
                                 final String platform,
                                 final NetworkService networkService) {
    super(platform);
    this.cfSession = cfSession;
    this.cfWallet = cfWallet;
    this.networkService = networkService;
  }

  /**
   * Session, wallet details and platform are all read from the payment object; only the network
   * service is supplied separately.
   */
  public static CFWalletPaymentHandler GET(final CFWalletPayment cfWalletPayment,
                                            final NetworkService networkService) {
    return new CFWalletPaymentHandler(cfWalletPayment.getCfSession(),
            cfWalletPayment.getCfWallet(),
            cfWalletPayment.getPlatform(),
            networkService);
  }

  @Override
  public void initiatePayment(InitiatePaymentListener initiatePaymentListener) {
    // Set before the request is sent so the inherited field is in place when the reply is handled.
    this.initiatePaymentListener = initiatePaymentListener;
    AnalyticsUtil.addEvent(UserEvents.WALLET_PAYMENT_INITIATED);
    InitiatePaymentRequest walletPaymentRequestObject = new InitiatePaymentRequest<>(
            cfSession, new WalletPaymentRequest(this.cfWallet),
            platform);
    // The wallet body goes out through makeWalletCodePaymentRequest, with this handler's overrides
    // below handling the reply.
    networkService.makeWalletCodePaymentRequest(walletPaymentRequestObject, this);
  }

  @Override
  public void onError(JSONObject error) {
    CFErrorResponse cfErrorResponse = CFUtil.getResponseFromError(error);
    AnalyticsUtil.addEvent(
            UserEvents.WALLET_PAYMENT_FAILURE, CFUtil.getMapFromCFErrorResponse(cfErrorResponse));
    // The same CFErrorResponse feeds both the analytics map and the failure callback, so both
    // report the same error.
    CFCallbackUtil.sendOnFailure(CFPersistence.getInstance().getOrderId(), cfErrorResponse);
  }

  @Override
  public void onResponse(JSONObject response) {
    AnalyticsUtil.addEvent(UserEvents.WALLET_PAYMENT_API_SUCCESSFUL);
    final PaymentResponse<WalletData> cfWalletPaymentResponse = new PaymentResponse<>(response,
            new WalletData());
    // The link is stored ahead of sendOnSuccess, so CFPersistence holds it by the time success is
    // reported.
    CFPersistence.getInstance().storeURL(cfWalletPaymentResponse.getData().getPaymentLink());
    AnalyticsUtil.addEvent(UserEvents.WALLET_PAYMENT_WEB_AUTHENTICATION_SENT);
    sendOnSuccess();
  }

  @Override
  public void onStart() {
    AnalyticsUtil.addEvent(UserEvents.WALLET_PAYMENT_API_INITIATED);
  }
}
