/*
 * Sits between the library and a UPI app. It launches the supplied intent for a result and, when
 * any result comes back, publishes a verify callback for the stored order id and closes.
 */
package com.cashfree.pg.core.api.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.utils.CFCallbackUtil;

/**
 * Opens the UPI app the payer chose with the payment's upi:// link (extra "upi_intent"). When the
 * app returns, whatever it answers, the order is to be verified.
 */
public class CFCoreUPIPaymentActivity extends Activity {

    private static final int UPI_REQUEST_CODE = 1031;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the UPI app is already open.
        if (savedInstanceState == null) {
            Intent upiIntent = getIntent().getParcelableExtra("upi_intent");
            // The request code is only matched again in onActivityResult, to pick out this
            // launch's result.
            startActivityForResult(upiIntent, UPI_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UPI_REQUEST_CODE) {
            // resultCode and data are not read, so success, failure and backing out all lead to
            // verification; the order id comes from CFPersistence, which must already be
            // initialized.
            CFCallbackUtil.sendOnVerify(CFPersistence.getInstance().getOrderId());
            finish();
        }
    }
}
