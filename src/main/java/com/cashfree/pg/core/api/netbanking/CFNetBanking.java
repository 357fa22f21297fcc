/*
 * Holds a positive net banking bank code, with the channel fixed to the link constant for every
 * instance; the builder is the only way to create one.
 */
package com.cashfree.pg.core.api.netbanking;

import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;
import com.cashfree.pg.core.hidden.utils.Constants;

/**
 * The bank to pay through, by its net banking code.
 */
public final class CFNetBanking {
    private final String channel;
    private final int bankCode;

    /**
     * The channel can't be set: every instance carries the name of Constants.Channel.link.
     */
    private CFNetBanking(int bankCode) {
        this.channel = Constants.Channel.link.name();
        this.bankCode = bankCode;
    }

    public String getChannel() {
        return channel;
    }

    public int getBankCode() {
        return bankCode;
    }

    public static final class CFNetBankingBuilder {
        private int bankCode;

        public CFNetBankingBuilder setBankCode(int bankCode) {
            this.bankCode = bankCode;
            return this;
        }

        public CFNetBanking build() throws CFInvalidArgumentException {
            // An unset code stays 0 and fails here, as do negatives; 1 passes.
            if (bankCode <= 0) throw CFError.NET_BANKING_BANK_CODE_INVALID.getException();
            return new CFNetBanking(bankCode);
        }
    }
}
