/*
 * A collapsible net-banking section that shows up to six of the given banks as selectable tiles in
 * a three-column grid, with a show-more link when there are more. Tapping a tile outlines it in
 * the theme colour, removes the outline from the other tiles, stores the bank's NBPayObject as the
 * pay button's tag and enables the button. The pay button turns that tag and the save checkbox
 * state into a PaymentInitiationData for the NBViewEvents listener. Show more sends every option,
 * sorted by sanitized name, to the listener, and header clicks clear the selection and toggle the
 * body.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.gridlayout.widget.GridLayout;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.view.CFNetworkImageView;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.checkout.subview.ArrowView;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.ui.hidden.utils.BankImageUrl;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetBankingView extends PaymentView {

    private final View netBankingView;
    /**
     * Only its first six entries become tiles; the full list goes to the show-more handler.
     */
    private List<PaymentOption> paymentOptions;

    private final TextView tvNB;
    private final LinearLayoutCompat llNBImage;
    private final AppCompatImageView ivNBImage;

    private final RelativeLayout headerLayout;
    private final LinearLayoutCompat bodyLayout;

    private final GridLayout nbAppsGridLayout;

    private final ArrowView arrowView;

    private final TextView showMore;

    private final MaterialButton btnPay;

    private final MaterialCheckBox checkBox;

    private boolean isBodyVisible = false;


    private OrderDetails orderDetails;

    private final CFTheme cfTheme;

    private NBViewEvents nbViewEvents;

    /**
     * Holds the tiles added to the grid, each tagged with its NBPayObject, which clearSelections
     * reads to compare codes.
     */
    private final ArrayList<MaterialCardView> cardViews = new ArrayList<>();

    public NetBankingView(@NonNull ViewGroup root,
                          @NonNull List<PaymentOption> paymentOptions,
                          @NonNull OrderDetails orderDetails,
                          @NonNull CFTheme cfTheme,
                          @NonNull NBViewEvents nbViewEvents) {

        // With a root and no attach flag, inflate attaches the layout and returns root, so later
        // lookups search the whole root view.
        netBankingView = LayoutInflater.from(root.getContext()).inflate(R.layout.cf_item_payment_mode_nb, root);


        this.cfTheme = cfTheme;

        this.paymentOptions = paymentOptions;

        this.nbViewEvents = nbViewEvents;

        this.orderDetails = orderDetails;

        tvNB = netBankingView.findViewById(R.id.tv_nb);
        llNBImage = netBankingView.findViewById(R.id.view_nb_ic);
        ivNBImage = netBankingView.findViewById(R.id.iv_nb_ic);

        headerLayout = netBankingView.findViewById(R.id.rl_nb_payment_mode);
        bodyLayout = netBankingView.findViewById(R.id.ll_nb_body);

        nbAppsGridLayout = netBankingView.findViewById(R.id.gl_cf_nb_apps);

        arrowView = new ArrowView(netBankingView.findViewById(R.id.iv_nb_arrow), cfTheme);

        showMore = netBankingView.findViewById(R.id.tv_show_more_nb);

        btnPay = netBankingView.findViewById(R.id.btn_nb);

        checkBox = netBankingView.findViewById(R.id.cb_nb_save);

        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);

        setTheme();
        setUI();
        setListeners();
    }


    /**
     * Removes the outline from every tile whose code differs from the given one. resetAllViews
     * passes -1, which clears every tile whose code is not -1 and also disables the pay button.
     */
    private void clearSelections(int code) {
        for (MaterialCardView cardView : cardViews) {
            if (code != ((NBPayObject)cardView.getTag()).code) {
                removeCardSelection(cardView);
            }
        }
        if (code == -1) {
            btnPay.setEnabled(false);
        }
    }

    private void hideCard() {
        bodyLayout.setVisibility(View.GONE);
        isBodyVisible = false;
        arrowView.close();
    }

    private void removeCardSelection(MaterialCardView cardView) {
        // A transparent stroke is the unselected look, and setCardSelection's theme-coloured
        // stroke is the selected one.
        cardView.setStrokeColor(ContextCompat.getColor(cardView.getContext(), android.R.color.transparent));
    }

    private void resetAllViews() {
        clearSelections(-1);
    }

    private void setCardSelection(MaterialCardView cardView) {
        cardView.setStrokeColor(Color.parseColor(cfTheme.getNavigationBarBackgroundColor()));
    }

    /**
     * Mirrors the save checkbox and is copied into the payment data on pay.
     */
    private boolean save = true;

    private void setListeners() {

        headerLayout.setOnClickListener(onHeaderClickListener);

        showMore.setOnClickListener(onShowMoreClickListener);

        btnPay.setOnClickListener(onPayClickListener);

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> this.save = isChecked);
        // Checked after the listener is attached, so save follows the box from the start.
        checkBox.setChecked(true);
    }

    /*
     * This methods does the following for the theme
     * 1. set color of payment image icon
     * 2. set color show more option
     * 3. set color of primary text
     */

    private void setTheme() {
        int bgColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());

        ViewCompat.setBackgroundTintList(llNBImage, ColorStateList.valueOf(bgColor));
        ivNBImage.setSupportImageTintList(ColorStateList.valueOf(bgColor));
        showMore.setTextColor(bgColor);
        tvNB.setTextColor(primaryTextColor);

    }

    private void setUI() {
        // Three columns by two rows fit the six tiles built below.
        nbAppsGridLayout.setColumnCount(3);
        nbAppsGridLayout.setRowCount(2);

        btnPay.setEnabled(false);
        // Emptied before tiles are built, so the list matches only the tiles added in this pass.
        cardViews.clear();

        LayoutInflater inflater = LayoutInflater.from(netBankingView.getContext());
        // A view of the first min(size, 6) options: 4 options give all 4, and 10 options give the
        // first 6.
        List<PaymentOption> topSixBanks = paymentOptions.subList(0, Math.min(paymentOptions.size(), 6));
        for (PaymentOption option : topSixBanks) {
            // Inflated without a parent because grid layout params are set explicitly below.
            @SuppressLint("InflateParams") final View editOptionView = inflater.inflate(R.layout.cf_item_nb_option, null);
            final MaterialCardView cardView = editOptionView.findViewById(R.id.cv_app);
            final String url = BankImageUrl.getUrlFromKey(option.getNick());
            final TextView textView = editOptionView.findViewById(R.id.tv_name);
            final CFNetworkImageView imageView = editOptionView.findViewById(R.id.iv_cf_nb_app);

            final String name = option.getSanitizedName();
            final NBPayObject nbPayObject = new NBPayObject(option.getCode(), url, name);

            cardView.setTag(nbPayObject);
            // Other tiles are cleared before this one is outlined. The pay button's tag then
            // carries the selected bank for the pay listener.
            cardView.setOnClickListener(v -> {
                clearSelections(nbPayObject.code);
                setCardSelection(cardView);
                btnPay.setTag(nbPayObject);
                btnPay.setEnabled(true);
            });

            // The logo URL comes from the bank's nick through BankImageUrl, with the bank
            // placeholder drawable passed alongside.
            imageView.loadUrl(url, R.drawable.cf_ic_bank_placeholder);

            textView.setText(name);

            cardViews.add(cardView);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.width = GridLayout.LayoutParams.WRAP_CONTENT;

            // LayoutParams margins are in pixels, so this is 8 px whatever the screen density.
            params.topMargin = 8;

            params.setGravity(Gravity.CENTER);
            // The column is left UNDEFINED so the grid places tiles in order, three per row. A
            // weight of 1 makes the tiles share each row's width equally.
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);

            editOptionView.setLayoutParams(params);

            nbAppsGridLayout.addView(editOptionView);
        }

        // Show more appears only when some banks did not get a tile.
        if (paymentOptions.size() > 6) {
            showMore.setVisibility(View.VISIBLE);
        } else {
            showMore.setVisibility(View.GONE);
        }

    }

    private void showCard() {
        bodyLayout.setVisibility(View.VISIBLE);
        isBodyVisible = true;
        arrowView.open();
        // Reported each time the body is shown, including through open().
        nbViewEvents.onOpen(PaymentMode.NET_BANKING);
    }

    @Override
    public boolean isOpen() {
        return isBodyVisible;
    }

    @Override
    public void open() {
        showCard();
    }

    @Override
    public void close() {
        // Clears selection and collapses without calling onClose, unlike the header click.
        if(isBodyVisible) {
            resetAllViews();
            hideCard();
        }
    }

    /**
     * Carried as a view tag on each tile and on the pay button, linking a click to the bank's
     * code, logo URL and display name.
     */
    public static class NBPayObject {
        private final int code;
        private final String url;
        private final String name;

        public NBPayObject(int code, String url, String name) {
            this.code = code;
            this.url = url;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    private final View.OnClickListener onPayClickListener =
            v -> {
                // The tag is set by a tile click, which is also what enables this button, so a
                // bank is always selected when this runs.
                NBPayObject payObject = (NBPayObject) v.getTag();
                PaymentInitiationData data = new PaymentInitiationData(PaymentMode.NET_BANKING);
                data.setCode(payObject.code);
                data.setImageURL(payObject.url);
                data.setName(payObject.name);
                data.setSaveMethod(save);
                nbViewEvents.onNBPayClick(data);
            };

    private final View.OnClickListener onShowMoreClickListener = v -> {
        // The options are sorted on a copy, so the order used for the tiles is unchanged.
        List<PaymentOption> bankOptions = new ArrayList<>(this.paymentOptions);
        Collections.sort(bankOptions, (o1, o2) -> o1.getSanitizedName().compareTo(o2.getSanitizedName()));
        nbViewEvents.onShowMoreNBClick(bankOptions, orderDetails);
    };

    private final View.OnClickListener onHeaderClickListener = v -> {
        // The selection is cleared on both expand and collapse, so a reopened section starts with
        // no bank chosen and pay disabled.
        resetAllViews();
        if (isBodyVisible) {
            hideCard();
            nbViewEvents.onClose(PaymentMode.NET_BANKING);
        } else {
            showCard();
        }
    };

    public interface NBViewEvents extends PaymentViewEvents {

        void onNBPayClick(PaymentInitiationData paymentInitiationData);

        void onShowMoreNBClick(List<PaymentOption> paymentOptions, OrderDetails orderDetails);

    }
}
