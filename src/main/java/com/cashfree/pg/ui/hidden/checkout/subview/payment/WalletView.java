/*
 * Builds the wallet section of the checkout: a header that toggles a body holding a three-column
 * grid of wallet cards, a phone field and a pay button. Tapping a card stores its PaymentOption in
 * the pay button's tag, and the button is enabled only while that tag is set and the phone field
 * holds exactly 10 characters. The phone text watcher trims over-long input and resets the error
 * state on each change. Pressing pay packs the selected option, the phone and the save-checkbox
 * flag into a PaymentInitiationData and hands it to WalletViewEvents. Opening and closing the body
 * clear any card selection and report through onOpen/onClose.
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
import com.cashfree.pg.ui.hidden.utils.WalletImageUrl;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class WalletView extends PaymentView {

    private final View walletView;
    private final LinearLayoutCompat llWalletImage;
    private final AppCompatImageView ivWalletImage;

    private final RelativeLayout headerLayout;
    private final ArrowView arrowView;

    private final LinearLayoutCompat bodyLayout;
    private final GridLayout walletAppsGridLayout;
    private final TextView tvWallet;
    private final CFTheme cfTheme;
    private final List<PaymentOption> paymentOptions;
    /**
     * Mirrors the save checkbox and is passed as the save-method flag on pay; setListeners checks
     * the box after attaching its listener, so this stays true at start.
     */
    private boolean save = true;
    private final MaterialCheckBox checkBox;
    private WalletViewEvents walletViewEvents;

    private MaterialButton btnPay;
    /**
     * Tracks whether the body is expanded; the header click, close() and isOpen() all branch on
     * it.
     */
    private boolean isBodyVisible = false;
    /**
     * One entry per inflated wallet card, in paymentOptions order; each card's tag is its
     * PaymentOption and is used to clear or keep highlights.
     */
    private final ArrayList<MaterialCardView> cardViews = new ArrayList<>();

    private TextInputEditText walletEdittext;
    private TextInputLayout walletLayout;

    public WalletView(ViewGroup viewGroup,
                      List<PaymentOption> paymentOptions,
                      OrderDetails orderDetails,
                      CFTheme cfTheme,
                      WalletViewEvents walletViewEvents) {
        // Inflating with viewGroup as parent attaches the layout and returns that parent, so later
        // findViewById calls search the whole container.
        walletView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cf_item_payment_mode_wallet, viewGroup);
        this.cfTheme = cfTheme;
        this.paymentOptions = paymentOptions;
        this.walletViewEvents = walletViewEvents;

        llWalletImage = walletView.findViewById(R.id.view_wallet_ic);
        ivWalletImage = walletView.findViewById(R.id.iv_wallet_ic);

        headerLayout = walletView.findViewById(R.id.rl_wallet_payment_mode);

        bodyLayout = walletView.findViewById(R.id.ll_wallet_body);

        walletAppsGridLayout = walletView.findViewById(R.id.gl_cf_wallet_apps);

        walletEdittext = walletView.findViewById(R.id.tie_wallet_phone);
        walletLayout = walletView.findViewById(R.id.til_wallet_phone);

        tvWallet = walletView.findViewById(R.id.tv_wallet);

        arrowView = new ArrowView(walletView.findViewById(R.id.iv_wallet_arrow),
                cfTheme);

        btnPay = walletView.findViewById(R.id.btn_wallet);

        checkBox = walletView.findViewById(R.id.cb_wallet_save);

        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);

        // setUI must run before setListeners, because it disables pay and fills the grid that the
        // listeners act on.
        setTheme();
        setUI();
        setListeners();

        // The phone is prefilled after setListeners runs, so the text watcher sanitizes it.
        if (!CFTextUtil.isEmpty(orderDetails.getCustomerPhone())) {
            walletEdittext.setText(orderDetails.getCustomerPhone());
        }
    }

    public interface WalletViewEvents extends PaymentViewEvents {
        void onWalletPayClick(PaymentInitiationData data);
    }

    /**
     * Returns a shorter string only when input is longer than 10 characters, otherwise null. For
     * example "+911234567890" (13 chars) becomes "1234567890", and "01234567890" becomes
     * "1234567890". Any other long input is cut to its first 10 characters. Every non-null result
     * is strictly shorter, so repeated passes through the watcher stop once the text is 10
     * characters or fewer.
     */
    private String sanitizeInput(String input) {
        if (input.length() > 10) {
            if (input.startsWith("+91")) {
                // remove +91
                return input.substring(3);
            } else if (input.startsWith("0")) {
                // remove 0
                return input.substring(1);
            }
            return input.substring(0, 10);
        }

        return null;
    }

    private void setListeners() {
        headerLayout.setOnClickListener(onHeaderClickListener);
        btnPay.setOnClickListener(onPayClickListener);

        walletEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At exactly 10 characters a LengthFilter(10) stops further typing; at any other
                // length all filters are removed so pasted or prefilled longer text can reach
                // afterTextChanged and be trimmed.
                if(s.length() == 10) {
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(10);
                    walletEdittext.setFilters(filterArray);
                } else {
                    walletEdittext.setFilters(new InputFilter[]{});
                }

                walletLayout.setError("");
                walletLayout.setErrorEnabled(false);
                // Needs both a complete 10-character number and a tapped wallet card, since only
                // walletAppClickListener sets the tag.
                btnPay.setEnabled(s.length() == 10 && btnPay.getTag() != null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String result = sanitizeInput(s.toString());

                if (result != null) {
                    // setText fires this watcher again with the shortened text; the recursion ends
                    // when sanitizeInput returns null.
                    walletEdittext.setText(result);
                }
            }
        });

        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> save = isChecked);
        // The listener is attached first, so this call also sets save to true.
        checkBox.setChecked(true);
    }

    private void setTheme() {
        int colorPrimary = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int colorPrimaryText = Color.parseColor(cfTheme.getPrimaryTextColor());

        ViewCompat.setBackgroundTintList(llWalletImage, ColorStateList.valueOf(colorPrimary));
        ivWalletImage.setSupportImageTintList(ColorStateList.valueOf(colorPrimary));

        // Enabled state maps to the primary color and disabled state to gray; the order of states
        // and colors must match index by index.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
        };

        int[] colors = new int[]{
                colorPrimary,
                Color.GRAY
        };

        tvWallet.setTextColor(colorPrimaryText);
        walletLayout.setBoxStrokeColor(colorPrimary);
        walletLayout.setHintTextColor(new ColorStateList(states, colors));
    }

    private final View.OnClickListener onPayClickListener = view -> {
        // The tag is the PaymentOption of the selected card, and pay is enabled only while such a
        // tag is set, so this cast follows a card tap.
        PaymentOption paymentOption = (PaymentOption) view.getTag();
        if (walletEdittext.getText() != null) {
            String phoneNumber = walletEdittext.getText().toString();
            // The wallet nick is used both as the key for the logo URL and as the id sent with the
            // payment.
            String imageUrl = WalletImageUrl.getUrlFromKey(paymentOption.getNick());
            PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.WALLET);
            paymentInitiationData.setName(paymentOption.getDisplay());
            paymentInitiationData.setImageURL(imageUrl);
            paymentInitiationData.setPhoneNo(phoneNumber);
            paymentInitiationData.setCode(paymentOption.getCode());
            paymentInitiationData.setId(paymentOption.getNick());
            paymentInitiationData.setSaveMethod(save);

            walletViewEvents.onWalletPayClick(paymentInitiationData);
        } else {
            walletLayout.setError("Please Enter a valid phone no.");
            walletLayout.setErrorEnabled(true);
        }
    };

    private final View.OnClickListener onHeaderClickListener = view -> {
        // Any card selection is dropped on every header tap, so the user must pick a wallet again
        // after reopening.
        resetAllViews();

        if (isBodyVisible) {
            hideCard();

            // Only a header-driven collapse reports onClose; close() hides the body without this
            // callback.
            walletViewEvents.onClose(PaymentMode.WALLET);
        } else {
            showCard();
        }
    };

    private final View.OnClickListener walletAppClickListener = view -> {
        // Keeps the highlight only on the tapped card, because clearSelections compares tags by
        // reference.
        clearSelections((PaymentOption) view.getTag());
        setCardSelection((MaterialCardView) view);
        btnPay.setTag(view.getTag());

        if(walletEdittext.getText() != null) {
            String phoneNumber = walletEdittext.getText().toString();
            // A wallet tap enables pay at once if a full 10-character number is already entered;
            // otherwise typing later enables it via the text watcher.
            btnPay.setEnabled(phoneNumber.length() == 10);
        } else {
            btnPay.setEnabled(false);
        }
    };

    private void setCardSelection(MaterialCardView cardView) {
        cardView.setStrokeColor(Color.parseColor(cfTheme.getNavigationBarBackgroundColor()));
    }

    private void clearSelections(PaymentOption selectedWallet) {
        for (MaterialCardView cardView : cardViews) {
            // Compares by reference, so only the same PaymentOption instance that was tapped keeps
            // its stroke.
            if (cardView.getTag() != selectedWallet) {
                removeCardSelection(cardView);
            }
        }

        // Passing null clears every card, forgets the chosen wallet and disables pay.
        if (selectedWallet == null) {
            btnPay.setTag(null);
            btnPay.setEnabled(false);
        }
    }

    private void removeCardSelection(MaterialCardView cardView) {
        // A transparent stroke hides the selection outline while leaving the card's size
        // unchanged.
        cardView.setStrokeColor(ContextCompat.getColor(cardView.getContext(), android.R.color.transparent));
    }

    private void resetAllViews() {
        clearSelections(null);
    }

    private void hideCard() {
        bodyLayout.setVisibility(View.GONE);
        isBodyVisible = false;
        arrowView.close();
    }

    private void setUI() {
        // With a column weight of 1f on each cell, the three columns share the grid width equally.
        walletAppsGridLayout.setColumnCount(3);
        btnPay.setEnabled(false);
        cardViews.clear();

        LayoutInflater layoutInflater = LayoutInflater.from(walletView.getContext());

        for (PaymentOption option : paymentOptions) {
            // Inflated without a parent, so the GridLayout.LayoutParams below are the only layout
            // params the cell gets.
            View appView = layoutInflater.inflate(R.layout.cf_item_wallet_option, null);
            MaterialCardView cardView = appView.findViewById(R.id.cv_app);
            cardView.setTag(option);
            cardView.setOnClickListener(walletAppClickListener);

            CFNetworkImageView cfNetworkImageView = appView.findViewById(R.id.iv_cf_wallet_app);
            cfNetworkImageView.loadUrl(WalletImageUrl.getUrlFromKey(option.getNick()), R.drawable.cf_ic_wallet);
            TextView nameTxtView = appView.findViewById(R.id.tv_name);
            nameTxtView.setText(option.getDisplay());

            cardViews.add(cardView);

            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.height = GridLayout.LayoutParams.WRAP_CONTENT;
            param.width = GridLayout.LayoutParams.WRAP_CONTENT;
            // Margins in LayoutParams are in pixels, so this gap does not scale with screen
            // density.
            param.topMargin = 8;
            param.setGravity(Gravity.CENTER);
            param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
            appView.setLayoutParams(param);

            walletAppsGridLayout.addView(appView);
        }
    }

    private void showCard() {
        bodyLayout.setVisibility(View.VISIBLE);
        isBodyVisible = true;
        arrowView.open();

        walletViewEvents.onOpen(PaymentMode.WALLET);
    }

    @Override
    public void close() {
        // Does nothing when already collapsed; otherwise clears the selection and hides the body
        // without calling onClose.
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
        // Expands unconditionally and reports onOpen, even if the body is already visible.
        showCard();
    }

}
