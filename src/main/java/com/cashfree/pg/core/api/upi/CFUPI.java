/*
 * Holds a UPI mode and an id whose meaning depends on that mode; the nested builder requires both
 * and checks the id only for emptiness, never for format, in either mode.
 */
package com.cashfree.pg.core.api.upi;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A UPI payment's mode and id: for COLLECT the payer's UPI id, for INTENT the package of the UPI
 * app to open.
 */
public final class CFUPI {

    /**
     * Decides what upiID holds; for INTENT, a CFUPIApp's appId is the kind of value it takes.
     */
    public enum Mode {
        COLLECT, INTENT
    }

    private final Mode mode;
    private final String upiID;

    private CFUPI(Mode mode, String upiID) {
        this.mode = mode;
        this.upiID = upiID;
    }

    public Mode getMode() {
        return mode;
    }

    public String getUpiID() {
        return upiID;
    }

    public static final class CFUPIBuilder {
        private Mode mode;
        private String upiID;

        public CFUPIBuilder setMode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public CFUPIBuilder setUPIID(String upiID) {
            this.upiID = upiID;
            return this;
        }

        public CFUPI build() throws CFInvalidArgumentException {
            if (mode == null) throw CFError.UPI_MODE_MISSING.getException();
            // Runs after the mode check, so a builder with neither value set fails with
            // UPI_MODE_MISSING.
            if (CFTextUtil.isEmpty(upiID)) throw CFError.UPI_ID_MISSING.getException();
            return new CFUPI(mode, upiID);
        }
    }
}
