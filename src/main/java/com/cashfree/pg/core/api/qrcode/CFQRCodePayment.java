/*
 * Wraps only a session as a QR code payment; the builder refuses a null session, and
 * getDescription adds only a header before the session's own description.
 */
package com.cashfree.pg.core.api.qrcode;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A UPI payment by a QR code that the payer scans; the code comes to the QR callback.
 */
public final class CFQRCodePayment extends CFPayment {
    private final CFSession cfSession;

    private CFQRCodePayment(CFSession cfSession) {
        this.cfSession = cfSession;
    }

    public CFSession getCfSession() {
        return cfSession;
    }

    @Override
    public String getDescription() {
        return "QR CODE Payment Details\n" + cfSession.getDescription();
    }

    public static final class CFQRCodePaymentBuilder {
        private CFSession cfSession;

        public CFQRCodePaymentBuilder setSession(CFSession cfSession) {
            this.cfSession = cfSession;
            return this;
        }

        public CFQRCodePayment build() throws CFInvalidArgumentException {
            // A QR payment needs nothing but the session, so this is the builder's only check.
            if (cfSession == null) throw CFError.SESSION_OBJECT_MISSING.getException();
            return new CFQRCodePayment(cfSession);
        }
    }
}
