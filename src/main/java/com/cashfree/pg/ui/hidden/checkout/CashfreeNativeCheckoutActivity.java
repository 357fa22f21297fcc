/*
 * Hosts the native checkout screen, from loading the payment config to reporting one final result.
 * onCreate registers cfNativeCoreCallbacks with the core gateway service, builds the view model,
 * shows the loader and calls init. When onFetchPaymentData runs, it looks up installed UPI apps if
 * UPI is offered, may ask for quick-checkout data, and then builds one lazily cached view per
 * payment mode. Pay clicks from views and dialogs go to the view model's create methods, and
 * onInitiatePayment stores the initiation data and calls doPayment. Core callbacks and
 * order-status results end in sendError or sendVerify, which finish the activity and publish at
 * most one event on CFNativeCallbackEventBus, guarded by isResponseSent.
 */
package com.cashfree.pg.ui.hidden.checkout;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.api.CFCorePaymentGatewayService;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFException;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.core.api.utils.CFUPIUtil;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.api.CFPaymentComponent;
import com.cashfree.pg.ui.hidden.activity.INativePaymentCheckoutEvents;
import com.cashfree.pg.ui.hidden.activity.base.BaseActivity;
import com.cashfree.pg.ui.hidden.channel.CFNativeCallbackEventBus;
import com.cashfree.pg.ui.hidden.channel.CFNativeCallbackEvents;
import com.cashfree.pg.ui.hidden.checkout.callbacks.CFNativeCoreCallbacks;
import com.cashfree.pg.ui.hidden.checkout.dialog.ExitDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.NBAppsBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.PVBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.QRDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.QuickCheckoutBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.dialog.UPIAppsBottomSheetDialog;
import com.cashfree.pg.ui.hidden.checkout.subview.ToolbarView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.CardView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.NetBankingView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.PayLaterView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.PaymentView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.UPIView;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.WalletView;
import com.cashfree.pg.ui.hidden.dao.QuickCheckoutDAO;
import com.cashfree.pg.ui.hidden.network.response.models.config.EmiDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.MerchantInfo;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentModes;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.cashfree.pg.ui.hidden.utils.ErrorCode;
import com.cashfree.pg.ui.hidden.viewModel.BaseViewModel;
import com.cashfree.pg.ui.hidden.viewModel.NativeCheckoutViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the listener interface of every mode view and dialog, so each view and dialog reports
 * back to this single instance.
 */
