/*
 * Shows a bottom sheet with one tappable row per UPI app passed in, in list order, each showing
 * the app's decoded icon and display name. Tapping a row turns that app into UPI intent payment
 * data, hands it to the listener and then closes the sheet. The apps and the listener are kept
 * from the constructor and only read once onCreate builds the rows.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

/**
 * Every installed UPI app, for the payer to pay with the one they tap.
 */
public class UPIAppsBottomSheetDialog extends BottomSheetDialog {

    public interface UPIAppSelectListener {
        void onSelect(PaymentInitiationData paymentInitiationData);
    }

    private final ArrayList<CFUPIApp> upiApps;
    private final UPIAppSelectListener listener;

    public UPIAppsBottomSheetDialog(Context context, ArrayList<CFUPIApp> upiApps, OrderDetails orderDetails,
                                    CFTheme cfTheme, UPIAppSelectListener listener) {
        super(context, R.style.CFBottomSheetDialog);
        this.upiApps = upiApps;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_dialog_upi);
        LinearLayout list = findViewById(R.id.ll_upi_apps);
        for (CFUPIApp app : upiApps) {
            // Inflating with the list as parent but attachToRoot false gives the row the list's
            // layout params, and addView below attaches it.
            View row = LayoutInflater.from(getContext()).inflate(R.layout.cf_item_upi_option, list, false);
            // The icon is base64 text without line breaks; Base64.decode throws
            // IllegalArgumentException on malformed text, and BitmapFactory returns null for bytes
            // it cannot decode, which leaves the icon blank.
            byte[] icon = Base64.decode(app.getBase64Icon(), Base64.NO_WRAP);
            ((ImageView) row.findViewById(R.id.iv_cf_upi_app)).setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
            ((TextView) row.findViewById(R.id.tv_name)).setText(app.getDisplayName());
            row.findViewById(R.id.cv_app).setOnClickListener(v -> {
                PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.UPI_INTENT);
                paymentInitiationData.setId(app.getAppId());
                // The icon goes on as the same base64 text, so the receiver can draw the chosen
                // app again without anything decoded here.
                paymentInitiationData.setImageRawData(app.getBase64Icon());
                paymentInitiationData.setName(app.getDisplayName());
                // The listener runs before dismiss, so it is called while the sheet still shows.
                listener.onSelect(paymentInitiationData);
                dismiss();
            });
            list.addView(row);
        }
    }
}
