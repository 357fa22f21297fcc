/*
 * Base of every payment mode. Subclasses supply getDescription, and the platform is plain mutable
 * state with no check, null until it is set.
 */
package com.cashfree.pg.core.api.base;

import com.cashfree.pg.base.IDescription;

/**
 * A payment of one mode for one order. The platform, when set, is sent with the payment.
 */
public abstract class CFPayment implements IDescription {

    private String platform;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    @Override
    public abstract String getDescription();
}
