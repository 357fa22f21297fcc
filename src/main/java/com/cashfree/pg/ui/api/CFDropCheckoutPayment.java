/*
 * Immutable description of a checkout-screen payment, made only through its builder. The builder
 * checks that a session is set and fills in the modes and the theme. Every built object therefore
 * has all three fields non-null, which getDescription relies on.
 */
package com.cashfree.pg.ui.api;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A payment through the checkout screen: the order's session, the modes to offer and the screen's
 * theme.
 */
public final class CFDropCheckoutPayment extends CFPayment {
    private final CFSession cfSession;
    private final CFPaymentComponent cfuiPaymentModes;
    private final CFTheme theme;

    private CFDropCheckoutPayment(CFSession cfSession, CFPaymentComponent cfuiPaymentModes, CFTheme theme) {
        this.cfSession = cfSession;
        this.cfuiPaymentModes = cfuiPaymentModes;
        this.theme = theme;
    }

    public CFSession getCfSession() {
        return cfSession;
    }

    public CFPaymentComponent getCfuiPaymentModes() {
        return cfuiPaymentModes;
    }

    public CFTheme getCFNativeCheckoutUIConfiguration() {
        return theme;
    }

    @Override
    public String getDescription() {
        // Lists the modes in the order they were added, for example "Modes: [CARD, UPI]".
        return "CHECKOUT Payment Details\n" + cfSession.getDescription() + "\nModes: " + cfuiPaymentModes.getEnabledPaymentModes();
    }

    /**
     * Setters may be called in any order, and called again to replace a value; only build checks
     * the values.
     */
    public static final class CFDropCheckoutPaymentBuilder {
        /**
         * Each field stays null until its setter is called. build stores the filled-in modes back
         * into this builder, so a second build reuses that same component.
         */
        private CFSession cfSession;
        private CFPaymentComponent cfuiPaymentModes;
        private CFTheme theme;

        public CFDropCheckoutPaymentBuilder setSession(CFSession cfSession) {
            this.cfSession = cfSession;
            return this;
        }

        public CFDropCheckoutPaymentBuilder setCFUIPaymentModes(CFPaymentComponent cfuiPaymentModes) {
            this.cfuiPaymentModes = cfuiPaymentModes;
            return this;
        }

        public CFDropCheckoutPaymentBuilder setCFNativeCheckoutUITheme(CFTheme theme) {
            this.theme = theme;
            return this;
        }

        /**
         * Modes and theme that are not set are every mode and the default theme.
         */
        public CFDropCheckoutPayment build() throws CFInvalidArgumentException {
            // A missing session is the only failure, and it throws before anything else is filled
            // in.
            if (cfSession == null) throw CFError.SESSION_OBJECT_MISSING.getException();
            if (cfuiPaymentModes == null) {
                CFPaymentComponent.CFPaymentComponentBuilder allModes = new CFPaymentComponent.CFPaymentComponentBuilder();
                // Adds every CFPaymentModes value in declaration order, so the default offers
                // CARD, UPI, NB, WALLET and PAY_LATER in that order.
                for (CFPaymentComponent.CFPaymentModes mode : CFPaymentComponent.CFPaymentModes.values()) allModes.add(mode);
                cfuiPaymentModes = allModes.build();
            }
            // A fresh default theme is built for each payment that set none.
            return new CFDropCheckoutPayment(cfSession, cfuiPaymentModes, theme != null ? theme : new CFTheme.CFThemeBuilder().build());
        }
    }
}
