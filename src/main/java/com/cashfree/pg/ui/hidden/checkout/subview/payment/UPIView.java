/*
 * Builds and runs the UPI section of the checkout screen: it inflates the UPI layout into the
 * given container, themes it, and lets the user pay in one of three ways: typing a UPI id
 * (collect, shown only when collect is enabled), picking one of up to six UPI apps (intent), or
 * tapping the QR card. Each choice is stored as a UPIPayment in a view tag: the pay button's tag
 * for typed ids and apps, and the QR card's own tag for QR. The shared onPayClickListener reads
 * that tag, re-validates typed ids, and hands a PaymentInitiationData to
 * UPIViewEvents.onUPIPayClick. The choices clear each other: picking an app empties the id field,
 * and focusing the field removes the app highlight.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.gridlayout.widget.GridLayout;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.image_caching.ImageCachingService;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.checkout.subview.ArrowView;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.utils.ValidationUtil;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * open, close and isOpen all turn on isBodyVisible, which only showCard and hideCard change.
 */
public class UPIView extends PaymentView {

    private final View upiLayoutView;
    private final TextInputEditText upiVpaEdittext;
    private final LinearLayoutCompat llUpiImage;
    private final AppCompatImageView ivUpiImage;
    private final TextInputLayout upiVpaLayout;
    private final LinearLayoutCompat bodyLayout;
    private final GridLayout upiAppsGridLayout;
    private final ArrowView arrowView;
    private final TextView showMore;
    private final TextView tvUPI;
    private final MaterialButton btnPay;
    private final AppCompatImageView ivQRView;
    private final TextView tvQR;
    private final MaterialCheckBox checkBox;

    private UPIViewEvents upiViewEvents;
    private final OrderDetails orderDetails;
    private final CFTheme cfTheme;
    private final LayoutInflater layoutInflater;
    private final boolean isCollectEnabled;
    /**
     * Mirrors the save checkbox and is copied into every PaymentInitiationData, whatever the
     * payment mode.
     */
    private boolean save = true;
    private boolean isBodyVisible = false;
    /**
     * Holds the app cards from the latest onUPIAppsFetched batch, each tagged with its app id, so
     * clearSelections can reset their strokes.
     */
    private final ArrayList<MaterialCardView> cardViews = new ArrayList<>();

    public UPIView(ViewGroup container, OrderDetails orderDetails, boolean isCollectEnabled, CFTheme cfTheme, ArrayList<CFUPIApp> upiApps, UPIViewEvents upiViewEvents) {
        super();

        // With a non-null root and no attach flag, inflate attaches the layout to container and
        // returns container itself, so every findViewById below searches the container.
        upiLayoutView = LayoutInflater.from(container.getContext()).inflate(R.layout.cf_item_payment_mode_upi, container);

        this.upiViewEvents = upiViewEvents;
        this.orderDetails = orderDetails;
        this.cfTheme = cfTheme;
        this.isCollectEnabled = isCollectEnabled;
        this.layoutInflater = LayoutInflater.from(upiLayoutView.getContext());

        upiVpaEdittext = upiLayoutView.findViewById(R.id.tie_upi_vpa);
        llUpiImage = upiLayoutView.findViewById(R.id.view_upi_ic);
        ivUpiImage = upiLayoutView.findViewById(R.id.iv_upi_ic);
        upiVpaLayout = upiLayoutView.findViewById(R.id.til_upi_vpa);
        RelativeLayout rlPaymentMode = upiLayoutView.findViewById(R.id.rl_upi_payment_mode);
        bodyLayout = upiLayoutView.findViewById(R.id.ll_upi_body);
        upiAppsGridLayout = upiLayoutView.findViewById(R.id.gl_cf_upi_apps);
        arrowView = new ArrowView(upiLayoutView.findViewById(R.id.iv_upi_arrow), cfTheme);
        showMore = upiLayoutView.findViewById(R.id.tv_show_more);
        tvUPI = upiLayoutView.findViewById(R.id.tv_upi);
        btnPay = upiLayoutView.findViewById(R.id.btn_upi);
        ivQRView = upiLayoutView.findViewById(R.id.iv_qr);
        tvQR = upiLayoutView.findViewById(R.id.tv_qr);
        checkBox = upiLayoutView.findViewById(R.id.cb_upi_save);

        // Only the input is hidden; its listeners are still attached below.
        if(!isCollectEnabled) {
            upiVpaLayout.setVisibility(View.GONE);
        }

        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);
        setTheme();

