/*
 * A bottom sheet for picking a net-banking bank from a searchable list and starting the payment.
 * onCreate looks up the views and styles the pay button, then setUI builds the adapter and
 * setListeners wires search and pay. Picking a row makes the adapter callback store an NBPayObject
 * in the pay button's tag and enable the button. Typing in the search field clears the selection,
 * disables pay and refilters from the full list. A pay tap turns the tag into NET_BANKING
 * PaymentInitiationData for nbViewEvents, then closes the sheet.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.view.CFNetworkImageView;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.NetBankingView;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.ui.hidden.utils.BankImageUrl;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class NBAppsBottomSheetDialog extends BottomSheetDialog {

    /**
     * The full, unfiltered list. Every search filters from this list rather than from the last
     * result, so deleting characters widens the results again.
     */
    private final List<PaymentOption> paymentOptions;
    private final NetBankingView.NBViewEvents nbViewEvents;
    private final OrderDetails orderDetails;
    private final CFTheme cfTheme;

    private MaterialButton btnPay;
    private NBAdapter nbAdapter;
    private RecyclerView nbRecyclerView;
    private TextInputEditText textBankSearchEditText;
    private TextInputLayout textBankSearchLayout;

    public NBAppsBottomSheetDialog(Context context,
                                   List<PaymentOption> paymentOptions,
                                   OrderDetails orderDetails,
                                   CFTheme cfTheme,
                                   NetBankingView.NBViewEvents nbViewEvents) {
        super(context, R.style.CFBottomSheetDialog);
        this.paymentOptions = paymentOptions;
        this.nbViewEvents = nbViewEvents;
        this.orderDetails = orderDetails;
        this.cfTheme = cfTheme;
    }

    /**
     * A case-insensitive substring match, in the default locale, against either the display name
     * or the nick, keeping the original order. For example, query "bank" keeps an option displayed
     * as "State Bank" because "state bank" contains it. An empty query matches every option, so
     * clearing the field restores the full list.
     */
    private List<PaymentOption> queryApps(final String query) {
        List<PaymentOption> filteredPaymentOptions = new ArrayList<>();
        for (PaymentOption option : paymentOptions) {
            String display = option.getDisplay();
            String nick = option.getNick();
            if (display.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault())) || nick.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                filteredPaymentOptions.add(option);
            }
        }

        return filteredPaymentOptions;
    }

    private void setListeners() {
        // The button is enabled only by the adapter's selection callback, which also sets the tag.
        // It is disabled again on every search change, so an enabled button always carries the
        // bank picked since the last change.
        btnPay.setOnClickListener(view -> {
            NetBankingView.NBPayObject nbPayObject = (NetBankingView.NBPayObject) view.getTag();
            // Name, code and image URL all come from the NBPayObject that the selection callback
            // stored.
            PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.NET_BANKING);
            paymentInitiationData.setName(nbPayObject.getName());
            paymentInitiationData.setCode(nbPayObject.getCode());
            paymentInitiationData.setImageURL(nbPayObject.getUrl());
            nbViewEvents.onNBPayClick(paymentInitiationData);
            dismiss();
        });

        textBankSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Dropping the selected nick makes every rebound row show unchecked. Together with
                // disabling pay, a bank picked before the query changed must be picked again.
                nbAdapter.selectedNick = null;
                btnPay.setEnabled(false);
                List<PaymentOption> filteredPaymentOptions = queryApps(s.toString());
                nbAdapter.setNBApps(filteredPaymentOptions);
            }
        });

        // When the search field gains focus, the bottom sheet container is set to its fully
        // expanded state.
        textBankSearchEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        setOnShowListener((dialog) -> {
        });
    }

    /**
     * The search box stroke uses the theme's navigation bar background colour. The hint uses the
     * same colour when enabled and gray when disabled.
     */
    private void setTheme() {
        final int colorEnabled = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());

        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };
        final int[] colors = new int[]{colorEnabled, Color.GRAY};

        final ColorStateList colorStateList = new ColorStateList(states, colors);

        textBankSearchLayout.setBoxStrokeColor(colorEnabled);
        textBankSearchLayout.setHintTextColor(colorStateList);

    }

    /**
     * Pay starts disabled. The adapter is given the full option list and a callback that records
     * the chosen bank on the pay button.
     */
    private void setUI() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        btnPay.setEnabled(false);
        nbAdapter = new NBAdapter(cfTheme, (bankCode, imageUrl, name) -> {
            btnPay.setTag(new NetBankingView.NBPayObject(bankCode, imageUrl, name));
            btnPay.setEnabled(true);
        });
        nbAdapter.setNBApps(paymentOptions);
        nbRecyclerView.setAdapter(nbAdapter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookups come first because the three setup methods use these fields directly. setUI
        // creates nbAdapter, which the search watcher set up in setListeners relies on.
        setContentView(R.layout.cf_dialog_nb);
        textBankSearchLayout = findViewById(R.id.til_nb_bank_name);
        textBankSearchEditText = findViewById(R.id.tie_nb_bank_name);
        nbRecyclerView = findViewById(R.id.nb_rv);
        btnPay = findViewById(R.id.btn_pay);

        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);
        setTheme();
        setUI();
        setListeners();
    }

    /**
     * Lets the adapter check or uncheck a row's radio button. NBViewHolder implements it and
     * returns itself from getCallback.
     */
    interface NBViewHolderCallback {
        void onClear();

        void onSelected();
    }

    /**
     * One bank row with its logo, name and radio button, themed once when the holder is created.
     */
    private static class NBViewHolder extends RecyclerView.ViewHolder implements NBViewHolderCallback {
        private final RelativeLayout relativeLayout;
        private final CFNetworkImageView bankImageView;
        private final TextView bankNameText;
        private final AppCompatRadioButton rbBank;
        private final CFTheme cfTheme;

        public NBViewHolder(@NonNull View itemView, CFTheme cfTheme) {
            super(itemView);
            relativeLayout = itemView.findViewById(R.id.nb_app);
            bankImageView = itemView.findViewById(R.id.app_img);
            bankNameText = itemView.findViewById(R.id.app_name);
            rbBank = itemView.findViewById(R.id.rb_nb);
            this.cfTheme = cfTheme;
            setVHTheme();
        }

        /**
         * The radio tint is the navigation bar background colour when checked and gray when
         * unchecked. The bank name uses the primary text colour.
         */
        private void setVHTheme() {
            final int colorEnabled = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
            final int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());

            final int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_checked}
            };
            final int[] colors = new int[]{colorEnabled, Color.GRAY};

            final ColorStateList colorStateList = new ColorStateList(states, colors);
            bankNameText.setTextColor(primaryTextColor);
            rbBank.setSupportButtonTintList(colorStateList);
        }

        public NBViewHolderCallback getCallback() {
            return this;
        }

        /**
         * Shows the display name and loads the logo URL, passing the bank placeholder drawable.
         */
        public void onBind(PaymentOption paymentOption, String imageUrl) {
            bankNameText.setText(paymentOption.getDisplay());
            bankImageView.loadUrl(imageUrl, R.drawable.cf_ic_bank_placeholder);
        }

        @Override
        public void onClear() {
            rbBank.setChecked(false);
        }

        @Override
        public void onSelected() {
            rbBank.setChecked(true);
        }
    }

    /**
     * Keeps its own copy of the options, the nick of the chosen bank, and every bound holder, so
     * tapping one row can uncheck the others.
     */
    private static class NBAdapter extends RecyclerView.Adapter<NBViewHolder> {

        private final List<PaymentOption> paymentOptions = new ArrayList<>();
        /**
         * Holds each holder bound so far. Being a set, a rebound recycled holder is stored only
         * once.
         */
        private final HashSet<NBViewHolderCallback> nbViewHolderCallbacks = new HashSet<>();
        private final NBAppSelectListener nbAppSelectListener;
        /**
         * The nick of the chosen option, or null when none is chosen. Keying the choice by nick
         * rather than position lets the check mark follow the bank when filtering moves it. The
         * dialog's search watcher resets it to null.
         */
        private String selectedNick;
        private final CFTheme cfTheme;

        public NBAdapter(CFTheme cfTheme, NBAppSelectListener nbAppSelectListener) {
            this.cfTheme = cfTheme;
            this.nbAppSelectListener = nbAppSelectListener;
        }

        /**
         * Compares by reference, so only the tapped holder keeps its check and all other bound
         * holders are cleared.
         */
        private void updateOtherButtons(NBViewHolderCallback selectedCallback) {
            for (NBViewHolderCallback nbViewHolderCallback : nbViewHolderCallbacks) {
                if (nbViewHolderCallback != selectedCallback) {
                    nbViewHolderCallback.onClear();
                }
            }
        }

        public interface NBAppSelectListener {
            void onSelect(final int bankCode, String imageUrl, String bankName);
        }

        @Override
        public int getItemCount() {
            return paymentOptions.size();
        }

        @Override
        public void onBindViewHolder(@NonNull NBViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            /** Get the payment option object for the corresponding nick */
            String imageUrl = BankImageUrl.getUrlFromKey(paymentOptions.get(position).getNick());
            holder.onBind(paymentOptions.get(position), imageUrl);

            /** Validate if the nb apps matches the selected nicks - even after search is changed */
            if (selectedNick != null && selectedNick.equals(paymentOptions.get(position).getNick())) {
                holder.onSelected();
            } else {
                holder.onClear();
            }

            /** Handle clicks */
            holder.relativeLayout.setOnClickListener((v) -> {
                // The order is: store the nick, check this row, clear the others, then notify the
                // dialog. The dialog puts the bank on the pay button and enables it.
                selectedNick = paymentOptions.get(position).getNick();
                holder.onSelected();
                updateOtherButtons(holder.getCallback());
                nbAppSelectListener.onSelect(paymentOptions.get(position).getCode(),
                        imageUrl,
                        paymentOptions.get(position).getDisplay());
            });

            nbViewHolderCallbacks.add(holder);
        }

        @NonNull
        @Override
        public NBViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.cf_dialog_item_nb_app, null);
            return new NBViewHolder(view, cfTheme);
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull NBViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        /**
         * The incoming list is copied into the adapter's own list. notifyDataSetChanged then
         * rebinds the rows, which reapplies the checked state from selectedNick.
         */
        public void setNBApps(List<PaymentOption> paymentOptions) {
            this.paymentOptions.clear();
            this.paymentOptions.addAll(paymentOptions);
            notifyDataSetChanged();
        }
    }
}
