/*
 * Acts as the singleton entry point that routes a payment object to the matching handler and
 * supplies the shared state those handlers rely on. `initialize` must run first: it sets the log
 * level from manifest meta-data, creates `INSTANCE` and starts analytics, persistence, networking
 * and the callback bus. Each `doPayment` call stores the session in `CFPersistence` through
 * `storePaymentData`, then builds a handler and starts it with this object as listener. For UPI
 * intent payments the handler calls back into `onUPIIntent` and `onSuccess`, which use the context
 * saved by `doPayment` to launch activities.
 */
package com.cashfree.pg.core.hidden;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.cf_analytics.CFAnalyticsService;
import com.cashfree.pg.cf_analytics.event.CFPaymentEvent;
import com.cashfree.pg.core.BuildConfig;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.base.IPaymentService;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.callback.CFQRCallback;
import com.cashfree.pg.core.api.card.CFCardPayment;
import com.cashfree.pg.core.api.channel.CFCallbackEventBus;
import com.cashfree.pg.core.api.emicard.CFEMICardPayment;
import com.cashfree.pg.core.api.exception.CFException;
import com.cashfree.pg.core.api.netbanking.CFNetBankingPayment;
import com.cashfree.pg.core.api.network.request.INetworkDetails;
import com.cashfree.pg.core.api.paylater.CFPayLaterPayment;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.qrcode.CFQRCodePayment;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.CFCoreUPIPaymentActivity;
import com.cashfree.pg.core.api.ui.CashfreeCoreNativeVerificationActivity;
import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;
import com.cashfree.pg.core.api.utils.CFError;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.api.wallet.CFWalletPayment;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.network.NetworkService;
import com.cashfree.pg.core.hidden.payment.handler.BasePaymentHandler;
import com.cashfree.pg.core.hidden.payment.handler.CFCardPaymentHandler;
import com.cashfree.pg.core.hidden.payment.handler.CFEMICardPaymentHandler;
import com.cashfree.pg.core.hidden.payment.handler.CFNetBankingPaymentHandler;
import com.cashfree.pg.core.hidden.payment.handler.CFPayLaterPaymentHandler;
import com.cashfree.pg.core.hidden.payment.handler.CFQRCodePaymentHandler;
import com.cashfree.pg.core.hidden.payment.handler.CFUpiCollectPaymentHandler;
import com.cashfree.pg.core.hidden.payment.handler.CFUpiIntentPaymentHandler;
import com.cashfree.pg.core.hidden.payment.handler.CFWalletPaymentHandler;
import com.cashfree.pg.core.hidden.utils.Constants;
import com.cashfree.pg.network.NetworkConnectivityUtil;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The `CFPaymentService` class serves as a service to facilitate payment processes within the application.
 * It provides functionality to handle various types of payments, including card payments, EMI card payments,
 * net banking payments, UPI payments, QR code payments, wallet payments, and Pay Later payments.
 *
 * <p>
 * Payments are started through `doPayment`, which dispatches to the handler for the given payment object.
 * </p>
 *
 * @see CFPayment
 * @see IPaymentService
 * @see CFUpiIntentPaymentHandler.UPIIntentCallback
 * @see BasePaymentHandler.InitiatePaymentListener
 */
public final class CFPaymentService implements IPaymentService, CFUpiIntentPaymentHandler.UPIIntentCallback, BasePaymentHandler.InitiatePaymentListener {

    //---------------------------------------------------------------------------------------//

    /**
     * The CFPaymentService has an instance
     */
    private static CFPaymentService INSTANCE;

    /**
     * When true, `storePaymentData` skips starting analytics capture; it stays false unless
     * `setFromUI` is called.
     */
    private boolean isFromUI = false;
    //---------------------------------------------------------------------------------------//

    /**
     * Whether the current transaction has been cancelled
     */
    public boolean isCancelled = false;

    /**
     * Holds the context from the latest `doPayment` without keeping it alive; the UPI callbacks
     * read it, and `onSuccess` sets it to null after launching verification.
     */
    private WeakReference<Context> contextWeakReference = new WeakReference<>(null);

    //---------------------------------------------------------------------------------------//
    // Constructors
    //---------------------------------------------------------------------------------------//

    /**
     * Default constructor for the CFPaymentService class.
     */
    private CFPaymentService() {
        // Default constructor
    }

    //---------------------------------------------------------------------------------------//

