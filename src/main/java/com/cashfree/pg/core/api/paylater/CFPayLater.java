/*
 * Holds a pay later provider and a phone, both required to be non-empty, with the channel fixed to
 * the link constant; the nested builder validates the values and creates the object.
 */
package com.cashfree.pg.core.api.paylater;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;
import com.cashfree.pg.core.hidden.utils.Constants;

/**
 * The pay later provider to pay through, and the payer's phone registered with it.
 */
public final class CFPayLater {
    private final String channel;
    private final String provider;
    private final String phone;

    private CFPayLater(String provider, String phone) {
        // Same fixed channel as net banking; callers can't choose another.
        this.channel = Constants.Channel.link.name();
        this.provider = provider;
        this.phone = phone;
    }

    public String getChannel() {
        return channel;
    }

    public String getProvider() {
        return provider;
    }

    public String getPhone() {
        return phone;
    }

    public static final class CFPayLaterBuilder {
        private String provider;
        private String phone;

        public CFPayLaterBuilder setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public CFPayLaterBuilder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public CFPayLater build() throws CFInvalidArgumentException {
            // The provider is checked before the phone, so with both empty the error is
            // PAY_LATER_PROVIDER_MISSING. Neither value's format is checked, only that
            // CFTextUtil.isEmpty does not report it empty.
            if (CFTextUtil.isEmpty(provider)) throw CFError.PAY_LATER_PROVIDER_MISSING.getException();
            if (CFTextUtil.isEmpty(phone)) throw CFError.PAY_LATER_PHONE_MISSING.getException();
            return new CFPayLater(provider, phone);
        }
    }
}
