/*
 * Pairs a session with a validated CFNetBanking as one payment; the nested builder creates it only
 * when both are set. getDescription joins a header, the session's own description and the bank
 * code into a multi-line summary.
 */
package com.cashfree.pg.core.api.netbanking;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFNetBankingPayment extends CFPayment {
    private final CFSession cfSession;
    private final CFNetBanking cfNetBanking;

    private CFNetBankingPayment(CFSession cfSession, CFNetBanking cfNetBanking) {
        this.cfSession = cfSession;
        this.cfNetBanking = cfNetBanking;
    }

    public CFSession getCfSession() {
        return cfSession;
    }

    public CFNetBanking getCfNetBanking() {
        return cfNetBanking;
    }

    @Override
    public String getDescription() {
        // With bank code 3, the text is the header line, then the session's description, then
        // "Bank code: 3" on its own line.
        return "NET BANKING Payment Details\n" + cfSession.getDescription() + "\nBank code: " + cfNetBanking.getBankCode();
    }

    public static final class CFNetBankingPaymentBuilder {
        private CFSession cfSession;
        private CFNetBanking cfNetBanking;

        public CFNetBankingPaymentBuilder setSession(CFSession cfSession) {
            this.cfSession = cfSession;
            return this;
        }

        public CFNetBankingPaymentBuilder setCfNetBanking(CFNetBanking cfNetBanking) {
            this.cfNetBanking = cfNetBanking;
            return this;
        }

        public CFNetBankingPayment build() throws CFInvalidArgumentException {
            // The session is checked before the net banking details, so a session error is what
            // the caller sees when both are missing.
            if (cfSession == null) throw CFError.SESSION_OBJECT_MISSING.getException();
            if (cfNetBanking == null) throw CFError.NET_BANKING_OBJECT_MISSING.getException();
            return new CFNetBankingPayment(cfSession, cfNetBanking);
        }
    }
}
