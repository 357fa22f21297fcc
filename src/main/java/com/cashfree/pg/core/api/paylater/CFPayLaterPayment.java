/*
 * Pairs a session with a validated CFPayLater as one payment, and its builder requires both.
 * getDescription gives a multi-line summary that names the provider but leaves out the phone.
 */
package com.cashfree.pg.core.api.paylater;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFPayLaterPayment extends CFPayment {
    private final CFSession cfSession;
    private final CFPayLater cfPayLater;

    private CFPayLaterPayment(CFSession cfSession, CFPayLater cfPayLater) {
        this.cfSession = cfSession;
        this.cfPayLater = cfPayLater;
    }

    public CFSession getCfSession() {
        return cfSession;
    }

    public CFPayLater getCfPayLater() {
        return cfPayLater;
    }

    @Override
    public String getDescription() {
        // Only the provider is added after the session's description; the phone never appears in
        // this text.
        return "PAY LATER Payment Details\n" + cfSession.getDescription() + "\nProvider: " + cfPayLater.getProvider();
    }

    public static final class CFPayLaterPaymentBuilder {
        private CFSession cfSession;
        private CFPayLater cfPayLater;

        public CFPayLaterPaymentBuilder setSession(CFSession cfSession) {
            this.cfSession = cfSession;
            return this;
        }

        public CFPayLaterPaymentBuilder setCfPayLater(CFPayLater cfPayLater) {
            this.cfPayLater = cfPayLater;
            return this;
        }

        public CFPayLaterPayment build() throws CFInvalidArgumentException {
            // The session check runs first, so a builder with nothing set fails with
            // SESSION_OBJECT_MISSING rather than the pay later error.
            if (cfSession == null) throw CFError.SESSION_OBJECT_MISSING.getException();
            if (cfPayLater == null) throw CFError.PAY_LATER_OBJECT_MISSING.getException();
            return new CFPayLaterPayment(cfSession, cfPayLater);
        }
    }
}
