/*
 * The host passes in the page URL, the field label, the preferences, the listener and the field's
 * current value through setters. The saved id is looked up under a key made from the URL's host
 * and the label. Tapping the saved-id text hands the stored value back to the listener to fill in
 * the page. saveDeleteCustId writes or blanks the entry and then tells the listener to continue.
 */
package com.cashfree.pg.ui.web_checkout;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cashfree.pg.R;
import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;
import com.cashfree.pg.data.model.PaymentEventLog;

/**
 * The bar under a net banking login page: fills in the customer id saved for this bank page, and
 * on login saves the typed one, or forgets it when the payer unticks "remember".
 */
public class CustomerIDFragment extends Fragment {

    public interface CustomerIDScrListener {
        void navFromCustIDScr(String name);

        void setCustomerID(String value, String name);
    }

    private String url;
    private String label;
    /**
     * Starts as "", so logging in before the page reports a value stores "" even with remember
     * ticked.
     */
    private String customerID = "";
    private SDKPreferencesRepository sdkPreferencesRepository;
    private PaymentEventLog paymentEventLog;
    private CustomerIDScrListener customerIDScrListener;
    private CheckBox remember;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLabel(String label) {
        this.label = label;
        // showSaved cannot run before the view exists, and onCreateView calls it later, so the
        // label may be set either before or after creation.
        if (getView() != null) {
            showSaved(getView());
        }
    }

    public void setSdkPreferencesRepository(SDKPreferencesRepository sdkPreferencesRepository) {
        this.sdkPreferencesRepository = sdkPreferencesRepository;
    }

    public void setPaymentEventLog(PaymentEventLog paymentEventLog) {
        this.paymentEventLog = paymentEventLog;
    }

    public void setCustomerIDScrListener(CustomerIDScrListener customerIDScrListener) {
        this.customerIDScrListener = customerIDScrListener;
    }

    /**
     * The value the page's customer-id field holds now.
     */
    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }

    /**
     * Saved ids are kept per bank host and field label.
     */
    private String key() {
        String host = url == null ? null : Uri.parse(url).getHost();
        // For example, a URL with host H and label L gives CUSTOMER_ID + "H:L", so the same label
        // on another bank host is a separate entry.
        return SDKPreferencesRepository.CUSTOMER_ID + host + ":" + label;
    }

    private String saved() {
        return sdkPreferencesRepository.getPref(key(), "");
    }

    /**
     * Called when the payer logs in on the page; the page then goes on with the login.
     */
    public void saveDeleteCustId() {
        // Storing "" is how an id is forgotten, because saved() treats "" as nothing saved.
        // onCreateView must have run first, since remember is null before it.
        sdkPreferencesRepository.storePref(key(), remember.isChecked() ? customerID : "");
        customerIDScrListener.navFromCustIDScr(label);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cf_customer_id_fragment, container, false);
        remember = view.findViewById(R.id.remember_cust_id);
        showSaved(view);
        return view;
    }

    private void showSaved(View view) {
        TextView savedText = view.findViewById(R.id.saved_cust_id);
        String saved = saved();
        // The remember box is ticked again on every refresh, so unticking lasts only until the
        // label changes or the view is created again.
        remember.setChecked(true);
        savedText.setVisibility(saved.isEmpty() ? View.GONE : View.VISIBLE);
        savedText.setText(getString(R.string.cf_use_saved_cust_id, label, saved));
        savedText.setOnClickListener(v -> customerIDScrListener.setCustomerID(saved, label));
    }
}
