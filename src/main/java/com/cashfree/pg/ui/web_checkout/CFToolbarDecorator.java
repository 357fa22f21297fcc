/*
 * Themes the checkout toolbar and fills in its order-id and amount labels. The constructor looks
 * up both text views inside the given toolbar, so they must exist in its layout. applyTheme
 * colours the toolbar, texts and icons from colour strings, and setOrderValues writes the values
 * taken from the order map.
 */
package com.cashfree.pg.ui.web_checkout;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.cashfree.pg.R;

import java.util.HashMap;

public class CFToolbarDecorator {

    public TextView amountTV;
    public TextView orderIdTV;

    public Toolbar toolbar;

    public CFToolbarDecorator(Toolbar toolbar) {
        this.toolbar = toolbar;

        this.amountTV = toolbar.findViewById(R.id.amountTV);
        this.orderIdTV = toolbar.findViewById(R.id.orderIdTV);
    }

    public void applyTheme(String bgColor, String textColor, boolean hideOrderId) {
        // An empty string leaves the layout colour unchanged. Any other string goes to
        // Color.parseColor, which accepts forms such as #RRGGBB and throws
        // IllegalArgumentException for text it cannot parse.
        if (!bgColor.isEmpty()) {
            toolbar.setBackgroundColor(Color.parseColor(bgColor));
        }

        if (!textColor.isEmpty()) {
            int color = Color.parseColor(textColor);
            amountTV.setTextColor(color);
            orderIdTV.setTextColor(color);
            // The text colour also tints the navigation arrow and the cancel icon.
            setHomeButtonColor(toolbar, color);
        }
        orderIdTV.setVisibility(hideOrderId ? View.GONE : View.VISIBLE);
    }

    public final void setHomeButtonColor(Toolbar toolbar, int color) {

        //back arrow
        Drawable backArrow = toolbar.getNavigationIcon();
        if (backArrow != null) {
            // mutate gives the wrapped drawable its own state, so the tint does not spread to
            // other users of the same drawable.
            Drawable tintedIcon = DrawableCompat.wrap(backArrow);
            DrawableCompat.setTint(tintedIcon.mutate(), color);
            toolbar.setNavigationIcon(tintedIcon);
        }

        //close arrow
        Drawable cancelArrow = toolbar.getContext().getResources().getDrawable(R.drawable.ic_close);
        if (cancelArrow != null) {
            Drawable tintedIcon = DrawableCompat.wrap(cancelArrow);
            DrawableCompat.setTint(tintedIcon.mutate(), color);
            ((ImageView) toolbar.findViewById(R.id.cancel_button)).setImageDrawable(tintedIcon);
        }
    }


    public void setOrderValues(HashMap<String, String> orderDetails) {
        // The order id is written only when its key is present and non-empty; otherwise the layout
        // text stays.
        if (orderDetails.containsKey("orderId") && !orderDetails.get("orderId").isEmpty()) {
            orderIdTV.setText(String.format("Order  #%s", orderDetails.get("orderId")));
        }
        // The amount is set only when both the amount and the currency are non-empty. INR, in any
        // case, is shown with a rupee sign in front, so 500 INR becomes "₹ 500", while 500 USD
        // stays "500 USD".
        if (orderDetails.containsKey("orderAmount") && !orderDetails.get("orderAmount").isEmpty()
                && orderDetails.containsKey("orderCurrency")  && !orderDetails.get("orderCurrency").isEmpty()) {
            if (orderDetails.get("orderCurrency").equalsIgnoreCase("INR")) {
                amountTV.setText(String.format("\u20B9 %s", orderDetails.get("orderAmount")));
            } else {
                amountTV.setText(String.format("%s %s", orderDetails.get("orderAmount"), orderDetails.get("orderCurrency")));
            }
        }
    }
}
