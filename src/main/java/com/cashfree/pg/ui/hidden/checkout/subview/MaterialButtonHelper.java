/*
 * Builds the pay button's look from the theme, and the amount text that ToolbarView reuses for its
 * header, so both show the same string.
 */
package com.cashfree.pg.ui.hidden.checkout.subview;

import android.content.res.ColorStateList;
import android.graphics.Color;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.google.android.material.button.MaterialButton;

import java.util.Locale;

/**
 * Styles a pay button in the theme's colours, grey while disabled, and labels it with the order's
 * amount.
 */
public final class MaterialButtonHelper {

    private MaterialButtonHelper() {
    }

    public static void setButtonConfig(MaterialButton button, OrderDetails orderDetails, CFTheme cfTheme) {
        // ColorStateList takes the first row whose states match: an enabled button gets the theme
        // colours, and a disabled one gets an LTGRAY background with DKGRAY text.
        int[][] states = {{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}};
        button.setBackgroundTintList(new ColorStateList(states,
                new int[]{Color.parseColor(cfTheme.getButtonBackgroundColor()), Color.LTGRAY}));
        button.setTextColor(new ColorStateList(states,
                new int[]{Color.parseColor(cfTheme.getButtonTextColor()), Color.DKGRAY}));
        button.setText("Pay " + amount(orderDetails));
    }

    /**
     * "₹ 149.00" for rupees, "149.00 USD" for any other currency.
     */
    static String amount(OrderDetails orderDetails) {
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale; 99.999
        // formats to "100.00", and 1234.5 with "USD" gives "1234.50 USD", with no digit grouping.
        String value = String.format(Locale.ENGLISH, "%.2f", orderDetails.getOrderAmount());
        return "INR".equals(orderDetails.getOrderCurrency()) ? "\u20B9 " + value : value + " " + orderDetails.getOrderCurrency();
    }
}
