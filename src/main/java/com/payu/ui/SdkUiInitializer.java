package com.payu.ui;

import com.payu.base.models.BaseApiLayer;

/** What the checkout screens share: the API layer the merchant built. */
public class SdkUiInitializer {
    public static BaseApiLayer apiLayer;

    public static BaseApiLayer getApiLayer() {
        return apiLayer;
    }
}
