/*
 * Seven colour strings held immutably and made only through CFThemeBuilder. The builder starts
 * from fixed defaults, so any colour left unset keeps its default. build runs every colour,
 * defaults included, through Color.parseColor and turns the first failure into
 * THEME_COLOR_INVALID, so a built theme holds only strings that parseColor accepted. The getters
 * return the strings, not parsed colours.
 */
package com.cashfree.pg.core.api;

import android.graphics.Color;

import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * The checkout screens' colours, each a colour string that Color.parseColor reads. Colours that
 * are not set keep their defaults.
 */
public final class CFTheme {
    private final String primaryTextColor;
    private final String secondaryTextColor;
    private final String backgroundColor;
    private final String navigationBarBackgroundColor;
    private final String navigationBarTextColor;
    private final String buttonBackgroundColor;
    private final String buttonTextColor;

    /**
     * Copies the builder's values at build time, so later setter calls on the builder do not
     * change this theme.
     */
    private CFTheme(CFThemeBuilder builder) {
        primaryTextColor = builder.primaryTextColor;
        secondaryTextColor = builder.secondaryTextColor;
        backgroundColor = builder.backgroundColor;
        navigationBarBackgroundColor = builder.navigationBarBackgroundColor;
        navigationBarTextColor = builder.navigationBarTextColor;
        buttonBackgroundColor = builder.buttonBackgroundColor;
        buttonTextColor = builder.buttonTextColor;
    }

    public String getPrimaryTextColor() {
        return primaryTextColor;
    }

    public String getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getNavigationBarBackgroundColor() {
        return navigationBarBackgroundColor;
    }

    public String getNavigationBarTextColor() {
        return navigationBarTextColor;
    }

    public String getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public static final class CFThemeBuilder {
        /**
         * Each default is in "#RRGGBB" form, which parseColor accepts, so a builder with nothing
         * set always builds.
         */
        private String primaryTextColor = "#11385B";
        private String secondaryTextColor = "#808080";
        private String backgroundColor = "#FFFFFF";
        private String navigationBarBackgroundColor = "#6A3FD3";
        private String navigationBarTextColor = "#FFFFFF";
        private String buttonBackgroundColor = "#6A3FD3";
        private String buttonTextColor = "#FFFFFF";

        /**
         * Setters do no checking; a bad value, null included, is only caught in build.
         */
        public CFThemeBuilder setPrimaryTextColor(String color) {
            primaryTextColor = color;
            return this;
        }

        public CFThemeBuilder setSecondaryTextColor(String color) {
            secondaryTextColor = color;
            return this;
        }

        public CFThemeBuilder setBackgroundColor(String color) {
            backgroundColor = color;
            return this;
        }

        public CFThemeBuilder setNavigationBarBackgroundColor(String color) {
            navigationBarBackgroundColor = color;
            return this;
        }

        public CFThemeBuilder setNavigationBarTextColor(String color) {
            navigationBarTextColor = color;
            return this;
        }

        public CFThemeBuilder setButtonBackgroundColor(String color) {
            buttonBackgroundColor = color;
            return this;
        }

        public CFThemeBuilder setButtonTextColor(String color) {
            buttonTextColor = color;
            return this;
        }

        public CFTheme build() throws CFInvalidArgumentException {
            // Checked in field order from primary text to button text; the thrown error does not
            // say which colour failed.
            for (String color : new String[]{primaryTextColor, secondaryTextColor, backgroundColor,
                    navigationBarBackgroundColor, navigationBarTextColor, buttonBackgroundColor, buttonTextColor}) {
                try {
                    // "#6A3FD3" parses, but "#12345" fails, because after '#' parseColor takes
                    // only 6 or 8 hex digits.
                    Color.parseColor(color);
                } catch (RuntimeException e) {
                    // Catching RuntimeException covers both parseColor's IllegalArgumentException
                    // for unknown text and the NullPointerException from a null colour; the
                    // original exception is not kept.
                    throw CFError.THEME_COLOR_INVALID.getException();
                }
            }
            return new CFTheme(this);
        }
    }
}
