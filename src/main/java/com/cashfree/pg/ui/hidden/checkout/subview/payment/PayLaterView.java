/*
 * Builds and drives the collapsible pay-later section of checkout. It inflates a header and body
 * into the given parent, lays out one selectable card per payment option in a three-column grid,
 * and collects a ten-digit phone number. Tapping the header toggles the body and clears any chosen
 * card, while tapping a card marks it and stores its option on the pay button's tag. The pay
 * button is enabled only while a card is chosen and the phone field holds exactly ten characters.
 * Its click packs the option, phone and save checkbox into a PaymentInitiationData sent to the
 * event listener.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.gridlayout.widget.GridLayout;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.view.CFNetworkImageView;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.checkout.subview.ArrowView;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.ui.hidden.utils.PayLaterImageUrl;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class PayLaterView extends PaymentView {

    /**
     * True while the body is expanded. Only showCard and hideCard change it, and the header click,
     * close and isOpen read it.
     */
    private boolean isBodyVisible = false;

    /**
     * Mirrors the save checkbox through its listener and is sent as the save-method flag on pay.
     */
    private boolean save = true;

    private final View payLaterView;
    private final RelativeLayout headerLayout;
    private final LinearLayoutCompat bodyLayout;

    private final LinearLayoutCompat llPayLaterImage;
    private final AppCompatImageView ivPayLaterImage;
    private final TextView tvPayLater;

    private final CFTheme cfTheme;
    private final GridLayout paylaterAppsGridLayout;
    private final ArrowView arrowView;

    private final MaterialCheckBox checkBox;

    /**
     * Holds one card per payment option, in list order, filled by setUI so that selections can be
     * cleared across all of them.
     */
    private final ArrayList<MaterialCardView> cardViews = new ArrayList<>();

    private TextInputEditText paylaterEdittext;
    private TextInputLayout paylaterLayout;

    private MaterialButton btnPay;
    private final List<PaymentOption> paymentOptions;
    private PayLaterViewEvents paylaterViewEvents;

    public PayLaterView(ViewGroup parent,
                        List<PaymentOption> paymentOptions,
                        OrderDetails orderDetails,
                        CFTheme cfTheme,
                        PayLaterViewEvents paylaterViewEvents) {
        // Inflating with a non-null root attaches the layout to the parent and returns the parent
        // itself, so the lookups below search the whole parent.
        payLaterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cf_item_payment_mode_paylater, parent);
        this.cfTheme = cfTheme;
        this.paymentOptions = paymentOptions;
        this.paylaterViewEvents = paylaterViewEvents;

        llPayLaterImage = payLaterView.findViewById(R.id.view_paylater_ic);
        ivPayLaterImage = payLaterView.findViewById(R.id.iv_paylater_ic);
        tvPayLater = payLaterView.findViewById(R.id.tv_paylater);
        headerLayout = payLaterView.findViewById(R.id.rl_paylater_payment_mode);
        bodyLayout = payLaterView.findViewById(R.id.ll_paylater_body);
        paylaterAppsGridLayout = payLaterView.findViewById(R.id.gl_cf_paylater_apps);
        paylaterEdittext = payLaterView.findViewById(R.id.tie_paylater_phone);
        paylaterLayout = payLaterView.findViewById(R.id.til_paylater_phone);
        arrowView = new ArrowView(payLaterView.findViewById(R.id.iv_paylater_arrow), cfTheme);
        btnPay = payLaterView.findViewById(R.id.btn_paylater);
        checkBox = payLaterView.findViewById(R.id.cb_pay_later_save);

        // The button config and theme are applied first. setUI then disables the pay button until
        // a card and a phone are present, and listeners are attached before the prefill below.
        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);
        setTheme();
        setUI();
        setListeners();
        // Prefilled once the text watcher is set, so it sanitizes the phone.
        if (!CFTextUtil.isEmpty(orderDetails.getCustomerPhone())) {
            paylaterEdittext.setText(orderDetails.getCustomerPhone());
        }
    }

    private final View.OnClickListener onPayClickListener = v -> {
        // The button's tag holds the PaymentOption stored by the card click, and the button is
        // enabled only while that tag is set, so this cast reads the chosen option.
        PaymentOption paylaterTag = (PaymentOption) v.getTag();
        if (paylaterEdittext.getText() != null) {
            String number = paylaterEdittext.getText().toString();
            String imageUrl = PayLaterImageUrl.getUrlFromKey(paylaterTag.getNick());
            PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.PAY_LATER);
            paymentInitiationData.setId(paylaterTag.getNick());
            paymentInitiationData.setName(paylaterTag.getSanitizedName());
            paymentInitiationData.setPhoneNo(number);
            paymentInitiationData.setCode(paylaterTag.getCode());
            paymentInitiationData.setImageURL(imageUrl);
            paymentInitiationData.setSaveMethod(save);
            paylaterViewEvents.onPayLaterPayClick(paymentInitiationData);
        } else {
            // Shown only if the field's text is null; the text watcher clears the error again on
            // the next edit.
            paylaterLayout.setError("Please Enter a valid phone no.");
            paylaterLayout.setErrorEnabled(true);
        }
    };

    private final View.OnClickListener onHeaderClickListener = v -> {
        // Any card selection is cleared before toggling, so reopening always starts with no option
        // chosen and the pay button disabled.
        resetAllViews();
        if (isBodyVisible) {
            hideCard();
            // Only this closing path reports onClose, while showCard reports onOpen itself.
            paylaterViewEvents.onClose(PaymentMode.PAY_LATER);
        } else {
            showCard();
        }
    };

    /**
     * Expands the body, turns the arrow and notifies the listener; the public open() also uses it.
     */
    private void showCard() {
        bodyLayout.setVisibility(View.VISIBLE);
        isBodyVisible = true;
        arrowView.open();
        paylaterViewEvents.onOpen(PaymentMode.PAY_LATER);
    }

    private void hideCard() {
        bodyLayout.setVisibility(View.GONE);
        isBodyVisible = false;
        arrowView.close();
    }

    private void setCardSelection(MaterialCardView cardView) {
        // The selected card's stroke uses the theme's navigation bar color, the same color
        // setTheme gives the phone field.
        cardView.setStrokeColor(Color.parseColor(cfTheme.getNavigationBarBackgroundColor()));
    }

    private void removeCardSelection(MaterialCardView cardView) {
        cardView.setStrokeColor(ContextCompat.getColor(cardView.getContext(), android.R.color.transparent));
    }

    /**
     * Tags are compared by reference, so the card holding selectedTag keeps its stroke while every
     * other card is reset. Passing null resets all cards and also clears the pay button's tag and
     * disables it.
     */
    private void clearSelections(@Nullable PaymentOption selectedTag) {
        for (MaterialCardView cardView : cardViews) {
            if (cardView.getTag() != selectedTag) {
                removeCardSelection(cardView);
            }
        }
        if (selectedTag == null) {
            btnPay.setTag(null);
            btnPay.setEnabled(false);
        }
    }

    private void resetAllViews() {
        clearSelections(null);
    }

    /**
     * Returns a shortened number only for input longer than ten characters, and null otherwise so
     * the caller leaves the text as it is. For example "+911234567890" (13 chars) becomes
     * "1234567890", "01234567890" becomes "1234567890", and "123456789012" keeps its first ten
     * characters.
     */
    private String sanitizeInput(String number) {
        if (number.length() > 10) {
            if (number.startsWith("+91")) {
                return number.substring(3);
            }
            if (number.startsWith("0")) {
                return number.substring(1);
            }
            return number.substring(0, 10);
        }
        return null;
    }

    private void setListeners() {
        headerLayout.setOnClickListener(onHeaderClickListener);
        btnPay.setOnClickListener(onPayClickListener);
        paylaterEdittext.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once the text reaches exactly ten characters, a length filter stops further
                // typing. At any other length the filter is removed, so longer pasted or prefilled
                // text can reach afterTextChanged for trimming.
                if (s.length() == 10) {
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(10);
                    paylaterEdittext.setFilters(filterArray);
                } else {
                    paylaterEdittext.setFilters(new InputFilter[0]);
                }
                // Any earlier error, such as the ineligible-phone message, is cleared on each
                // edit.
                paylaterLayout.setError("");
                paylaterLayout.setErrorEnabled(false);
                // Pay stays enabled only with ten characters and a chosen option on the button's
                // tag.
                btnPay.setEnabled(s.length() == 10 && btnPay.getTag() != null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newNumber = sanitizeInput(s.toString());
                if (newNumber != null) {
                    // setText fires this watcher again, and the repeat ends once the text is ten
                    // characters or fewer and sanitizeInput returns null. A "+91" input longer
                    // than thirteen characters is trimmed over more than one pass.
                    paylaterEdittext.setText(newNumber);
                }
            }
        });
        // The listener is attached before setChecked(true), so save follows the box from the
        // start.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> this.save = isChecked);
        checkBox.setChecked(true);

    }

    private void setTheme() {
        int requiredColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());
        ViewCompat.setBackgroundTintList(llPayLaterImage, ColorStateList.valueOf(requiredColor));
        ivPayLaterImage.setSupportImageTintList(ColorStateList.valueOf(requiredColor));
        // The hint color follows the field's enabled state: the theme color when enabled and gray
        // when disabled.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };

        int[] colors = new int[]{
                requiredColor,
                Color.GRAY
        };
        ColorStateList myList = new ColorStateList(states, colors);

        tvPayLater.setTextColor(primaryTextColor);
        paylaterLayout.setBoxStrokeColor(requiredColor);
        paylaterLayout.setHintTextColor(myList);
    }


    private void setUI() {
        paylaterAppsGridLayout.setColumnCount(3);
        btnPay.setEnabled(false);
        cardViews.clear();
        LayoutInflater layoutInflater = LayoutInflater.from(payLaterView.getContext());

        for (PaymentOption paylaterTag : paymentOptions) {
            // Inflated without a parent, then given explicit GridLayout params below before it is
            // added to the grid.
            View view = layoutInflater.inflate(R.layout.cf_item_paylater_option, null);
            MaterialCardView materialCardView = view.findViewById(R.id.cv_app);
            materialCardView.setTag(paylaterTag);
            materialCardView.setOnClickListener(paylaterAppClickListener);
            CFNetworkImageView networkImageView = view.findViewById(R.id.iv_cf_paylater_app);
            networkImageView.loadUrl(PayLaterImageUrl.getUrlFromKey(paylaterTag.getNick()), R.drawable.cf_ic_pay_later);
            TextView textView = view.findViewById(R.id.tv_name);
            textView.setText(paylaterTag.getSanitizedName());
            cardViews.add(materialCardView);
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.width = GridLayout.LayoutParams.WRAP_CONTENT;
            // Margin values in layout params are raw pixels.
            layoutParams.topMargin = 8;
            layoutParams.setGravity(Gravity.CENTER);
            // An undefined column index lets GridLayout place each card in the next free cell.
            // Weight 1 shares the width equally across the three columns.
            layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
            view.setLayoutParams(layoutParams);
            paylaterAppsGridLayout.addView(view);
        }
    }

    private final View.OnClickListener paylaterAppClickListener = view -> {
        // Marks the tapped card, clears the others and stores its option on the pay button for the
        // pay click. The button is enabled at once if the phone already has ten characters.
        PaymentOption paymentOption = (PaymentOption) view.getTag();
        clearSelections(paymentOption);
        setCardSelection((MaterialCardView) view);
        paylaterLayout.setErrorEnabled(false);
        btnPay.setTag(view.getTag());
        if (paylaterEdittext.getText() != null) {
            String number = paylaterEdittext.getText().toString();
            btnPay.setEnabled(number.length() == 10);
        } else {
            btnPay.setEnabled(false);
        }
    };

    public void showPhoneIneligible() {
        // The error stays until the next edit of the phone field or a card tap turns errors off.
        paylaterLayout.setError("Phone number given not eligible for payment method");
        paylaterLayout.setErrorEnabled(true);
    }

    @Override
    public void close() {
        // Acts only when expanded, and unlike a header tap it does not report onClose to the
        // listener.
        if (isBodyVisible) {
            resetAllViews();
            hideCard();
        }
    }

    @Override
    public boolean isOpen() {
        return isBodyVisible;
    }

    @Override
    public void open() {
        // Always expands and reports onOpen, even if the body is already visible.
        showCard();
    }

    /**
     * Adds the pay callback to the open and close events; it receives the data built by the pay
     * click.
     */
    public interface PayLaterViewEvents extends PaymentViewEvents {
        void onPayLaterPayClick(PaymentInitiationData paymentInitiationData);
    }
}