    private void doCardPayment(Context context, CFCardPayment cfCardPayment) {

        // Persistence must be filled before the handler starts, since request headers read the
        // stored request id.
        storePaymentData(context, cfCardPayment.getCfSession(), PaymentMode.CARD);

        // The handler receives the payment and the shared `NetworkService`, which exists only
        // after `initialize`.
        CFCardPaymentHandler paymentHandler = CFCardPaymentHandler
                .GET(
                        cfCardPayment,
                        NetworkService.getInstance()
                );
        // Passing `this` registers the service as the `InitiatePaymentListener` for this card
        // payment.
        paymentHandler.initiatePayment(this);
    }

    /**
     * Follows the same store-then-initiate order as the card path, tagging persistence with
     * `EMI_CARD`.
     */
    private void doEMICardPayment(Context context, CFEMICardPayment cfemiCardPayment) {

        storePaymentData(context, cfemiCardPayment.getCfSession(), PaymentMode.EMI_CARD);

        CFEMICardPaymentHandler paymentHandler = CFEMICardPaymentHandler
                .GET(
                        cfemiCardPayment,
                        NetworkService.getInstance()
                );
        paymentHandler.initiatePayment(this);
    }

    /**
     * Same flow as the card path, with the mode stored as `NET_BANKING`.
     */
    private void doNetBankingPayment(Context context, CFNetBankingPayment cfNetBankingPayment) {

        storePaymentData(context, cfNetBankingPayment.getCfSession(), PaymentMode.NET_BANKING);

        CFNetBankingPaymentHandler paymentHandler = CFNetBankingPaymentHandler
                .GET(
                        cfNetBankingPayment,
                        NetworkService.getInstance()
                );
        paymentHandler.initiatePayment(this);
    }

    private void doUPIPayment(Context context, CFUPIPayment cfupiPayment) {

        // Only `COLLECT` takes the collect handler; any other mode falls through to the intent
        // handler.
        if (cfupiPayment.getCfUPI().getMode() == CFUPI.Mode.COLLECT) {

            storePaymentData(context, cfupiPayment.getCfSession(), PaymentMode.UPI_COLLECT);

            CFUpiCollectPaymentHandler paymentHandler = CFUpiCollectPaymentHandler
                    .GET(
                            cfupiPayment,
                            NetworkService.getInstance()
                    );
            // The collect handler gets a null listener, so this service is not passed to it as
            // `InitiatePaymentListener`.
            paymentHandler.initiatePayment(null);
        } else {

            storePaymentData(context, cfupiPayment.getCfSession(), PaymentMode.UPI_INTENT);

            // `this` is given as the `UPIIntentCallback`, so the handler later calls `onUPIIntent`
            // and `onSuccess` here.
            CFUpiIntentPaymentHandler paymentHandler = CFUpiIntentPaymentHandler
                    .GET(
                            cfupiPayment,
                            this,
                            NetworkService.getInstance()
                    );
            paymentHandler.initiatePayment(this);
        }
    }

    /**
     * Same flow as the other modes, stored as `QR_CODE`; QR results reach the app through the
     * callback set by `setQRCallback`.
     */
    private void doQRCodePayment(Context context, CFQRCodePayment cfqrCodePayment) {

        storePaymentData(context, cfqrCodePayment.getCfSession(), PaymentMode.QR_CODE);

        CFQRCodePaymentHandler paymentHandler = CFQRCodePaymentHandler.GET(cfqrCodePayment, NetworkService.getInstance());
        paymentHandler.initiatePayment(this);
    }

    /**
     * Stores the session from the `CFWalletPayment` as `WALLET`, then hands the payment to the
     * wallet handler.
     */
    private void doWalletPayment(Context context, CFWalletPayment cfWalletPayment) {

        storePaymentData(context, cfWalletPayment.getCfSession(), PaymentMode.WALLET);

        CFWalletPaymentHandler paymentHandler = CFWalletPaymentHandler.GET(cfWalletPayment, NetworkService.getInstance());
        paymentHandler.initiatePayment(this);
    }

    /**
     * Same store-then-initiate flow, with the mode stored as `PAY_LATER`.
     */
    private void doPayLaterPayment(Context context, CFPayLaterPayment cfPayLaterPayment) {

        storePaymentData(context, cfPayLaterPayment.getCfSession(), PaymentMode.PAY_LATER);

        CFPayLaterPaymentHandler paymentHandler = CFPayLaterPaymentHandler.GET(cfPayLaterPayment, NetworkService.getInstance());
        paymentHandler.initiatePayment(this);
    }

