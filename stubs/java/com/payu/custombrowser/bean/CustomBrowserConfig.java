/* Stand-in for the outside payment-page browser (com.payu.custombrowser): only the members this project calls. */
package com.payu.custombrowser.bean;

import android.view.View;

/** How the payment page is opened: what it posts where, and how it behaves. */
public class CustomBrowserConfig {
    public final String key, txnId;
    public String merchantCheckoutActivityPath, postURL, payuPostData, htmlData, packageNameForSpecificApp;
    public boolean viewPortWideEnable, autoApprove, isAutoSelectOTP, disableBackButtonDialog, merchantSMSPermission;
    public int enableSurePay, merchantResponseTimeout, disableIntentSeamlessFailure;
    public View toolBarView;

    public CustomBrowserConfig(String key, String txnId) {
        this.key = key;
        this.txnId = txnId;
    }
}
