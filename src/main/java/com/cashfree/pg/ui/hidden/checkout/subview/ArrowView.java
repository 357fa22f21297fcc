/*
 * Tints a section header's chevron in the navigation bar colour and turns it by rotation; the
 * constructor starts it closed.
 */
package com.cashfree.pg.ui.hidden.checkout.subview;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.ImageView;

import com.cashfree.pg.core.api.CFTheme;

/**
 * A section header's chevron: down while the section is closed, up while it is open.
 */
public class ArrowView {
    private final ImageView arrow;

    public ArrowView(ImageView arrow, CFTheme cfTheme) {
        this.arrow = arrow;
        // Color.parseColor throws IllegalArgumentException if the theme's colour string is not a
        // colour it recognises.
        arrow.setImageTintList(ColorStateList.valueOf(Color.parseColor(cfTheme.getNavigationBarBackgroundColor())));
        close();
    }

    public void open() {
        arrow.setRotation(180);
    }

    public void close() {
        arrow.setRotation(0);
    }
}