public class CashfreeNativeCheckoutActivity extends BaseActivity implements
        INativePaymentCheckoutEvents,
        UPIView.UPIViewEvents,
        NetBankingView.NBViewEvents,
        PVBottomSheetDialog.PaymentVerificationListener,
        WalletView.WalletViewEvents,
        PayLaterView.PayLaterViewEvents,
        CardView.CardViewEvents,
        QuickCheckoutDAO.QuickCheckoutListener,
        QuickCheckoutBottomSheetDialog.QuickCheckoutListener {

    /**
     * Tag for the entries written through CFLoggerService.
     */
    private static final String TAG = "CashfreeNativeCheckoutActivity";

    /**
     * Set in onCreate, so getViewModel returns null before then.
     */
    private NativeCheckoutViewModel nativeCheckoutViewModel;

    private CoordinatorLayout loader;
    private LinearLayoutCompat llContentScrolling;
    private ToolbarView toolbarView;
    private UPIView upiView;
    private NetBankingView netBankingView;
    private WalletView walletView;
    private PayLaterView payLaterView;
    private CardView cardView;

    private UPIAppsBottomSheetDialog upiAppsDialog;
    private NBAppsBottomSheetDialog nbAppsDialog;
    private PVBottomSheetDialog pvBottomSheetDialog;
    private QuickCheckoutBottomSheetDialog quickCheckoutDialog;
    private QRDialog qrDialog;

    /**
     * Read from the view model once in onCreate and handed to the toolbar, every mode view and
     * every dialog; setTheme also needs it, which is why it is read before the views are built.
     */
    private CFTheme cfTheme;
    private AlertDialog exitDialog;

    /**
     * True only between onCreate and the first onStart, so the first start skips the order-status
     * check that every later start performs.
     */
    private boolean isCreated;
    /**
     * Restored from CFUIPersistence on creation and replaced in onInitiatePayment. Its mode
     * decides whether verification shows the PV dialog, and sendVerify passes it to the
     * quick-checkout submission.
     */
    private PaymentInitiationData paymentInitiationData;// used for payment verification
    /**
     * Once-only guard: the first call to sendError or sendVerify sets it, and later calls still
     * finish the activity but publish nothing.
     */
    private boolean isResponseSent = false;
    /**
     * Defaults to true and keeps that value if reading the resource throws.
     */
    private boolean quickCheckoutEnabled = true;

    /**
     * Handed to the core service in onCreate. Its methods post UI work through ThreadUtil or
     * runOnUiThread because they may be invoked off the main thread.
     */
    public final CFNativeCoreCallbacks cfNativeCoreCallbacks = new CFNativeCoreCallbacks() {
        @Override
        public void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderId) {
            // The loader is hidden first. handleError may then only mark a field invalid and keep
            // the screen open, rather than ending checkout.
            ThreadUtil.runOnUIThread(() -> {
                hideLoader();
                handleError(cfErrorResponse);
            });
        }

        @Override
        public void onQRFetched(String base64QrPng) {
            // The QR arrives as a base64 PNG string and is shown in a QRDialog that replaces any
            // earlier one.
            ThreadUtil.runOnUIThread(() -> {
                hideLoader();
                showQRCodeDialog(base64QrPng);
            });
        }

        @Override
        public void onVerifyPayment(String orderId) {
            // For a UPI collect payment, verification opens the PV dialog instead of finishing.
            // Its outcome comes back through onPVVerified, onPVFailed or onPVCancelled. Every
            // other mode, and a null paymentInitiationData, goes straight to sendVerify.
            if (paymentInitiationData != null && paymentInitiationData.getPaymentMode() == PaymentMode.UPI_COLLECT) {
                runOnUiThread(CashfreeNativeCheckoutActivity.this::showPVDialog);
            } else {
                sendVerify(orderId);
            }
        }
    };

    @Override
    protected BaseViewModel getViewModel() {
        // Returns null if called before onCreate assigns the view model.
        return nativeCheckoutViewModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the shared core service before any payment can start, so responses to a
        // later doPayment reach this instance's callbacks.
        CFCorePaymentGatewayService.getInstance()
                .setCheckoutCallback(cfNativeCoreCallbacks.getCfCheckoutResponseCallback());
        CFCorePaymentGatewayService.getInstance().setQRCallback(cfNativeCoreCallbacks);

        // Restored so that a recreated activity still knows the mode of a payment already in
        // flight.
        paymentInitiationData = CFUIPersistence.getInstance().getPaymentInitiationData();

        try {
            // If the boolean resource cannot be read, the error is logged and quick checkout stays
            // enabled.
            quickCheckoutEnabled = getResources().getBoolean(R.bool.cf_quick_checkout_enabled);
        } catch (Exception e) {
            CFLoggerService.getInstance().e(TAG, e.getMessage());
        }

        // Both flags are reset on every creation, so a new instance can send its own response.
        isCreated = true;
        isResponseSent = false;
        setContentView(R.layout.activity_cashfree_native_checkout);

        // The connectivity check is passed as a lambda, so it runs each time the view model calls
        // it rather than once at construction.
        nativeCheckoutViewModel = new NativeCheckoutViewModel(this,
                () -> NetworkConnectivityUtil.isNetworkConnected(getApplicationContext()));
        // Must come before setTheme and the ToolbarView constructor, both of which read cfTheme.
        cfTheme = nativeCheckoutViewModel.getTheme();

        loader = findViewById(R.id.cf_loader);
        setTheme();
        llContentScrolling = findViewById(R.id.llc_content);
        // The toolbar starts open. onOpenMode closes it when a mode opens, and onClose reopens it
        // once no mode view is open.
        toolbarView = new ToolbarView(findViewById(R.id.cf_cl_root), cfTheme);
        toolbarView.open();

        // The title is left empty because the toolbar content comes from setMerchantInfo in
        // loadViews.
        setSupportActionBar(toolbarView.getMaterialToolbar());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        // The loader stays visible until hideLoader runs, for example from the completion passed
        // to setMerchantInfo in loadViews, or from an error path.
        showLoader();
        nativeCheckoutViewModel.init();
    }

    // returns the view for the given mode, creating it on first use; null for modes without a view
    private PaymentView addView(OrderDetails orderDetails,
                                CFPaymentComponent.CFPaymentModes cfMode,
                                PaymentModes paymentModes,
                                ArrayList<CFUPIApp> cfupiApps) {

        // Add selected payment mode
        switch (cfMode) {

            //Add UPI view
            case UPI:
                // UPI is shown if collect is enabled, any UPI app is installed, or the device is a
                // tablet. Otherwise it has no view.
                if (paymentModes.getUpiOption().isCollectEnabled()
                        || cfupiApps != null && cfupiApps.size() > 0
                        || getResources().getBoolean(R.bool.isDeviceTablet)) {

                    // Views are cached in fields, so repeated calls return the same instance, and
                    // handleError, onOpenMode and onClose can reach them. For example, with
                    // collect disabled, no UPI apps and a phone layout, UPI gets no view at all.
                    if (upiView == null) {
                        upiView = new UPIView(
                                llContentScrolling,
                                orderDetails,
                                paymentModes.getUpiOption().isCollectEnabled(),
                                cfTheme,
                                cfupiApps,
                                this
                        );
                    }

                    return upiView;
                }
                // A null result means no UPI section; loadViews then opens nothing even when UPI
                // is the only mode.
                return null;

            //Add NetBanking List View
            case NB:
                // The bank list comes from the NetBanking part of the config.
                if (netBankingView == null) {
                    netBankingView = new NetBankingView(
                            llContentScrolling,
                            paymentModes.getNetBanking(),
                            orderDetails,
                            cfTheme,
                            this);
                }

                return netBankingView;

            // Add Wallet view
            case WALLET:
                if (walletView == null) {
                    walletView = new WalletView(
                            llContentScrolling,
                            paymentModes.getWallet(),
                            orderDetails,
                            cfTheme,
                            this
                    );
                }

                return walletView;

            // Add Pay Later
            case PAY_LATER:
                if (payLaterView == null) {
                    payLaterView = new PayLaterView(llContentScrolling,
                            paymentModes.getPayLater(),
                            orderDetails,
                            cfTheme,
                            this);
                }

                return payLaterView;

            // Add Card view
            case CARD:
                // Unlike the other modes, the card view needs no entry from PaymentModes, only the
                // order and theme.
                if (cardView == null) {
                    cardView = new CardView(
                            llContentScrolling,
                            orderDetails,
                            cfTheme,
                            this
                    );
                }

                return cardView;
        }

        // Reached by any mode value without a case above; such modes get no view.
        return null;
    }

    /**
     * Maps the core error code to a reaction. Field errors mark the matching view invalid and keep
     * checkout open, a cancelled action is ignored, and every other code ends checkout through
     * sendError. A field error whose view was never built (for example upi_id_invalid with upiView
     * null) does nothing.
     */
    private void handleError(CFErrorResponse cfErrorResponse) {
        ErrorCode errorCode = ErrorCode.getCode(cfErrorResponse.getCode());
        switch (errorCode) {
            case upi_id_invalid:
                if (upiView != null) {
                    upiView.setUpiIdInvalid();
                }
                break;

            case card_holder_name_invalid:
                if (cardView != null) {
                    cardView.setCardHolderInvalid();
                }
                break;

            case phone_ineligible:
                if (payLaterView != null) {
                    payLaterView.showPhoneIneligible();
                }
                break;

            case action_cancelled:
                break;

            default:
                sendError(cfErrorResponse);
        }
    }

    /**
     * Each hide helper dismisses its dialog only when it exists and is showing, so calling it with
     * nothing on screen has no effect.
     */
    private void hideExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    private void hideNBDialog() {
        if (nbAppsDialog != null && nbAppsDialog.isShowing()) {
            nbAppsDialog.dismiss();
        }
    }

    private void hidePVDialog() {
        if (pvBottomSheetDialog != null && pvBottomSheetDialog.isShowing()) {
            pvBottomSheetDialog.dismiss();
        }
    }

    private void hideQRDialog() {
        if (qrDialog != null && qrDialog.isShowing()) {
            qrDialog.dismiss();
        }
    }

    private void hideQuickCheckout() {
        if (quickCheckoutDialog != null && quickCheckoutDialog.isShowing()) {
            quickCheckoutDialog.dismiss();
        }
    }

    private void hideUPIDialog() {
        if (upiAppsDialog != null && upiAppsDialog.isShowing()) {
            upiAppsDialog.dismiss();
        }
    }

    /**
     * A view that was never built counts as closed.
     */
    private boolean isPaymentModeOpen(PaymentView paymentView) {
        return paymentView != null && paymentView.isOpen();
    }

    private void loadViews(
            final MerchantInfo merchantInfo,
            final OrderDetails orderDetails,
            final List<CFPaymentComponent.CFPaymentModes> components,
            final PaymentModes paymentModes,
            final ArrayList<CFUPIApp> cfupiApps
    ) {

        // Runs on the UI thread because it may be reached from the getInstalledUPIApps callback.
        runOnUiThread(() -> {

            // add toolbar data
            toolbarView.setMerchantInfo(merchantInfo, orderDetails, this::hideLoader);

            // A single payment mode is opened straight away. With several, every view is added
            // closed and the user picks one. A null view comes from modes with no case, and from
            // UPI when it cannot be shown.
            if (components.size() == 1) {
                // For example, a config listing only CARD opens the card view at once. A config
                // listing only UPI, on a phone with collect disabled and no apps, opens nothing
                // and leaves just the toolbar.
                PaymentView paymentView = addView(orderDetails, components.get(0), paymentModes, cfupiApps);
                if (paymentView != null) {
                    paymentView.open();
                }
            } else {
                // The returned views are not needed here, since addView keeps each one in its
                // field.
                for (CFPaymentComponent.CFPaymentModes mode : components) {
                    addView(orderDetails, mode, paymentModes, cfupiApps);
                }
            }
        });
    }

    /**
     * Only one mode may be open at a time. The UPI view covers both UPI_INTENT and UPI_COLLECT, so
     * it stays open for either. Opening WALLET, for example, closes the UPI, net banking, pay
     * later and card views, and every open collapses the toolbar.
     */
    private void onOpenMode(PaymentMode paymentMode) {
        // Close other modes because only one mode is allowed to be open at a time
        if (upiView != null && paymentMode != PaymentMode.UPI_INTENT && paymentMode != PaymentMode.UPI_COLLECT) {
            upiView.close();
        }
        if (netBankingView != null && paymentMode != PaymentMode.NET_BANKING) {
            netBankingView.close();
        }
        if (walletView != null && paymentMode != PaymentMode.WALLET) {
            walletView.close();
        }
        if (payLaterView != null && paymentMode != PaymentMode.PAY_LATER) {
            payLaterView.close();
        }
        if (cardView != null && paymentMode != PaymentMode.CARD) {
            cardView.close();
        }

        toolbarView.close();
    }

    /**
     * finish comes before the once-only guard, so a repeated error still closes the activity but
     * publishes nothing more. No event is published when the message is exactly "payment method
     * failed." or the order id is null.
     */
    private void sendError(CFErrorResponse cfErrorResponse) {
        finish();

        if (isResponseSent) {
            return;
        }
        isResponseSent = true;

        if (!cfErrorResponse.getMessage().equals("payment method failed.")) {
            String orderId = nativeCheckoutViewModel.getOrderId();
            if (orderId != null) {
                ThreadUtil.runOnUIThread(() -> CFNativeCallbackEventBus.getInstance().publishEvent(new CFNativeCallbackEventBus.CFPaymentCallbackEvent(CFNativeCallbackEvents.onFailure, orderId, cfErrorResponse)));
            }
        }
    }

    /**
     * The quick-checkout submission happens before the guard, so it runs on every call while
     * enabled. The onVerify event is published once, with a null error, and only when orderId is
     * non-null.
     */
    private void sendVerify(String orderId) {
        if(quickCheckoutEnabled) {
            nativeCheckoutViewModel.sendPaymentDataForQuickCheckout(paymentInitiationData);
        }
        finish();

        if (isResponseSent) {
            return;
        }
        isResponseSent = true;

        if (orderId != null)
            ThreadUtil.runOnUIThread(() -> CFNativeCallbackEventBus.getInstance().publishEvent(new CFNativeCallbackEventBus.CFPaymentCallbackEvent(CFNativeCallbackEvents.onVerify, orderId, null)));
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse. The colour
     * tints the progress bar and, on Lollipop and later where setStatusBarColor exists, the status
     * bar.
     */
    private void setTheme() {
        String navBarBGColor = cfTheme.getNavigationBarBackgroundColor();
        int backgroundColor = Color.parseColor(navBarBGColor);

        ((ProgressBar) findViewById(R.id.progress_bar)).getIndeterminateDrawable().setColorFilter(
                backgroundColor, PorterDuff.Mode.MULTIPLY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(backgroundColor);
        }
    }

    /**
     * Each show method dismisses the previous dialog of its kind before building a new one, so at
     * most one of each kind is showing and the field always holds the latest.
     */
    private void showNBDialog(List<PaymentOption> paymentOptions, OrderDetails orderDetails) {
        hideNBDialog();
        nbAppsDialog = new NBAppsBottomSheetDialog(this, paymentOptions, orderDetails, cfTheme, this);
        nbAppsDialog.show();
    }

    /**
     * Shows nothing when there is no initiation data, but the loader is hidden either way.
     */
    private void showPVDialog() {
        hideLoader();
        hidePVDialog();
        if (paymentInitiationData != null) {
            pvBottomSheetDialog = new PVBottomSheetDialog(this,
                    paymentInitiationData,
                    cfTheme,
                    this
            );
            pvBottomSheetDialog.show();
        }
    }

    private void showQRCodeDialog(String qrCode) {
        hideQRDialog();
        qrDialog = new QRDialog(this, qrCode, cfTheme, this);
        qrDialog.show();
    }

    private void showQuickCheckoutDialog(QuickCheckout quickCheckout, OrderDetails orderDetails) {
        hideQuickCheckout();
        quickCheckoutDialog = new QuickCheckoutBottomSheetDialog(this, quickCheckout, orderDetails, cfTheme, this);
        quickCheckoutDialog.show();
    }

    /**
     * A pick in the UPI apps sheet takes the same path as the inline UPI view, through
     * onUPIPayClick.
     */
    private void showUPIDialog(ArrayList<CFUPIApp> cfupiApps, OrderDetails orderDetails) {
        hideUPIDialog();
        upiAppsDialog = new UPIAppsBottomSheetDialog(this,
                cfupiApps,
                orderDetails,
                cfTheme,
                this::onUPIPayClick);
        upiAppsDialog.show();
    }

    // OVERRIDATIONS START

    @Override
    protected void onStart() {
        // The first start after creation is skipped. Each later start asks the view model for the
        // order status.
        if (isCreated) {
            isCreated = false;
        } else {
            nativeCheckoutViewModel.getOrderStatus();
        }

        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through the same exit confirmation as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never closes the screen directly. Only
        // confirming the dialog sends the cancelled error, which finishes the activity and
        // publishes onFailure. The dialog is kept in a field so onStop can dismiss it, and it is
        // not shown while the activity is finishing.
        exitDialog = new ExitDialog(CashfreeNativeCheckoutActivity.this, cfTheme, () -> {
            sendError(CFUtil.getResponseFromError(CFUtil.getCancelledResponse()));
        });

        if (!isFinishing()) {
            exitDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // onStop dismisses the loader, the UPI and net banking sheets and the exit dialog. The PV,
        // QR and quick-checkout dialogs are dismissed only in onDestroy.
        hideLoader();
        hideUPIDialog();
        hideNBDialog();
        hideExitDialog();
    }

    @Override
    protected void onDestroy() {
        hidePVDialog();
        hideQRDialog();
        hideQuickCheckout();

        super.onDestroy();
    }

    // OVERRIDTIONS END

    // API IMPLEMENTATIONS START

    @Override
    public void onInitiatePayment(CFPayment cfPayment, PaymentInitiationData paymentInitiationData) {

        try {
            // The platform from the drop checkout payment, when set, is copied onto the payment
            // before it starts.
            CFDropCheckoutPayment dropCheckoutPayment = CFUIPersistence.getInstance().getCheckoutPayment();
            if (dropCheckoutPayment != null && dropCheckoutPayment.getPlatform() != null) {
                cfPayment.setPlatform(dropCheckoutPayment.getPlatform());
            }
            // The initiation data is persisted before doPayment, so onCreate can restore it if the
            // activity is recreated mid-payment.
            CFUIPersistence.getInstance().setPaymentInitiationData(paymentInitiationData);
            this.paymentInitiationData = paymentInitiationData;
            showLoader();
            CFCorePaymentGatewayService.getInstance().doPayment(this, cfPayment);
            // Runs only when doPayment returns without throwing.
            CFPersistence.getInstance().setTheme(nativeCheckoutViewModel.getTheme());
        } catch (CFException e) {
            e.printStackTrace();
            // The payment could not start: the loader goes and the merchant hears of the failure.
            hideLoader();
            sendError(CFUtil.getResponseFromError(CFUtil.getFailedResponse(e.getMessage())));
        }
    }

    public void showLoader() {
        // Both loader methods post to the UI thread, so callers on any thread may use them.
        runOnUiThread(() -> loader.setVisibility(View.VISIBLE));
    }

    public void hideLoader() {
        runOnUiThread(() -> loader.setVisibility(View.GONE));
    }

    @Override
    public void onFetchPaymentData(MerchantInfo merchantInfo,
                                   OrderDetails orderDetails,
                                   List<CFPaymentComponent.CFPaymentModes> component,
                                   PaymentModes paymentModes,
                                   EmiDetails emiDetails
    ) {

        // if size is zero, send error response
        if (component.size() == 0) {
            // With no payment modes there is nothing to show, so checkout ends with a failure
            // response and no views are built.
            sendError(CFUtil.getResponseFromError(CFUtil.getFailedResponse("no payment_modes are available as per configuration.")));
            return;
        }

        // Load UPI apps data only if UPI enabled
        if (component.contains(CFPaymentComponent.CFPaymentModes.UPI)) {
            // The views are built only after the installed-app lookup completes, so the UPI view
            // knows which apps exist. The quick-checkout request is skipped once the persisted
            // quick-checkout-shown flag is set.
            CFUPIUtil.getInstalledUPIApps(CashfreeNativeCheckoutActivity.this, cfupiApps -> {
                // Load quick checkout data once the installed UPI apps are known
                if(quickCheckoutEnabled && !CFUIPersistence.getInstance().getQuickCheckoutShown()) {
                    nativeCheckoutViewModel.getQuickCheckoutData(component, paymentModes, orderDetails, cfupiApps, this);
                }
                loadViews(merchantInfo, orderDetails, component, paymentModes, cfupiApps);
            });
        } else {
            // Load quick checkout data if other payment modes are available
            if(quickCheckoutEnabled && !CFUIPersistence.getInstance().getQuickCheckoutShown()) {
                // The quick-checkout request gets an empty list while loadViews gets null. addView
                // treats null as no apps installed.
                nativeCheckoutViewModel.getQuickCheckoutData(component, paymentModes, orderDetails, Collections.emptyList(), this);
            }
            loadViews(merchantInfo, orderDetails, component, paymentModes, null);
        }
    }

    @Override
    public void onNBPayClick(PaymentInitiationData paymentInitiationData) {
        // Each pay click only forwards to the view model; the loader appears when
        // onInitiatePayment runs.
        nativeCheckoutViewModel.createNBPayment(paymentInitiationData);
    }

    @Override
    public void onUPIPayClick(PaymentInitiationData paymentInitiationData) {
        nativeCheckoutViewModel.createUPIPayment(paymentInitiationData);
    }

    @Override
    public void onWalletPayClick(PaymentInitiationData paymentInitiationData) {
        nativeCheckoutViewModel.createWalletPayment(paymentInitiationData);
    }

    @Override
    public void onPayLaterPayClick(PaymentInitiationData paymentInitiationData) {
        nativeCheckoutViewModel.createPayLaterPayment(paymentInitiationData);
    }

    @Override
    public void onCardPayClick(String cardHolderName, String cardNumber, String expiryMonth, String expiryYear, String cvv) {
        // The card details are passed on as the raw strings entered.
        nativeCheckoutViewModel.createCardPayment(cardHolderName, cardNumber, expiryMonth, expiryYear, cvv);
    }

    @Override
    public void onOpen(PaymentMode paymentMode) {
        onOpenMode(paymentMode);
    }

    @Override
    public void onClose(PaymentMode paymentMode) {
        // The mode argument is not used. The toolbar reopens only when every mode view is closed
        // or was never built.
        if (!isPaymentModeOpen(upiView)
                && !isPaymentModeOpen(netBankingView)
                && !isPaymentModeOpen(walletView)
                && !isPaymentModeOpen(payLaterView)
                && !isPaymentModeOpen(cardView)) {
            toolbarView.open();
        }
    }

    @Override
    public void onShowMoreUPIClick(ArrayList<CFUPIApp> cfupiApps, OrderDetails orderDetails) {
        showUPIDialog(cfupiApps, orderDetails);
    }

    @Override
    public void onShowMoreNBClick(List<PaymentOption> paymentOptions, OrderDetails orderDetails) {
        showNBDialog(paymentOptions, orderDetails);
    }

    @Override
    public void onPVVerified(String orderId) {
        // A confirmed verification ends checkout the same way as direct verification.
        sendVerify(orderId);
    }

    @Override
    public void onPVFailed() {
        // A failed verification falls back to asking the view model for the order status.
        nativeCheckoutViewModel.getOrderStatus();
    }

    @Override
    public void onOrderStatusPaid() {
        ThreadUtil.runOnUIThread(() -> {
            // A paid status and a failed status both end in sendVerify, so both publish onVerify.
            // This check also skips the quick-checkout submission once a response is out.
            if (!isResponseSent) {
                sendVerify(nativeCheckoutViewModel.getOrderId());
            }
        });
    }

    @Override
    public void onOrderStatusFailed() {
        ThreadUtil.runOnUIThread(() -> {
            if (!isResponseSent) {
                sendVerify(nativeCheckoutViewModel.getOrderId());
            }
        });
    }

    /**
     * Cancelling verification leaves the screen as it is.
     */
    @Override
    public void onPVCancelled() {
    }

    @Override
    public void onPaymentFailure(CFErrorResponse cfErrorResponse) {
        // Unlike the core callback path, this path skips handleError, so even field-level error
        // codes end checkout here.
        sendError(cfErrorResponse);
    }

    @Override
    public void onDataFetched(QuickCheckout quickCheckout, OrderDetails orderDetails, List<CFUPIApp> upiApps) {
        runOnUiThread(() -> {
            // The dialog is shown only when quick checkout has at least one mode.
            if(quickCheckout != null && quickCheckout.getQuickPaymentModes().size() > 0) {
                showQuickCheckoutDialog(quickCheckout, orderDetails);
            }
        });
    }

    @Override
    public void onSelect(PaymentInitiationData paymentInitiationData) {
        // A mode chosen in the quick-checkout sheet is paid through the view model like any other
        // pay click.
        nativeCheckoutViewModel.createQuickCheckoutPayment(paymentInitiationData);
    }
}
