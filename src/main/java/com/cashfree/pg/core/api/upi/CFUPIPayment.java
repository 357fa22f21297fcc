/*
 * Pairs a session with a validated CFUPI as one payment, and the nested builder needs both.
 * getDescription adds the mode to the session's description but never the UPI id.
 */
package com.cashfree.pg.core.api.upi;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFUPIPayment extends CFPayment {
    private final CFSession cfSession;
    private final CFUPI cfUPI;

    private CFUPIPayment(CFSession cfSession, CFUPI cfUPI) {
        this.cfSession = cfSession;
        this.cfUPI = cfUPI;
    }

    public CFSession getCfSession() {
        return cfSession;
    }

    public CFUPI getCfUPI() {
        return cfUPI;
    }

    @Override
    public String getDescription() {
        // The mode is added through its enum name, so an intent payment's text ends with "Mode:
        // INTENT".
        return "UPI Payment Details\n" + cfSession.getDescription() + "\nMode: " + cfUPI.getMode();
    }

    public static final class CFUPIPaymentBuilder {
        private CFSession cfSession;
        private CFUPI cfUPI;

        public CFUPIPaymentBuilder setSession(CFSession cfSession) {
            this.cfSession = cfSession;
            return this;
        }

        public CFUPIPaymentBuilder setCfUPI(CFUPI cfUPI) {
            this.cfUPI = cfUPI;
            return this;
        }

        public CFUPIPayment build() throws CFInvalidArgumentException {
            // A builder with neither value set fails with SESSION_OBJECT_MISSING, because the UPI
            // check is never reached.
            if (cfSession == null) throw CFError.SESSION_OBJECT_MISSING.getException();
            if (cfUPI == null) throw CFError.UPI_OBJECT_MISSING.getException();
            return new CFUPIPayment(cfSession, cfUPI);
        }
    }
}
