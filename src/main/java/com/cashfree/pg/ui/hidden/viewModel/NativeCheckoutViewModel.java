/*
 * Drives the native checkout screen. init reads the payment object held by the checkout DAO,
 * stores its session, and asks the DAO for the order config. The DAO answers through onSuccess or
 * onFailure, and onSuccess forwards merchant, order, mode and EMI data to the screen only when the
 * order ID matches and the order is not paid or expired. The create methods turn user input into
 * payment objects with the stored session and pass them to the screen's onInitiatePayment. init
 * must run before any payment is built, because init sets cfSession and onClear resets it to null.
 */
package com.cashfree.pg.ui.hidden.viewModel;

import static com.cashfree.pg.core.api.utils.CFUtil.getFailedResponse;
import static com.cashfree.pg.core.api.utils.CFUtil.getResponseFromError;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.card.CFCard;
import com.cashfree.pg.core.api.card.CFCardPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.netbanking.CFNetBanking;
import com.cashfree.pg.core.api.netbanking.CFNetBankingPayment;
import com.cashfree.pg.core.api.paylater.CFPayLater;
import com.cashfree.pg.core.api.paylater.CFPayLaterPayment;
import com.cashfree.pg.core.api.qrcode.CFQRCodePayment;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.core.api.wallet.CFWallet;
import com.cashfree.pg.core.api.wallet.CFWalletPayment;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.api.CFPaymentComponent;
import com.cashfree.pg.ui.hidden.activity.INativePaymentCheckoutEvents;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.dao.NativeCheckoutDAO;
import com.cashfree.pg.ui.hidden.dao.QuickCheckoutDAO;
import com.cashfree.pg.ui.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentModes;
import com.cashfree.pg.ui.hidden.utils.CFUtil;
import com.cashfree.pg.ui.hidden.utils.OrderStatus;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * Implements the config listener so that this instance can be passed as the callback to
 * getConfigData.
 */
public class NativeCheckoutViewModel extends BaseViewModel implements NativeCheckoutDAO.ConfigResponseListener {
    private final NativeCheckoutDAO nativeCheckoutDAO;
    private final QuickCheckoutDAO quickCheckoutDAO;
    private final INativePaymentCheckoutEvents nativePaymentCheckoutEvents;
    /**
     * Set in init. It is null before init and after onClear, and every payment builder receives it
     * as it is.
     */
    private CFSession cfSession;

    public NativeCheckoutViewModel(INativePaymentCheckoutEvents nativePaymentCheckoutEvents, INetworkChecks networkChecks) {
        this.nativePaymentCheckoutEvents = nativePaymentCheckoutEvents;
        // Each DAO gets its own single-thread executor, and the two DAOs do not share one.
        nativeCheckoutDAO = new NativeCheckoutDAO(Executors.newSingleThreadExecutor(), networkChecks);
        quickCheckoutDAO = new QuickCheckoutDAO(Executors.newSingleThreadExecutor());
    }

    /**
     * Returns true for any status except PAID and EXPIRED. PAID calls onOrderStatusPaid, and
     * EXPIRED reports an expired-order failure. On false, the screen has therefore already been
     * notified.
     */
    private boolean validOrderStatus(OrderStatus orderStatus) {
        if (orderStatus == OrderStatus.PAID) {
            nativePaymentCheckoutEvents.onOrderStatusPaid();
            return false;
        } else if (orderStatus == OrderStatus.EXPIRED) {
            onFailure(getResponseFromError(CFUtil.getExpiredResponse()));
            return false;
        }

        return true;
    }


    /**
     * The orderId argument must be non-null, or equals throws. A null session order ID fails the
     * check and reports an order-ID mismatch.
     */
    private boolean validateOrderId(String orderId) {
        if (!orderId.equals(getOrderId())) {
            onFailure(getResponseFromError(CFUtil.getOrderIDMismatch()));
            return false;
        }
        return true;
    }

