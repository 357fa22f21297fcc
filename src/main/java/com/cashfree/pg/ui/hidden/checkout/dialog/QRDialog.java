/*
 * Shows a payment QR code in a dialog that neither back press nor an outside touch closes, then
 * waits up to five minutes for the payment to be confirmed. Two timers run side by side. A
 * reconciliation timer from NativeCheckoutDAO polls the payment and, on completion, triggers a
 * circular success reveal. A countdown updates the on-screen clock and reports failure when it
 * runs out. Success, the cancel button and the timeout each report to the listener and dismiss.
 * The dismiss listener cancels both timers, and the success path checks isShowing, so later paths
 * do nothing once one has closed the dialog.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.utils.CFQRUtil;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.dao.NativeCheckoutDAO;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class QRDialog extends AppCompatDialog {

  public QRDialog(
      @NonNull Context context,
      String base64QrPng,
      CFTheme cfTheme,
      PVBottomSheetDialog.PaymentVerificationListener paymentVerificationListener) {
    super(context);

    this.base64QrPng = base64QrPng;
    this.cfTheme = cfTheme;
    this.paymentVerificationListener = paymentVerificationListener;
    // The DAO gets its own single-thread executor and a supplier that answers whether the network
    // is connected; the DAO evaluates the supplier, not this class.
    nativeCheckoutDAO = new NativeCheckoutDAO(Executors.newSingleThreadExecutor(),
        () -> NetworkConnectivityUtil.isNetworkConnected(context.getApplicationContext()));
  }

  private final NativeCheckoutDAO nativeCheckoutDAO;
  private final PVBottomSheetDialog.PaymentVerificationListener paymentVerificationListener;
  private final String base64QrPng;
  private ProgressBar progressBar;
  private LinearLayoutCompat llTimer;
  private TextView tvTimer, tvMessage;
  private AppCompatImageView qrImageView;
  private MaterialButton btnCancel;
  private CoordinatorLayout successCoordinatorLayout;
  private final CFTheme cfTheme;
  /**
   * One length shared by the reconciliation polling and the visible countdown, so both windows end
   * together.
   */
  private final int VERIFICATION_DURATION_MINUTES = 5;
  /**
   * Kept as fields so the dismiss listener can cancel them; they stay null until verifyPayment
   * runs.
   */
  private CountDownTimer reconTimer, textTimer;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cf_dialog_qr);
    qrImageView = findViewById(R.id.iv_qr);
    btnCancel = findViewById(R.id.btn_cancel);
    progressBar = findViewById(R.id.pb_pv);
    tvTimer = findViewById(R.id.tv_time);
    tvMessage = findViewById(R.id.tv_message);
    llTimer = findViewById(R.id.ll_timer);
    successCoordinatorLayout = findViewById(R.id.cf_crcl_success);

    // With both off, the dialog closes only through success, the cancel button or the countdown's
    // timeout, and each of these reports to the listener first.
    setCancelable(false);
    setCanceledOnTouchOutside(false);

    // Every dismissal path, including success, cancel and timeout, stops both timers, so neither
    // keeps ticking after the dialog closes.
    setOnDismissListener(
        dialogInterface -> {
          if (reconTimer != null) {
            reconTimer.cancel();
          }
          if (textTimer != null) {
            textTimer.cancel();
          }
        });
    // Order matters: the views bound above must exist before these run, and verifyPayment starts
    // the timers last.
    setUI();
    setTheme();
    setListeners();
    verifyPayment();
  }

  /**
   * Reveals the success layer, and one second after it is fully shown persists SUCCESS, reports
   * the order id and dismisses. Does nothing if the dialog has already closed.
   */
  private void doCircularSuccessReveal(CFDropCheckoutPayment cfDropCheckoutPayment) {
    if (isShowing()) {
      // Center is the midpoint of the layer's bounds, and the radius is its larger side; for
      // example, a 400 by 300 layer reveals out to radius 400.
      int cx = (successCoordinatorLayout.getLeft() + successCoordinatorLayout.getRight()) / 2;
      int cy = (successCoordinatorLayout.getTop() + successCoordinatorLayout.getBottom()) / 2;
      int finalRadius = Math.max(successCoordinatorLayout.getWidth(), successCoordinatorLayout.getHeight());
      // Circular reveal needs API 21; older devices show the layer at once and use the same
      // one-second delay before reporting.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Animator anim = ViewAnimationUtils.createCircularReveal(successCoordinatorLayout, cx, cy, 0, finalRadius);
        anim.setDuration(500);
        anim.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // Status is persisted and reported 1 s after the 500 ms reveal ends, so the success
            // screen stays visible briefly before dismissal, unless a cancel or timeout meanwhile
            // has already reported and dismissed.
            successCoordinatorLayout.postDelayed(() -> {
              if (!isShowing()) return;
              CFPersistence.getInstance().setStatus(TxnState.SUCCESS);
              paymentVerificationListener.onPVVerified(cfDropCheckoutPayment.getCfSession().getOrderId());
              dismiss();
            }, 1000);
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
        }, 1000);
      }
    }
  }

  /**
   * Cancel reports to the listener before dismissing, and the dismissal then stops both timers.
   */
  private void setListeners() {
    btnCancel.setOnClickListener(
        view -> {
          paymentVerificationListener.onPVCancelled();
          dismiss();
        });
  }

  /**
   * Color.parseColor throws IllegalArgumentException if the theme holds a color string it cannot
   * parse.
   */
  private void setTheme() {
    @ColorInt int navigationBackgroundColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
    @ColorInt int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());
    int[][] states = new int[][] {
        new int[] { android.R.attr.state_enabled }, // enabled
    };
    int[] strokeColor = new int[] { navigationBackgroundColor, Color.GRAY };
    ColorStateList myColorList = new ColorStateList(states, strokeColor);
    // The timer background is tinted only on API 21 and up; the spinner and text colors are
    // applied on every version.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ViewCompat.setBackgroundTintList(llTimer, myColorList);
    }
    // MULTIPLY blends the navigation color into the indeterminate spinner's own pixels.
    progressBar
        .getIndeterminateDrawable()
        .setColorFilter(navigationBackgroundColor, PorterDuff.Mode.MULTIPLY);
    tvTimer.setTextColor(myColorList);
    tvMessage.setTextColor(primaryTextColor);
  }

  private void setUI() {
    // Decodes the base64 PNG passed to the constructor into the QR bitmap.
    qrImageView.setImageBitmap(CFQRUtil.getBitmapFromBase64Icon(base64QrPng));
  }

  /**
   * Asks the DAO for a reconciliation timer over the current checkout payment; verifyPayment calls
   * start on the result. Only completion is acted on, and it moves to the UI thread because the
   * reveal touches views. Pending and failed polls leave the dialog open, so an unconfirmed
   * payment ends at the countdown's timeout.
   */
  public CountDownTimer startRecon(int timeInMinutes) {
    CFDropCheckoutPayment cfDropCheckoutPayment =
        nativeCheckoutDAO.getCFNativeCheckoutPayment();
    return nativeCheckoutDAO.startRecon(
        cfDropCheckoutPayment,
        timeInMinutes,
        new NativeCheckoutDAO.PollingListener() {
          @Override
          public void onComplete() {
            ThreadUtil.runOnUIThread(
                () -> doCircularSuccessReveal(cfDropCheckoutPayment));
          }

          @Override
          public void onPending() {
          }

          @Override
          public void onFail() {
          }
        });
  }

  private void verifyPayment() {
    String pvTimerText = getContext().getString(R.string.cf_pv_timer);
    reconTimer = startRecon(VERIFICATION_DURATION_MINUTES);
    // Ticks once a second; for example, 125,500 ms left gives 2 minutes and 125 % 60 = 5 seconds.
    textTimer =
        new CountDownTimer(
            TimeUnit.MINUTES.toMillis(VERIFICATION_DURATION_MINUTES),
            TimeUnit.SECONDS.toMillis(1)) {
          @Override
          public void onTick(long millisUntilFinished) {
            int minutes = (int) (millisUntilFinished / (60 * 1000));
            int seconds = (int) (millisUntilFinished / 1000) % 60;
            tvTimer.setText(String.format(pvTimerText, minutes, seconds));
          }

          @Override
          public void onFinish() {
            tvTimer.setText(String.format(pvTimerText, 0, 0));
            paymentVerificationListener.onPVFailed();
            dismiss();
          }
        };
    // Started back to back so the polling window and the visible countdown end at about the same
    // moment.
    reconTimer.start();
    textTimer.start();
  }
}
