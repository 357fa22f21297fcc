/*
 * Looks up the header views under a root view, paints them in the theme's navigation bar colours,
 * and later fills in the merchant name and the amount. open and close expand or collapse the app
 * bar. The amount comes from MaterialButtonHelper.amount, so it matches the pay button's label.
 */
package com.cashfree.pg.ui.hidden.checkout.subview;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.network.response.models.config.MerchantInfo;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * The checkout's header: the merchant's name and the amount, expanded while no section is open.
 */
public class ToolbarView {
    private final AppBarLayout appBarLayout;
    private final MaterialToolbar toolbar;
    private final TextView merchantName;
    private final TextView orderAmount;

    /**
     * root must contain cf_app_bar, cf_toolbar, tv_merchant_name and tv_order_amount; if one is
     * missing its field stays null and the colour calls below throw.
     */
    public ToolbarView(View root, CFTheme cfTheme) {
        appBarLayout = root.findViewById(R.id.cf_app_bar);
        toolbar = root.findViewById(R.id.cf_toolbar);
        merchantName = root.findViewById(R.id.tv_merchant_name);
        orderAmount = root.findViewById(R.id.tv_order_amount);
        int background = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int text = Color.parseColor(cfTheme.getNavigationBarTextColor());
        appBarLayout.setBackgroundColor(background);
        toolbar.setBackgroundColor(background);
        merchantName.setTextColor(text);
        orderAmount.setTextColor(text);
    }

    public void open() {
        appBarLayout.setExpanded(true);
    }

    public void close() {
        appBarLayout.setExpanded(false);
    }

    public MaterialToolbar getMaterialToolbar() {
        return toolbar;
    }

    public void setMerchantInfo(MerchantInfo merchantInfo, OrderDetails orderDetails, Action onLoaded) {
        merchantName.setText(merchantInfo.getMerchantName());
        orderAmount.setText(MaterialButtonHelper.amount(orderDetails));
        // onLoaded runs synchronously, after both texts are set.
        onLoaded.onAction();
    }
}
