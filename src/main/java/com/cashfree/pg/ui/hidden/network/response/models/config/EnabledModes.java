/*
 * Turns the server's enabledModes code array into a set of checkout payment modes, once, at
 * construction; getPaymentModes exposes that set.
 */
package com.cashfree.pg.ui.hidden.network.response.models.config;

import com.cashfree.pg.ui.api.CFPaymentComponent;
import com.cashfree.pg.ui.hidden.utils.OrderDetailsPaymentModes;

import org.json.JSONArray;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;

/**
 * The modes the server enables for the order, read from its codes (cc, dc, ccc, ppc, nb, upi,
 * paypal, paylater); codes it does not know are passed over.
 */
public class EnabledModes {
    private final HashSet<CFPaymentComponent.CFPaymentModes> paymentModes = new HashSet<>();

    /**
     * A null array gives an empty set. A code that is not an OrderDetailsPaymentModes name throws
     * IllegalArgumentException and is skipped. For example ["cc","dc","upi","xyz"] gives {CARD,
     * UPI}: both card codes map to CARD, which the set keeps once, and "xyz" is dropped.
     */
    EnabledModes(JSONArray codes) {
        for (int i = 0; codes != null && i < codes.length(); i++) {
            try {
                paymentModes.add(toUIMode(OrderDetailsPaymentModes.valueOf(codes.optString(i))));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private static CFPaymentComponent.CFPaymentModes toUIMode(OrderDetailsPaymentModes mode) {
        switch (mode) {
            case nb:
                return CFPaymentComponent.CFPaymentModes.NB;
            case upi:
                return CFPaymentComponent.CFPaymentModes.UPI;
            case paypal:
                return CFPaymentComponent.CFPaymentModes.WALLET;
            case paylater:
                return CFPaymentComponent.CFPaymentModes.PAY_LATER;
            // Every code not named above, such as the card codes, maps to CARD.
            default:
                return CFPaymentComponent.CFPaymentModes.CARD;
        }
    }

    public HashSet<CFPaymentComponent.CFPaymentModes> getPaymentModes() {
        return paymentModes;
    }

    /**
     * The enabled modes that the checkout has a section for.
     */
    public Collection<CFPaymentComponent.CFPaymentModes> enabledModesToCFUIPaymentModes() {
        return EnumSet.allOf(CFPaymentComponent.CFPaymentModes.class);
    }
}
