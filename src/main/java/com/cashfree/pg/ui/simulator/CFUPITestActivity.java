/*
 * Drives test-mode UPI payments through a simulated UPI app instead of a real one. onCreate sets
 * the UPI order type and the CREATE state, and every onResume dispatches on uiState to create,
 * cancel or verify the order. The create-order reply stores payLink and then either opens the
 * simulator at once or, for the "upi" mode, targets a given UPI client package or lets the user
 * pick from a bottom sheet. The simulator is always started with request code 101. Its cancelled
 * return switches to CANCEL for the next onResume, and any other return is forwarded to this
 * activity's caller as it came.
 */
package com.cashfree.pg.ui.simulator;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ListAdapter;

import com.cashfree.pg.R;
import com.cashfree.pg.analytics.AnalyticsUtil;
import com.cashfree.pg.data.remote.api.CreateOrderApi;
import com.cashfree.pg.ui.CFNonWebBaseActivity;
import com.cashfree.pg.ui.upi.BottomSheetListView;
import com.cashfree.pg.utils.CLog;
import com.cashfree.pg.utils.CommonUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Upi test Mode
public class CFUPITestActivity extends CFNonWebBaseActivity {
    /**
     * Kept only while a choice is pending; onStart re-shows it while non-null, and the item click
     * nulls it.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * True while the code itself dismisses the sheet, so the dismiss and cancel listeners do not
     * treat it as the user backing out.
     */
    private boolean isSelfDismiss = false;

    private List<Pair<String, Drawable>> getUpiApps() {
        List<Pair<String, Drawable>> pairList = new ArrayList<>();
        orderDetails.put("payLink", "upi://pay");

        List<ResolveInfo> upiPackages = CommonUtil.createUpiAppsList(this, orderDetails);
        // The simulator entry always sits at position 0, ahead of the installed UPI apps, and list
        // positions map one-to-one to the sheet rows.
        pairList.add(new Pair<>("Test Upi App", getResources().getDrawable(R.mipmap.ic_cflogo_foreground)));
        PackageManager packageManager = getPackageManager();
        for (ResolveInfo upiPackage : upiPackages) {
            pairList.add(new Pair<>(packageManager.getApplicationLabel(
                    upiPackage.activityInfo.applicationInfo).toString(),
                    upiPackage.loadIcon(packageManager)));
        }

        return pairList;
    }

    private void goToTestUpiActivity() {
        startActivityForResult(new Intent(this, CFUPITestAppActivity.class), 101);
    }

    private void handleTargetedUpi(String targetPackageName) {
        String testUPIAction = "upi://pay";
        Intent upiTrigger = new Intent();
        upiTrigger.setAction(Intent.ACTION_VIEW);
        upiTrigger.setData(Uri.parse(testUPIAction));
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> allUpiApps = packageManager.queryIntentActivities(upiTrigger, 0);
        boolean targetAvailable = false;
        ResolveInfo targetInfo = null;
        for (ResolveInfo upiApp : allUpiApps) {
            CLog.d(TAG, upiApp.activityInfo.packageName);
            if (upiApp.activityInfo.packageName.equals(targetPackageName)) {
                targetAvailable = true;
                targetInfo = upiApp;
                break;
            }
        }

        if (targetAvailable) {
            upiTrigger.setClassName(targetInfo.activityInfo.packageName, targetInfo.activityInfo.name);
            orderDetails.put("selectedApp", targetInfo.activityInfo.packageName);
            preferencesRepository.storePref("selectedApp",targetInfo.activityInfo.packageName);
            PackageManager pm = getPackageManager();
            orderDetails.put("testUPIPaymentMode", pm.getApplicationLabel(targetInfo.activityInfo.applicationInfo).toString());
            // Marking the payment in progress keeps the CREATE branch of handleUIState from
            // creating another order on a later onResume.
            isPaymentInProgress = true;
            goToTestUpiActivity();
        } else {
            failureResponse("Upi client not found", false);
        }
    }

    private void handleUIState() {
        // Runs on every onResume; onActivityResult runs before onResume, so the state it sets
        // there is acted on here.
        switch (uiState) {
            case CREATE:
                if (!isPaymentInProgress)
                    createOrder(orderType);
                break;
            case CANCEL:
                cancelOrder();
                break;
            case VERIFY:
                verifyPayment();
                break;
        }
    }

    private void setUpBottomSheet() {
        List<Pair<String, Drawable>> upiList = getUpiApps();
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.cf_simulator_bottomsheet_layout);
        BottomSheetListView bottomSheetListView = bottomSheetDialog.findViewById(R.id.listViewBtmSheet);
        ListAdapter listAdapter = new UpiAppListTestAdapter(upiList);
        bottomSheetListView.setAdapter(listAdapter);
        bottomSheetDialog.setOnDismissListener(dialog -> {
            //user doesn't want to select a payment mode by touching outside the dialog anywhere on screen.
            if (!isSelfDismiss)
                cancelResponse();
        });
        bottomSheetDialog.setOnCancelListener(dialog -> {
            //dialog key stroke.
            if (!isSelfDismiss)
                cancelResponse();
        });

        bottomSheetListView.setOnItemClickListener((parent, view, position, id) -> {
            // The chosen label is what the simulator screen shows as the payment app.
            orderDetails.put("testUPIPaymentMode",upiList.get(position).first);
            goToTestUpiActivity();
            // Set before dismiss so the dismiss listener, which fires from dismiss, does not
            // cancel the order.
            isSelfDismiss = true;
            bottomSheetDialog.dismiss();
            // A choice was made: onStart shows the sheet no more.
            bottomSheetDialog = null;
        });
        bottomSheetDialog.show();
    }

    private void setUpUI() {
        // Only the "upi" mode with no upiClientPackage shows the picker; a non-empty package skips
        // it, and any other mode opens the simulator directly.
        if (orderDetails.containsKey("testUPIPaymentMode") && orderDetails.get("testUPIPaymentMode").equals("upi")) {
            String upiPackage = orderDetails.get("upiClientPackage");
            if (upiPackage != null && !upiPackage.isEmpty()) {
                handleTargetedUpi(upiPackage);
            } else {
                setUpBottomSheet();
            }
        } else
            goToTestUpiActivity();
    }

    @Override
    public void handleOrderCreationResponse(JSONObject orderResponse) throws JSONException {
        //redirect to test upi screen
        orderDetails.put("payLink", orderResponse.getString("payLink"));
        CLog.d(TAG,"paylink = " +  orderDetails.get("payLink"));
        setUpUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent upiData) {
        super.onActivityResult(requestCode, resultCode, upiData);

        if (requestCode == 101 ) {
            // A cancelled simulator return only sets CANCEL; the onResume that follows calls
            // cancelOrder.
            if (resultCode == RESULT_CANCELED) {
                uiState = UIState.CANCEL;
            } else {
                uiState = UIState.VERIFY;
                // The simulator's result code and data are passed to this activity's caller
                // unchanged.
                setResult(resultCode, upiData);
                finish();
                AnalyticsUtil.stopCapturing();
            }
        }
    }

    @Override
    public void onBackPressed() {
        cancelResponse();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfupipayment);
        orderType = CreateOrderApi.OrderType.UPI;
        if (uiState == null) {
            uiState = UIState.CREATE;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        handleUIState();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bottomSheetDialog != null) {
            // Reset so that a dismissal by the user after the sheet reappears cancels again.
            isSelfDismiss = false;
            bottomSheetDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            // The sheet is hidden while stopped without cancelling the order; onStart shows it
            // again because the field stays set.
            isSelfDismiss = true;
            bottomSheetDialog.dismiss();
        }
    }
}
