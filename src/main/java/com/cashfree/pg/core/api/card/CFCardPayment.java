/*
 * Pairs a CFSession with a CFCard for one card payment. The builder requires both to be non-null,
 * session first, and throws the matching CFError's exception. Nothing else is checked here,
 * because each part could only be built through its own checking builder. The platform inherited
 * from CFPayment stays unset unless setPlatform is called.
 */
package com.cashfree.pg.core.api.card;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFCardPayment extends CFPayment {
    private final CFSession cfSession;
    private final CFCard card;

    private CFCardPayment(CFSession cfSession, CFCard card) {
        this.cfSession = cfSession;
        this.card = card;
    }

    public CFSession getCfSession() {
        return cfSession;
    }

    public CFCard getCard() {
        return card;
    }

    /**
     * The card number is left out.
     */
    @Override
    public String getDescription() {
        // Only the heading and the session's lines are used; no card field is read, so the card
        // details never appear in this text.
        return "CARD Payment Details\n" + cfSession.getDescription();
    }

    public static final class CFCardPaymentBuilder {
        private CFSession cfSession;
        private CFCard card;

        public CFCardPaymentBuilder setSession(CFSession cfSession) {
            this.cfSession = cfSession;
            return this;
        }

        public CFCardPaymentBuilder setCard(CFCard card) {
            this.card = card;
            return this;
        }

        public CFCardPayment build() throws CFInvalidArgumentException {
            // With both missing, SESSION_OBJECT_MISSING is thrown, because the session is checked
            // first.
            if (cfSession == null) throw CFError.SESSION_OBJECT_MISSING.getException();
            if (card == null) throw CFError.CARD_OBJECT_MISSING.getException();
            return new CFCardPayment(cfSession, card);
        }
    }
}
