/*
 * Process-wide static slots shared by the checkout code; each holds its value until overwritten,
 * and the last write wins.
 */
package com.payu.ui;

import com.payu.base.listeners.HashGenerationListener;
import com.payu.base.models.BaseApiLayer;
import com.payu.ui.model.listeners.PayUCheckoutProListener;

/**
 * What the checkout screens share: the API layer the merchant built, the merchant's listener, and
 * the request waiting for the merchant's hash.
 */
public class SdkUiInitializer {
    public static BaseApiLayer apiLayer;
    public static PayUCheckoutProListener checkoutProListener;
    public static HashGenerationListener baseHashGenerationListener;
}
