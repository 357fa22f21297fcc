/*
 * Holds an ordered, duplicate-free set of payment modes, built once through its builder.
 */
package com.cashfree.pg.ui.api;

import java.util.LinkedHashSet;

/**
 * The payment modes the checkout offers, in the order they are shown.
 */
public final class CFPaymentComponent {

    public enum CFPaymentModes {
        CARD, UPI, NB, WALLET, PAY_LATER
    }

    private final LinkedHashSet<CFPaymentModes> enabledPaymentModes;

    private CFPaymentComponent(LinkedHashSet<CFPaymentModes> enabledPaymentModes) {
        this.enabledPaymentModes = enabledPaymentModes;
    }

    public LinkedHashSet<CFPaymentModes> getEnabledPaymentModes() {
        return enabledPaymentModes;
    }

    public static final class CFPaymentComponentBuilder {
        private final LinkedHashSet<CFPaymentModes> modes = new LinkedHashSet<>();

        public CFPaymentComponentBuilder add(CFPaymentModes mode) {
            // Adding a mode twice keeps its first position, so adding UPI, CARD, UPI gives [UPI,
            // CARD].
            modes.add(mode);
            return this;
        }

        public CFPaymentComponent build() {
            // Copies the set, so later adds to the builder do not change a component already
            // built.
            return new CFPaymentComponent(new LinkedHashSet<>(modes));
        }
    }
}