    /**
     * Builds the card first, then the card payment using the stored session. If a builder rejects
     * an argument, only the stack trace is printed and the screen gets no callback.
     */
    public void createCardPayment(String cardHolderName, String cardNumber, String expiryMonth, String expiryYear, String cvv) {
        try {
            final CFCard cfCard = new CFCard.CFCardBuilder()
                    .setCardHolderName(cardHolderName)
                    .setCardNumber(cardNumber)
                    .setCardExpiryMonth(expiryMonth)
                    .setCardExpiryYear(expiryYear)
                    .setCVV(cvv)
                    .build();

            final CFCardPayment payment = new CFCardPayment
                    .CFCardPaymentBuilder()
                    .setSession(cfSession)
                    .setCard(cfCard)
                    .build();

            // Card input arrives as separate fields, so this method creates a
            // PaymentInitiationData holding only the CARD mode. The other methods pass on the
            // caller's object instead.
            nativePaymentCheckoutEvents.onInitiatePayment(payment, new PaymentInitiationData(PaymentMode.CARD));
        } catch (CFInvalidArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the initiation data's code as the bank code and passes the same data object on to the
     * screen.
     */
    public void createNBPayment(PaymentInitiationData paymentInitiationData) {
        try {
            final CFNetBanking netBanking = new CFNetBanking.CFNetBankingBuilder()
                    .setBankCode(paymentInitiationData.getCode())
                    .build();
            final CFNetBankingPayment payment = new CFNetBankingPayment
                    .CFNetBankingPaymentBuilder()
                    .setCfNetBanking(netBanking)
                    .setSession(cfSession)
                    .build();

            nativePaymentCheckoutEvents.onInitiatePayment(payment, paymentInitiationData);
        } catch (CFInvalidArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the initiation data's ID as the provider and its phone number as the phone.
     */
    public void createPayLaterPayment(PaymentInitiationData paymentInitiationData) {
        try {
            final CFPayLater payLater = new CFPayLater.CFPayLaterBuilder()
                    .setProvider(paymentInitiationData.getId())
                    .setPhone(paymentInitiationData.getPhoneNo())
                    .build();
            final CFPayLaterPayment payment = new CFPayLaterPayment
                    .CFPayLaterPaymentBuilder()
                    .setCfPayLater(payLater)
                    .setSession(cfSession)
                    .build();

            nativePaymentCheckoutEvents.onInitiatePayment(payment, paymentInitiationData);
        } catch (CFInvalidArgumentException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Dispatches on the payment mode; modes not listed here, such as CARD or QR_CODE, do nothing.
     */
    public void createQuickCheckoutPayment(PaymentInitiationData paymentInitiationData) {
        switch (paymentInitiationData.getPaymentMode()) {
            case UPI_COLLECT:
            case UPI_INTENT:
                createUPIPayment(paymentInitiationData);
                break;
            case NET_BANKING:
                createNBPayment(paymentInitiationData);
                break;
            case WALLET:
                createWalletPayment(paymentInitiationData);
                break;
            case PAY_LATER:
                createPayLaterPayment(paymentInitiationData);
                break;
        }
    }

    /**
     * QR_CODE builds a QR payment that needs only the session. Otherwise, UPI_COLLECT selects
     * COLLECT mode and every other mode selects INTENT, and both pass the initiation data's ID as
     * the UPI ID.
     */
    public void createUPIPayment(PaymentInitiationData paymentInitiationData) {
        try {
            if (paymentInitiationData.getPaymentMode() == PaymentMode.QR_CODE) {
                final CFQRCodePayment payment = new CFQRCodePayment.CFQRCodePaymentBuilder()
                        .setSession(cfSession)
                        .build();

                nativePaymentCheckoutEvents.onInitiatePayment(payment, paymentInitiationData);
            } else {
                // For example, a UPI_COLLECT request with ID a@bank yields a COLLECT payment for
                // a@bank.
                final CFUPI cfUPI = paymentInitiationData.getPaymentMode() == PaymentMode.UPI_COLLECT ?
                        new CFUPI.CFUPIBuilder()
                                .setMode(CFUPI.Mode.COLLECT)
                                .setUPIID(paymentInitiationData.getId())
                                .build() :
                        new CFUPI.CFUPIBuilder()
                                .setMode(CFUPI.Mode.INTENT)
                                .setUPIID(paymentInitiationData.getId())
                                .build();

                final CFUPIPayment payment = new CFUPIPayment.CFUPIPaymentBuilder()
                        .setCfUPI(cfUPI)
                        .setSession(cfSession)
                        .build();

                nativePaymentCheckoutEvents.onInitiatePayment(payment, paymentInitiationData);
            }
        } catch (CFInvalidArgumentException e) {
            // In this method a builder failure is logged through the logger service with its
            // message only, not printed as a stack trace.
            CFLoggerService.getInstance().e("createUPIPayment", e.getMessage());
        }
    }

    /**
     * Takes the wallet provider and phone from the initiation data, in the same way as the
     * pay-later path.
     */
    public void createWalletPayment(PaymentInitiationData paymentInitiationData) {
        try {
            final CFWallet cfWallet = new CFWallet.CFWalletBuilder()
                    .setProvider(paymentInitiationData.getId())
                    .setPhone(paymentInitiationData.getPhoneNo())
                    .build();
            final CFWalletPayment payment = new CFWalletPayment.CFWalletPaymentBuilder()
                    .setCfWallet(cfWallet)
                    .setSession(cfSession)
                    .build();

            nativePaymentCheckoutEvents.onInitiatePayment(payment, paymentInitiationData);

        } catch (CFInvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the order ID from the DAO's payment object rather than from the cached cfSession, so
     * it does not depend on init having run. It returns null when that session or its order ID is
     * absent.
     */
    public String getOrderId() {
        final CFDropCheckoutPayment cfNativeCheckoutPayment = nativeCheckoutDAO.getCFNativeCheckoutPayment();
        if (cfNativeCheckoutPayment.getCfSession() != null && cfNativeCheckoutPayment.getCfSession().getOrderId() != null) {
            return cfNativeCheckoutPayment.getCfSession().getOrderId();
        } else return null;
    }

    /**
     * Sends the result through validOrderStatus, so PAID notifies the screen, EXPIRED reports a
     * failure, and ACTIVE or any other status produces no callback. A failed query calls
     * onOrderStatusFailed.
     */
    public void getOrderStatus() {
        nativeCheckoutDAO.getOrderStatus(nativeCheckoutDAO.getCFNativeCheckoutPayment(), new NativeCheckoutDAO.OrderStatusResponseListener() {
            @Override
            public void onOrderStatus(OrderStatus orderStatus) {
                validOrderStatus(orderStatus);
            }

            @Override
            public void onOrderStatusFailure() {
                nativePaymentCheckoutEvents.onOrderStatusFailed();
            }
        });
    }

    /**
     * Delegates to the quick checkout DAO; the results arrive through the given listener.
     */
    public void getQuickCheckoutData(List<CFPaymentComponent.CFPaymentModes> paymentModes,
                                     PaymentModes configResponsePaymentModes, OrderDetails orderDetails,
                                     List<CFUPIApp> cfupiAppList, QuickCheckoutDAO.QuickCheckoutListener listener) {
        quickCheckoutDAO.getQuickCheckoutData(paymentModes, configResponsePaymentModes, orderDetails, cfupiAppList, listener);
    }

    /**
     * Returns the payment object's UI configuration as the theme.
     */
    public CFTheme getTheme() {
        final CFDropCheckoutPayment cfNativeCheckoutPayment = nativeCheckoutDAO.getCFNativeCheckoutPayment();
        return cfNativeCheckoutPayment.getCFNativeCheckoutUIConfiguration();
    }

    public void init() {
        final CFDropCheckoutPayment cfNativeCheckoutPayment = nativeCheckoutDAO.getCFNativeCheckoutPayment();

        // A missing payment object reports a failure and returns before the session is stored or
        // the config is requested.
        if (cfNativeCheckoutPayment == null) {
            nativePaymentCheckoutEvents.onPaymentFailure(getResponseFromError(getFailedResponse("CFNativeCheckoutPayment is missing.")));
            return;
        }

        // The session is stored before the config request, so payments started after the config
        // arrives are built with it.
        this.cfSession = cfNativeCheckoutPayment.getCfSession();
        nativeCheckoutDAO.getConfigData(cfNativeCheckoutPayment, this);
    }

    @Override
    public void onClear() {
        super.onClear();
        // Clears the checkout DAO before dropping the session reference.
        nativeCheckoutDAO.clear();
        cfSession = null;
    }

    @Override
    public void onFailure(CFErrorResponse cfErrorResponse) {
        // A null error response is replaced by a failure built from a connection-check message.
        if (cfErrorResponse == null) {
            nativePaymentCheckoutEvents.onPaymentFailure(getResponseFromError(getFailedResponse("Please check your internet connection and try again.")));
        } else {
            nativePaymentCheckoutEvents.onPaymentFailure(cfErrorResponse);
        }
    }

    @Override
    public void onSuccess(ConfigResponse response, List<CFPaymentComponent.CFPaymentModes> enabledPaymentModes) {
        // The && short-circuits, so the status check, along with its paid or expired callbacks,
        // runs only after the order ID matches. When either check fails, that check has already
        // notified the screen, so nothing more is sent.
        if (validateOrderId(response.getOrderDetails().getOrderId()) && validOrderStatus(response.getOrderDetails().getOrderStatus())) {
            nativePaymentCheckoutEvents.onFetchPaymentData(response.getMerchantInfo(), response.getOrderDetails(),
                    enabledPaymentModes, response.getPaymentSettings().getPaymentModes(), response.getEmiDetails());
        }
    }

    /**
     * Hands the chosen payment's data to the quick checkout DAO.
     */
    public void sendPaymentDataForQuickCheckout(PaymentInitiationData paymentInitiationData) {
        quickCheckoutDAO.sendPaymentDataForQuickCheckout(paymentInitiationData);
    }
}
