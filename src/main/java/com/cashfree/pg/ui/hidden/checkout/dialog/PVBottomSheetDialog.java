/*
 * A non-cancelable bottom sheet shown while a payment is being verified. onCreate looks up the
 * views, sets the logo for the payment mode, applies the theme and wires the cancel button, then
 * verifyPayment starts two timers: a NativeCheckoutDAO polling timer and a visible countdown.
 * Polling results move to the UI thread and play a circular reveal of the success or failure
 * overlay, then report to PaymentVerificationListener one second later and dismiss. Cancel reports
 * a cancellation, and countdown expiry reports a failure. The dismiss listener stops both timers
 * whichever path closes the sheet.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.api.view.CFNetworkImageView;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.dao.NativeCheckoutDAO;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PVBottomSheetDialog extends BottomSheetDialog {

    private final PaymentInitiationData paymentInitiationData;
    private final CFTheme cfTheme;
    private final PaymentVerificationListener paymentVerificationListener;
    private final NativeCheckoutDAO nativeCheckoutDAO;
    /**
     * Both the polling timer and the countdown are built from this value, so each runs for five
     * minutes.
     */
    private final int VERIFICATION_DURATION_MINUTES = 5;

    private CountDownTimer reconTimer;
    private CountDownTimer textTimer;
    private CFNetworkImageView cfNetworkImageView;
    private MaterialButton btnCancel;
    private ProgressBar progressBar;
    private TextView tvTimer;
    private TextView tvMessage;
    private LinearLayoutCompat llTimer;
    private CoordinatorLayout successCoordinatorLayout;
    private CoordinatorLayout failureCoordinatorLayout;

    public PVBottomSheetDialog(Context context, PaymentInitiationData paymentInitiationData, CFTheme cfTheme, PaymentVerificationListener paymentVerificationListener) {
        super(context);
        this.paymentInitiationData = paymentInitiationData;
        this.cfTheme = cfTheme;
        this.paymentVerificationListener = paymentVerificationListener;
        // The DAO gets its own single-thread executor and a connectivity check that uses the
        // application context.
        this.nativeCheckoutDAO = new NativeCheckoutDAO(Executors.newSingleThreadExecutor(), () -> NetworkConnectivityUtil.isNetworkConnected(context.getApplicationContext()));
    }

    /**
     * Returns early if the sheet was already dismissed. The centre is the layout's midpoint and
     * the end radius is its larger side. For example, left 0, right 1080, top 0 and bottom 600
     * give centre (540, 300) and radius 1080.
     */
    private void doCircularFailureReveal(CFDropCheckoutPayment cfDropCheckoutPayment) {
        if (!isShowing()) {
            return;
        }

        int centerX = (failureCoordinatorLayout.getLeft() + failureCoordinatorLayout.getRight()) / 2;
        int centerY = (failureCoordinatorLayout.getTop() + failureCoordinatorLayout.getBottom()) / 2;

        int initialRadius = 0;
        int finalRadius = Math.max(failureCoordinatorLayout.getWidth(), failureCoordinatorLayout.getHeight());

        // Below Lollipop there is no circular reveal API, so the overlay is simply shown and the
        // same delayed report is scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(failureCoordinatorLayout, centerX, centerY, initialRadius, finalRadius);
            anim.setDuration(500L);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Waits one second after the 500 ms reveal ends, so the failure overlay stays
                    // visible before the listener is told and the sheet closes.
                    failureCoordinatorLayout.postDelayed(() -> {
                        // A cancel or timeout meanwhile has already reported and dismissed.
                        if (!isShowing()) return;
                        paymentVerificationListener.onPVFailed();
                        dismiss();
                    }, 1000L);
                }
            });
            failureCoordinatorLayout.setVisibility(View.VISIBLE);
            // Only start the reveal while the dialog is still showing
            if (isShowing()) {
                anim.start();
            }
        } else {
            failureCoordinatorLayout.setVisibility(View.VISIBLE);
            failureCoordinatorLayout.postDelayed(() -> {
                if (!isShowing()) return;
                paymentVerificationListener.onPVFailed();
                dismiss();
            }, 1000L);
        }
    }

    /**
     * Mirrors the failure reveal. On completion it also records TxnState.SUCCESS and reports the
     * session's order id.
     */
    private void doCircularSuccessReveal(CFDropCheckoutPayment cfDropCheckoutPayment) {
        if (!isShowing()) {
            return;
        }

        int centerX = (successCoordinatorLayout.getLeft() + successCoordinatorLayout.getRight()) / 2;
        int centerY = (successCoordinatorLayout.getTop() + successCoordinatorLayout.getBottom()) / 2;

        int initialRadius = 0;
        int finalRadius = Math.max(successCoordinatorLayout.getWidth(), successCoordinatorLayout.getHeight());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(successCoordinatorLayout, centerX, centerY, initialRadius, finalRadius);
            anim.setDuration(500L);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    successCoordinatorLayout.postDelayed(() -> {
                        if (!isShowing()) return;
                        // The status is recorded before the listener is called.
                        CFPersistence.getInstance().setStatus(TxnState.SUCCESS);
                        paymentVerificationListener.onPVVerified(cfDropCheckoutPayment.getCfSession().getOrderId());
                        dismiss();
                    }, 1000L);
                }
            });
            successCoordinatorLayout.setVisibility(View.VISIBLE);
            anim.start();
        } else {
            successCoordinatorLayout.setVisibility(View.VISIBLE);
            successCoordinatorLayout.postDelayed(() -> {
                if (!isShowing()) return;
                CFPersistence.getInstance().setStatus(TxnState.SUCCESS);
                paymentVerificationListener.onPVVerified(cfDropCheckoutPayment.getCfSession().getOrderId());
                dismiss();
            }, 1000L);
        }
    }

    private void setListeners() {
        // Reports the cancellation and then dismisses, which lets the dismiss listener stop both
        // timers.
        btnCancel.setOnClickListener(v -> {
            paymentVerificationListener.onPVCancelled();
            dismiss();
        });
    }

    /**
     * Tints the timer background, the progress spinner and the timer text with the navigation bar
     * background colour. The logo is tinted only when not in UPI_INTENT mode, because that mode
     * shows a decoded app image whose colours a tint would replace.
     */
    private void setTheme() {
        int colorEnabled = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());

        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}
        };
        final int[] colors = new int[]{colorEnabled, Color.GRAY};

        final ColorStateList colorStateList = new ColorStateList(states, colors);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setBackgroundTintList(llTimer, colorStateList);
        }
        if (paymentInitiationData.getPaymentMode() != PaymentMode.UPI_INTENT) {
            cfNetworkImageView.setSupportImageTintList(colorStateList);
        }
        // MULTIPLY combines the theme colour with the spinner drawable's own colours.
        progressBar.getIndeterminateDrawable().setColorFilter(colorEnabled, PorterDuff.Mode.MULTIPLY);
        tvTimer.setTextColor(colorStateList);
        tvMessage.setTextColor(primaryTextColor);
    }

    /**
     * Chooses the logo from the payment mode: a decoded image for UPI intent, a bundled icon for
     * UPI collect and card, and a URL with a mode-specific drawable for the others. A mode with no
     * case leaves the image view unchanged.
     */
    private void setUI() {
        switch (paymentInitiationData.getPaymentMode()) {
            case UPI_INTENT:
                String encodedImage = paymentInitiationData.getImageRawData();
                // NO_WRAP decodes the data as a single line without line breaks.
                byte[] decodedString = Base64.decode(encodedImage, Base64.NO_WRAP);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                cfNetworkImageView.setImageBitmap(decodedByte);
                break;
            case UPI_COLLECT:
                cfNetworkImageView.setImageResource(R.drawable.cf_ic_upi);
                break;
            case NET_BANKING:
                cfNetworkImageView.loadUrl(paymentInitiationData.getImageURL(), R.drawable.cf_ic_bank_placeholder);
                break;
            case WALLET:
                cfNetworkImageView.loadUrl(paymentInitiationData.getImageURL(), R.drawable.cf_ic_wallet);
                break;
            case PAY_LATER:
                cfNetworkImageView.loadUrl(paymentInitiationData.getImageURL(), R.drawable.cf_ic_pay_later);
                break;
            case CARD:
                cfNetworkImageView.setImageResource(R.drawable.cf_ic_card);
                break;
        }
    }

    private void verifyPayment() {
        String pvTimerText = getContext().getString(R.string.cf_pv_timer);
        reconTimer = startRecon(VERIFICATION_DURATION_MINUTES);
        // Ticks once a second for five minutes. For example, millisUntilFinished of 125000 gives
        // minutes 125000 / 60000 = 2 and seconds 125 % 60 = 5.
        textTimer = new CountDownTimer(TimeUnit.MINUTES.toMillis(VERIFICATION_DURATION_MINUTES), TimeUnit.SECONDS.toMillis(1)) {
            @Override
            public void onTick(long millisUntilFinished) {
                int minutes = (int) (millisUntilFinished / (1000 * 60));
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                tvTimer.setText(String.format(pvTimerText, minutes, seconds));
            }

            @Override
            public void onFinish() {
                // Shows zero time, then reports a failure and dismisses the sheet.
                tvTimer.setText(String.format(pvTimerText, 0, 0));
                paymentVerificationListener.onPVFailed();
                dismiss();
            }
        };

        // startRecon only builds the polling timer. Both timers start here, together.
        reconTimer.start();
        textTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_dialog_item_pv);
        cfNetworkImageView = findViewById(R.id.iv_logo);
        btnCancel = findViewById(R.id.btn_cancel);
        progressBar = findViewById(R.id.pb_pv);
        tvTimer = findViewById(R.id.tv_time);
        tvMessage = findViewById(R.id.tv_message);
        llTimer = findViewById(R.id.ll_timer);
        successCoordinatorLayout = findViewById(R.id.cf_crcl_success);
        failureCoordinatorLayout = findViewById(R.id.cf_crcl_failure);

        // Back presses and outside taps cannot close the sheet. Within this class it closes only
        // through the cancel button, countdown expiry or a reveal callback, and each of these
        // notifies the listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Runs whichever path dismisses the sheet, so neither timer keeps running afterwards.
        setOnDismissListener((dialog) -> {
            if (reconTimer != null) {
                reconTimer.cancel();
            }

            if (textTimer != null) {
                textTimer.cancel();
            }
        });

        setUI();
        setTheme();
        setListeners();
        // Called last because the countdown and the reveals use views that are only looked up
        // above.
        verifyPayment();
    }

    /**
     * Fetches the current payment from the DAO and returns a polling timer that has not been
     * started. Fail and complete results are posted to the UI thread because the reveals touch
     * views. Pending results leave the sheet unchanged.
     */
    public CountDownTimer startRecon(int duration) {
        CFDropCheckoutPayment cfDropCheckoutPayment = nativeCheckoutDAO.getCFNativeCheckoutPayment();

        return nativeCheckoutDAO.startRecon(cfDropCheckoutPayment, duration, new NativeCheckoutDAO.PollingListener() {
            @Override
            public void onFail() {
                ThreadUtil.runOnUIThread(() -> doCircularFailureReveal(cfDropCheckoutPayment));
            }

            @Override
            public void onPending() {
            }

            @Override
            public void onComplete() {
                ThreadUtil.runOnUIThread(() -> doCircularSuccessReveal(cfDropCheckoutPayment));
            }
        });

    }

    /**
     * Each closing path calls exactly one of these methods before the sheet is dismissed.
     */
    public interface PaymentVerificationListener {
        void onPVCancelled();

        void onPVVerified(String orderId);

        void onPVFailed();
    }
}