        // Autofill hints exist only from API 26 (O) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            upiVpaEdittext.setAutofillHints("upiVirtualPaymentAddress");
        }

        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String text = s.toString();

                // Clears on every keystroke any error left by showUPIError.
                upiVpaLayout.setError("");
                upiVpaLayout.setErrorEnabled(false);

                // Each edit replaces the button tag with a collect payment, so typing overrides an
                // app chosen earlier; pay stays disabled until the text is non-empty and passes
                // ValidationUtil.
                btnPay.setTag(new UPIPayment(PaymentMode.UPI_COLLECT, text, null, "UPI"));
                btnPay.setEnabled(!CFTextUtil.isEmpty(text) && ValidationUtil.isUpiVpaValid(text));
            }
            @Override
            public void afterTextChanged(Editable s) { }
        };

        upiVpaEdittext.addTextChangedListener(tw);
        // Pressing Done on the keyboard with a valid id takes the same path as tapping pay, and
        // otherwise shows the error; returning true consumes the Done action.
        upiVpaEdittext.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String enteredUpiVpa = upiVpaEdittext.getText().toString();

                if (!CFTextUtil.isEmpty(enteredUpiVpa) && ValidationUtil.isUpiVpaValid(enteredUpiVpa)) {
                    onPayClickListener.onClick(btnPay);
                } else {
                    showUPIError();
                }

                return true;
            }

            return false;
        });
        upiVpaEdittext.setTag("vpa");

        bodyLayout.setVisibility(View.GONE);

        // A 3 by 2 grid fits the six-app cap used in onUPIAppsFetched.
        upiAppsGridLayout.setColumnCount(3);
        upiAppsGridLayout.setRowCount(2);

        MaterialCardView qrCardView = upiLayoutView.findViewById(R.id.mcv_qr);

        // The QR card may be missing from the layout; when present, its tag carries null id, data
        // and name, so those fields reach PaymentInitiationData as nulls.
        if(qrCardView != null) {
            qrCardView.setTag(new UPIPayment(PaymentMode.QR_CODE, null, null, null));
            qrCardView.setOnClickListener(onPayClickListener);
        }

        // The listener is registered before setChecked(true) so any change keeps save in step; if
        // the box is already checked no callback fires, but save already defaults to true.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> save = isChecked);
        checkBox.setChecked(true);

        btnPay.setOnClickListener(onPayClickListener);

        // Tapping the header first clears all app highlights and the id text, then toggles the
        // body; only this path reports onClose, whereas close() does not.
        rlPaymentMode.setOnClickListener(view -> {
            resetAllViews();

            if(isBodyVisible) {
                hideCard();
                upiViewEvents.onClose(PaymentMode.UPI_INTENT);
            } else {
                showCard();
            }
        });

        // Losing focus hides the keyboard; gaining focus un-highlights every app card whose tag is
        // not "vpa". If the field is empty either way, pay is disabled, even though the button tag
        // may still hold an app payment.
        upiVpaEdittext.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                clearSelections("vpa");
            }

            if(CFTextUtil.isEmpty(upiVpaEdittext.getText().toString())) {
                btnPay.setEnabled(false);
            }
        });

        onUPIAppsFetched(upiApps);
    }

    /**
     * Resets the stroke of every card whose tag differs from tagToSkip. Unless tagToSkip is "vpa",
     * it also empties the id field; that setText fires the text watcher, which sets a collect tag
     * for "" and disables pay. Callers that want an app selection must therefore set the button
     * tag after calling this.
     */
    private void clearSelections(String tagToSkip) {
        for (MaterialCardView mcv : cardViews) {
            String tag = (String) mcv.getTag();

            if (!tag.equals(tagToSkip)) {
                mcv.setStrokeColor(
                        ContextCompat.getColor(mcv.getContext(), android.R.color.transparent)
                );
            }
        }

        if(!"vpa".equals(tagToSkip)) {
            upiVpaEdittext.setText("");
            upiVpaEdittext.clearFocus();
        }

    }

    private void hideCard() {
        isBodyVisible = false;
        bodyLayout.setVisibility(View.GONE);
        arrowView.close();
    }

    /**
     * Passing "" keeps no card highlighted and also clears the id field.
     */
    private void resetAllViews() {
        clearSelections("");
    }

    /**
     * Color.parseColor throws IllegalArgumentException when a theme string cannot be parsed.
     */
    private void setTheme() {
        int primaryColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());

        ViewCompat.setBackgroundTintList(llUpiImage, ColorStateList.valueOf(primaryColor));

        ivUpiImage.setSupportImageTintList(ColorStateList.valueOf(primaryColor));

        showMore.setTextColor(primaryColor);

        // Android uses the first matching state set, so enabled views get the primary color and
        // disabled ones gray.
        ColorStateList st = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        }, new int[]{
                primaryColor,
                Color.GRAY
        });

        ColorStateList st2 = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        }, new int[]{
                primaryTextColor,
                Color.WHITE
        });

        upiVpaLayout.setBoxStrokeColor(primaryColor);

        upiVpaLayout.setHintTextColor(st);
        checkBox.setSupportButtonTintList(st);

        tvUPI.setTextColor(primaryTextColor);

        // The QR views are optional in the layout, so they are null-checked.
        if(ivQRView != null) {
            ivQRView.setSupportImageTintList(ColorStateList.valueOf(primaryColor));
        }

        if(tvQR != null) {
            tvQR.setTextColor(st2);
        }
    }

    /**
     * Reports onOpen on every call, even when the body is already visible, because open() calls
     * this without checking.
     */
    private void showCard() {
        isBodyVisible = true;
        bodyLayout.setVisibility(View.VISIBLE);

        upiViewEvents.onOpen(PaymentMode.UPI_INTENT);
        arrowView.open();
    }

    @Override
    public void open() {
        showCard();
    }

    /**
     * Does nothing when the body is already hidden; otherwise it clears selections before
     * collapsing.
     */
    @Override
    public void close() {
        if (isBodyVisible) {
            resetAllViews();
            hideCard();
        }
    }

    @Override
    public boolean isOpen() {
        return isBodyVisible;
    }

    /**
     * Sorts the caller's list in place on the calling thread, then builds the cards on the UI
     * thread.
     */
    public void onUPIAppsFetched(ArrayList<CFUPIApp> upiAppsList) {
        String[] upiCustomAppsPriority = upiLayoutView.getResources().getStringArray(R.array.cf_upi_priority_apps);
        List<String> priorityApps = Arrays.asList(upiCustomAppsPriority);

        // Higher index in the priority list sorts first; apps not in the list go last
        Collections.sort(upiAppsList, (o1, o2) -> {
            // indexOf gives -1 for unlisted ids. With a priority array [x, y, z], the order is z
            // (2), y (1), x (0), then any unlisted app (-1).
            int indexA = priorityApps.indexOf(o1.getAppId());
            int indexB = priorityApps.indexOf(o2.getAppId());

            return Integer.compare(indexB, indexA);
        });

        ThreadUtil.runOnUIThread(() -> {
            // The card list is reset so clearSelections sees only this batch.
            cardViews.clear();

            // Only the first six sorted apps get cards, filling the 3 by 2 grid.
            for (CFUPIApp cfUpiApp : upiAppsList.subList(0, Math.min(upiAppsList.size(), 6))) {
                // attachToRoot is false, so the item is not added here; it gets GridLayout
                // parameters and is added to the grid below.
                View item = layoutInflater.inflate(R.layout.cf_item_upi_option, (ViewGroup) upiLayoutView, false);
                MaterialCardView mcv = item.findViewById(R.id.cv_app);

                mcv.setTag(cfUpiApp.getAppId());
                // The order matters: the card is highlighted, clearSelections un-highlights the
                // others and empties the id field, which sets a collect tag, and only then is the
                // intent tag set, so the app choice wins.
                mcv.setOnClickListener(view -> {
                    mcv.setStrokeColor(Color.parseColor(cfTheme.getNavigationBarBackgroundColor()));

                    clearSelections(cfUpiApp.getAppId());

                    btnPay.setEnabled(true);
                    btnPay.setTag(
                            new UPIPayment(PaymentMode.UPI_INTENT, cfUpiApp.getAppId(), cfUpiApp.getBase64Icon(), cfUpiApp.getDisplayName())
                    );
                });

                ImageView iv = item.findViewById(R.id.iv_cf_upi_app);
                // Base64.decode throws IllegalArgumentException on malformed input. When
                // decodeByteArray returns null, the icon is neither cached nor shown, and the
                // layout's default image stays.
                byte[] bitMapData = Base64.decode(cfUpiApp.getBase64Icon(), Base64.NO_WRAP);
                Bitmap upiImage = BitmapFactory.decodeByteArray(bitMapData, 0, bitMapData.length);

                if (upiImage != null) {
                    ImageCachingService.getInstance().putImage("upi:/" + cfUpiApp.getAppId(), bitMapData);
                    iv.setImageBitmap(upiImage);
                }

                TextView nameView = item.findViewById(R.id.tv_name);
                nameView.setText(cfUpiApp.getDisplayName());

                cardViews.add(mcv);

                GridLayout.LayoutParams p = new GridLayout.LayoutParams();
                p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Layout parameter margins are in pixels, not dp.
                p.topMargin = 8;
                p.setGravity(Gravity.CENTER);
                // UNDEFINED lets the grid place each item automatically, and weight 1 with FILL
                // spreads three cards evenly across the columns.
                p.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);

                item.setLayoutParams(p);

                upiAppsGridLayout.addView(item);
            }

            // "Show more" hands the whole sorted list to the listener, not only the six shown.
            if (upiAppsList.size() > 6) {
                showMore.setOnClickListener(view -> upiViewEvents.onShowMoreUPIClick(upiAppsList, orderDetails));
                showMore.setVisibility(View.VISIBLE);
            } else {
                showMore.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Lets callers outside this view show the same error as a failed local check.
     */
    public void setUpiIdInvalid() {
        showUPIError();
    }

    /**
     * Instance field initializers run before the constructor body, so this listener already exists
     * when the constructor attaches it. Only collect payments are re-validated here; QR and intent
     * payments pass straight through.
     */
    private final View.OnClickListener onPayClickListener = view -> {
        UPIPayment upiPayment = (UPIPayment) view.getTag();

        if (upiPayment.paymentMode == PaymentMode.UPI_COLLECT
                && (CFTextUtil.isEmpty(upiPayment.id) || !ValidationUtil.isUpiVpaValid(upiPayment.id))) {
            showUPIError();
            return;
        }

        PaymentInitiationData paymentInitiationData = new PaymentInitiationData(upiPayment.paymentMode);
        paymentInitiationData.setId(upiPayment.id);
        paymentInitiationData.setImageRawData(upiPayment.data);
        paymentInitiationData.setName(upiPayment.name);
        paymentInitiationData.setSaveMethod(save);

        upiViewEvents.onUPIPayClick(paymentInitiationData);
    };

    private void showUPIError() {
        upiVpaLayout.setError("Please enter a valid upi id.");
        upiVpaLayout.setErrorEnabled(true);
    }

    /**
     * Adds the show-more and pay callbacks to the onOpen and onClose events that this view reports
     * through PaymentViewEvents.
     */
    public interface UPIViewEvents extends PaymentViewEvents {
        void onShowMoreUPIClick(ArrayList<CFUPIApp> upiApps, OrderDetails orderDetails);
        void onUPIPayClick(PaymentInitiationData paymentModel);
    }

    /**
     * Immutable choice stored in view tags. id holds the typed UPI id for collect, the app id for
     * intent, and null for QR. data is the app's base64 icon only for intent, and name is the
     * app's display name, "UPI" for collect, or null for QR.
     */
    public static class UPIPayment {
        private final PaymentMode paymentMode;
        private final String id;
        private final String data;
        private final String name;

        public UPIPayment(PaymentMode paymentMode, String id, String data, String name) {
            this.paymentMode = paymentMode;
            this.id = id;
            this.data = data;
            this.name = name;
        }

        public String getData() {
            return data;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public PaymentMode getPaymentMode() {
            return paymentMode;
        }
    }
}
