/*
 * Pairs a session with a validated CFEMICard as one payment; the nested builder refuses to create
 * it unless both are set. getDescription joins a header line, the session's own description and
 * the bank and tenure into one multi-line summary.
 */
package com.cashfree.pg.core.api.emicard;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFEMICardPayment extends CFPayment {
    private final CFSession cfSession;
    private final CFEMICard cfEMICard;

    private CFEMICardPayment(CFSession cfSession, CFEMICard cfEMICard) {
        this.cfSession = cfSession;
        this.cfEMICard = cfEMICard;
    }

    public CFSession getCfSession() {
        return cfSession;
    }

    public CFEMICard getCfEMICard() {
        return cfEMICard;
    }

    @Override
    public String getDescription() {
        // For bank "X" and tenure 6, the text ends with "Bank: X, tenure: 6" on its own line,
        // after the header and the session's description.
        return "EMI CARD Payment Details\n" + cfSession.getDescription()
                + "\nBank: " + cfEMICard.getCardBankName() + ", tenure: " + cfEMICard.getEmiTenure();
    }

    public static final class CFEMICardPaymentBuilder {
        private CFSession cfSession;
        private CFEMICard cfEMICard;

        public CFEMICardPaymentBuilder setSession(CFSession cfSession) {
            this.cfSession = cfSession;
            return this;
        }

        public CFEMICardPaymentBuilder setCfEMICard(CFEMICard cfEMICard) {
            this.cfEMICard = cfEMICard;
            return this;
        }

        public CFEMICardPayment build() throws CFInvalidArgumentException {
            // The session is checked first, so with neither value set the error is
            // SESSION_OBJECT_MISSING.
            if (cfSession == null) throw CFError.SESSION_OBJECT_MISSING.getException();
            if (cfEMICard == null) throw CFError.EMI_CARD_OBJECT_MISSING.getException();
            return new CFEMICardPayment(cfSession, cfEMICard);
        }
    }
}
