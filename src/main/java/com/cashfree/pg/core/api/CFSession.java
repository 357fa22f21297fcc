/*
 * Immutable order session, made only through CFSessionBuilder. build checks the token, then the
 * order id, then the environment, and throws the exception of the first failing CFError.
 * getDescription leaves the token out.
 */
package com.cashfree.pg.core.api;

import com.cashfree.pg.base.IDescription;
import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * The order a payment is for: its id and token, and the environment it was created in.
 */
public final class CFSession implements IDescription {

    public enum Environment {
        SANDBOX, PRODUCTION
    }

    private final String token;
    private final String orderId;
    private final Environment environment;

    private CFSession(String token, String orderId, Environment environment) {
        this.token = token;
        this.orderId = orderId;
        this.environment = environment;
    }

    public String getToken() {
        return token;
    }

    public String getOrderId() {
        return orderId;
    }

    public Environment getCFEnvironment() {
        return environment;
    }

    @Override
    public String getDescription() {
        // For order "o1" in SANDBOX, this gives five lines including "Order Id: o1" and
        // "Environment: SANDBOX"; the enum prints its name.
        return "SESSION DETAILS\n"
                + "--------------\n"
                + "Order Id: " + orderId + "\n"
                + "Environment: " + environment + "\n"
                + "--------------";
    }

    /**
     * Fields start null; setters can be called in any order or more than once, and the last value
     * wins.
     */
    public static final class CFSessionBuilder {
        private String token;
        private String orderId;
        private Environment environment;

        public CFSessionBuilder setOrderToken(String token) {
            this.token = token;
            return this;
        }

        public CFSessionBuilder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public CFSessionBuilder setEnvironment(Environment environment) {
            this.environment = environment;
            return this;
        }

        public CFSession build() throws CFInvalidArgumentException {
            // The order of the checks decides the error: with both token and order id missing,
            // ORDER_TOKEN_MISSING is thrown. An empty string counts as missing.
            if (CFTextUtil.isEmpty(token)) throw CFError.ORDER_TOKEN_MISSING.getException();
            if (CFTextUtil.isEmpty(orderId)) throw CFError.ORDER_ID_MISSING.getException();
            if (environment == null) throw CFError.ENVIRONMENT_MISSING.getException();
            return new CFSession(token, orderId, environment);
        }
    }
}
