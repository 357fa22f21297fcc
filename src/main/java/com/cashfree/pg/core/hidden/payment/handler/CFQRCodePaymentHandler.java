/*
 * Builds a QR code handler whose request carries no payer data, since QRCodePaymentRequest is
 * built without arguments. Initiation, start and error handling come unchanged from
 * WebAuthPaymentHandler; only the success path is replaced.
 */
package com.cashfree.pg.core.hidden.payment.handler;

import com.cashfree.pg.core.api.qrcode.CFQRCodePayment;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.hidden.network.NetworkService;
import com.cashfree.pg.core.hidden.payment.model.request.QRCodePaymentRequest;
import com.cashfree.pg.core.hidden.payment.model.response.PaymentResponse;
import com.cashfree.pg.core.hidden.payment.model.response.QRCodeData;

import org.json.JSONObject;

/**
 * Handler for QR code payments: the server's QR code goes to the QR callback, for the payer to
 * scan.
 */
public final class CFQRCodePaymentHandler extends WebAuthPaymentHandler {

  private CFQRCodePaymentHandler(final CFQRCodePayment payment, final NetworkService networkService) {
    // "QR_CODE" names events such as QR_CODE_PAYMENT_API_SUCCESSFUL, which must exist in
    // UserEvents.
    super(payment.getCfSession(), new QRCodePaymentRequest(), payment.getPlatform(), networkService, "QR_CODE");
  }

  public static CFQRCodePaymentHandler GET(final CFQRCodePayment payment, final NetworkService networkService) {
    return new CFQRCodePaymentHandler(payment, networkService);
  }

  @Override
  public void onResponse(JSONObject response) {
    AnalyticsUtil.addEvent(event("API_SUCCESSFUL"));
    // The code is read from data.payload.qrcode, and a missing data or payload gives null, which
    // is passed on as it is. No URL is stored and sendOnSuccess is not called, so an initiate
    // listener never hears of success.
    CFCallbackUtil.sendOnQRFetched(new PaymentResponse<>(response, new QRCodeData()).getData().getQrCode());
  }
}