    /**
     * `onSuccess` puts these extras into the intent for `CashfreeCoreNativeVerificationActivity`,
     * with `verification` set to true.
     */
    private Bundle getVerificationBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("verification", true);
        return bundle;
    }

    /**
     * Builds the default headers fresh on each call, so `x-request-id` always reflects the request
     * id most recently stored by `storePaymentData`.
     */
    private Map<String, String> getHeaders(CFPersistence cfPersistence) {
        Map<String, String> headers = new HashMap<>();

        try {
            // The API-version header comes from parsing a constant JSON literal; every key in it
            // is copied into the map.
            JSONObject jsonObject = new JSONObject("{\"x-api-version\":\"2021-05-21\"}");
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                headers.put(key, value);
            }

        } catch (JSONException ignored) {
        }

        // Added after the JSON block, so it is present even if parsing fails and the catch leaves
        // the map empty.
        headers.put("x-request-id", cfPersistence.getRequestId());

        return headers;
    }

    /**
     * Adapts connectivity and header lookup into the `INetworkDetails` that `initialize` hands to
     * `NetworkService`; both methods are evaluated lazily on each request.
     */
    private INetworkDetails getNetworkDetails(Context context, CFPersistence cfPersistence) {
        return new INetworkDetails() {
            @Override
            public boolean isNetworkConnected() {
                return NetworkConnectivityUtil.isNetworkConnected(context);
            }

            @Override
            public Map<String, String> getDefaultHeaders() {
                // Reads the static `INSTANCE` at call time rather than a captured reference; the
                // headers depend only on the captured `cfPersistence`.
                return CFPaymentService.INSTANCE.getHeaders(cfPersistence);
            }
        };
    }

    //---------------------------------------------------------------------------------------//

    public static synchronized CFPaymentService getInstance() {
        // Returns null until `initialize` has run, so callers must initialize first.
        return INSTANCE;
    }

    /**
     * Initializes the payment gateway service.
     *
     * @param context {@link Context} - The context of the application or activity.
     */
    public static void initialize(Context context) {

        // Logging level comes from the app's manifest meta-data
        try {
            // `GET_META_DATA` is required for `applicationInfo.metaData` to be populated.
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA
                    );

            // Falls back to level 4 when the manifest has no cashfree_pg_logging_level entry, or
            // no meta-data at all (then there is no bundle).
            Bundle metaData = applicationInfo.metaData;
            int logLevel = metaData == null ? Log.INFO : metaData.getInt(
                    "cashfree_pg_logging_level",
                    Log.INFO
            );
            // With no meta-data bundle or no key, `Log.INFO` (4) is the level set.
            CFLoggerService.getInstance().setLoggingLevel(logLevel);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // A lookup failure only logs; the level is left unset and initialization continues.
            CFLoggerService.getInstance().e(
                    CFPaymentService.class.getSimpleName(),
                    nameNotFoundException.getMessage()
            );
        }

        // The long-lived services below get the application context, not the context passed in.
        Context applicationContext = context.getApplicationContext();
        // Each call replaces the singleton, which discards any `isFromUI` flag and saved context
        // on the old instance.
        INSTANCE = new CFPaymentService();

        // Persistence is initialized before `NetworkService`, because
        // `CFPersistence.getInstance()` is passed into the network details on the next line.
        CFAnalyticsService.initialize(applicationContext);
        CFPersistence.initialize(applicationContext);
        // A single-thread executor runs network work one task at a time, in submission order.
        NetworkService.initialize(Executors.newSingleThreadExecutor(), INSTANCE.getNetworkDetails(applicationContext, CFPersistence.getInstance()));
        // The callback bus also gets its own single thread, so app callbacks are delivered in
        // order.
        CFCallbackEventBus.initialize(Executors.newSingleThreadExecutor());
    }

    //---------------------------------------------------------------------------------------//

    /**
     * CALLBACK - APP
     */
    @Override
    public void cancelPayment() {
        // `doPayment` resets this flag to false before starting the next payment.
        isCancelled = true;
        // In-flight and queued requests are cancelled before the stored transaction data is
        // cleared.
        NetworkService.getInstance().cancelAllRequest();
        CFPersistence.getInstance().clearTransactionalData();
    }

    /**
     * CALLBACK - APP
     *
     * @param context  {@link Context} - The context object
     * @param cfPayment {@link CFPayment} - The CFPayment object is parent object of payment objects like
     *                 CFCardPayment, CFEMICardPayment, CFNetBankingPayment, CFUPIPayment, CFQRCodePayment, CFWalletPayment, CFPayLaterPayment which
     *                      contains all the details required for the payment operation.
     * @throws CFException {@link CFException} - Throws CFException if either the CFPayment object does not match any of the
     *                     defined payment objects or the CFPayment object is null.
     */
    @Override
    public void doPayment(Context context, CFPayment cfPayment) throws CFException {

        // Saved for the later UPI callbacks. Replacing it here also re-enables them after an
        // earlier `onSuccess` set the reference to null.
        contextWeakReference = new WeakReference<>(context);
        isCancelled = false;
        // A null `cfPayment` fails every `instanceof` check and ends in the
        // `INVALID_PAYMENT_OBJECT` exception below.
        if (cfPayment instanceof CFCardPayment) {
            doCardPayment(context, (CFCardPayment) cfPayment);
        } else if (cfPayment instanceof CFEMICardPayment) {
            doEMICardPayment(context, (CFEMICardPayment) cfPayment);
        } else if (cfPayment instanceof CFNetBankingPayment) {
            doNetBankingPayment(context, (CFNetBankingPayment) cfPayment);
        } else if (cfPayment instanceof CFQRCodePayment) {
            doQRCodePayment(context, (CFQRCodePayment) cfPayment);
        } else if (cfPayment instanceof CFWalletPayment) {
            doWalletPayment(context, (CFWalletPayment) cfPayment);
        } else if (cfPayment instanceof CFUPIPayment) {
            doUPIPayment(context, (CFUPIPayment) cfPayment);
        } else if (cfPayment instanceof CFPayLaterPayment) {
            doPayLaterPayment(context, (CFPayLaterPayment) cfPayment);
        } else {
            // Reached for null or any other `CFPayment` subtype; nothing has been stored or
            // started at this point.
            throw CFError.INVALID_PAYMENT_OBJECT.getException();
        }
    }

    /**
     * INTERNAL USE
     *
     * @return {@link Boolean} - The boolean value of isFromUI
     */
    public boolean isFromUI() {
        // Read by `storePaymentData` to decide whether analytics capture starts there.
        return isFromUI;
    }

    //---------------------------------------------------------------------------------------//
    // UPI Callbacks
    //---------------------------------------------------------------------------------------//

    @Override
    public void onSuccess() {
        // If the context has been collected or already consumed, the call does nothing.
        if(contextWeakReference != null && contextWeakReference.get() != null) {
            Intent intent = new Intent(contextWeakReference.get(), CashfreeCoreNativeVerificationActivity.class);
            intent.putExtras(getVerificationBundle());
            contextWeakReference.get().startActivity(intent);
            // Clearing the reference makes verification launch once per `doPayment`; later UPI
            // callbacks are ignored until the next payment.
            contextWeakReference = null;
        }
    }

    @Override
    /**
     * CALLBACK - UPI Intent
     *
     * @param packageName {@link String} - The application package to be fed into the intent.
     */
    public void onUPIIntent(String packageName, String upiURL) {

        // If no context is available, nothing is launched and no failure is sent.
        if (contextWeakReference != null && contextWeakReference.get() != null) {
            Intent upiIntent = new Intent();
            upiIntent.setAction(Intent.ACTION_VIEW);
            upiIntent.setData(Uri.parse(upiURL));

            PackageManager packageManager = contextWeakReference.get().getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(upiIntent, 0);
            // The app is launched only if the requested package is among the activities that can
            // handle the UPI URL. Otherwise the event is recorded and the payment fails.
            boolean isPackageInstalled = false;
            ResolveInfo resolveInfo = null;
            // Stops at the first resolved activity whose package equals the requested one.
            for (ResolveInfo resolveInfoItem : resolveInfoList) {
                if (resolveInfoItem.activityInfo.packageName.equals(packageName)) {
                    isPackageInstalled = true;
                    resolveInfo = resolveInfoItem;
                    break;
                }
            }

            if (isPackageInstalled) {

                // Making the intent explicit ensures the chosen app opens instead of a chooser.
                upiIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

                // The UPI intent is wrapped as the `upi_intent` extra for
                // `CFCoreUPIPaymentActivity`.
                Intent upiActivityIntent = new Intent(contextWeakReference.get(), CFCoreUPIPaymentActivity.class);
                // `FLAG_ACTIVITY_NEW_TASK` is needed when the saved context is not an Activity.
                upiActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                upiActivityIntent.putExtra(
                        "upi_intent",
                        upiIntent
                );

                // The event is recorded before launch, keyed by the package name.
                AnalyticsUtil.addEvent(UserEvents.UPI_INTENT_LAUNCHING_ACTIVITY, Collections.singletonMap("package", packageName));
                contextWeakReference.get().startActivity(upiActivityIntent);
            } else {

                AnalyticsUtil.addEvent(UserEvents.UPI_INTENT_UNABLE_TO_OPEN_SELECTED_APP, Collections.singletonMap("package", packageName));
                CFLoggerService.getInstance().e(
                        "CFPaymentGatewayService",
                        "no installed app " + packageName + " opens " + upiURL
                );
                // The failure is reported for the order id stored in persistence by
                // `storePaymentData`.
                CFCallbackUtil.sendOnFailure(CFPersistence.getInstance().getOrderId(),
                        CFUtil.getResponseFromError(CFUtil.getFailedResponse("the selected UPI app is not installed")));
            }
        }
    }

    //---------------------------------------------------------------------------------------//
    // Setters
    //---------------------------------------------------------------------------------------//

    /**
     * Sets the CFPaymentCallback for the CFCallbackEventBus to notify the application about payment state.
     *
     * @param cfPaymentCallback CFPaymentCallback object (Payment callback object)
     */
    @Override
    public void setCheckoutCallback(CFCheckoutResponseCallback cfPaymentCallback) {
        // The callback is kept on the event bus, so `initialize` must have run first.
        CFCallbackEventBus.getInstance()
                .setCfPaymentCallback(cfPaymentCallback);
    }

    /**
     * Callers set this to true when analytics capture is started elsewhere.
     */
    public void setFromUI(boolean fromUI) {
        isFromUI = fromUI;
    }

    /**
     * Sets the CFQRCallback for the CFCallbackEventBus to notify the application about QR code payments.
     *
     * @param cfqrCallback CFQRCallback object
     */
    public void setQRCallback(CFQRCallback cfqrCallback) {
        // QR code payment events go to this callback through the event bus.
        CFCallbackEventBus.getInstance()
                .setCFQRCallback(cfqrCallback);
    }

    //---------------------------------------------------------------------------------------//
    // Util methods
    //---------------------------------------------------------------------------------------//

    //---------------------------------------------------------------------------------------//

    /**
     * Stores payment-related data for a payment session in the persistence layer.
     * If this API is being called as part of UI then we will store this data in its child classes
     * Else we will start capturing analytics from here
     *
     * @param context {@link Context}
     * @param cfSession {@link CFSession}
     * @param paymentMode {@link PaymentMode}
     */
    public void storePaymentData(Context context, CFSession cfSession, PaymentMode paymentMode) {

        // For example, with `isFromUI` false, capture starts with the session token before
        // anything is stored.
        if(!isFromUI()) {
            CFAnalyticsService.getInstance().startCapturing(cfSession.getToken());
        }

        // The request id comes from the token and the environment name, and is later sent as the
        // `x-request-id` header.
        String requestId = CFUtil.getRequestId(
                cfSession.getToken(),
                cfSession.getCFEnvironment().name()
        );
        CFPersistence cfPersistence = CFPersistence.getInstance();

        // Without persistence, the method returns before storing anything and before the payment
        // event is added; the caller still starts the handler.
        if (cfPersistence == null) {
            return;
        }

        // Old transactional data is cleared before the new request id and session values are
        // stored.
        cfPersistence.clearTransactionalData();
        cfPersistence.storeRequestId(requestId);

        // A random user id is generated only when none is stored.
        if(cfPersistence.getUserID() == null) {
            String userId = UUID.randomUUID().toString();
            cfPersistence.storeUserID(userId);
        }

        // The environment, token, order id and mode are read back later, such as the order id in
        // the UPI failure path.
        cfPersistence.storeEnvironment(cfSession.getCFEnvironment());
        cfPersistence.storeToken(cfSession.getToken());
        cfPersistence.storeOrderId(cfSession.getOrderId());
        cfPersistence.setPaymentMode(paymentMode);

        // The payment event combines the environment, token, release and build version, platform,
        // request id, device contexts for the stored user id, and the current time.
        AnalyticsUtil.addPaymentEvent(new CFPaymentEvent(
                cfSession.getCFEnvironment().name(),
                cfSession.getToken(),
                Constants.RELEASE,
                String.valueOf(BuildConfig.VERSION_CODE),
                "android",
                requestId,
                com.cashfree.pg.cf_analytics.util.AnalyticsUtil.prepareContexts(context.getApplicationContext(), cfPersistence.getUserID()),
                System.currentTimeMillis()
        ));
    }
}
