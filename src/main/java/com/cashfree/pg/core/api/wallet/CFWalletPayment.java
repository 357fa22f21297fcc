package com.cashfree.pg.core.api.wallet;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * Pairs a session with wallet details. CFPaymentService.doPayment routes it to the wallet handler
 * and first persists the session's token, order id and environment.
 */
public final class CFWalletPayment extends CFPayment {

    //---------------------------------------------------------------------------------------//

    /**
     * CFSession instance allowed to do a wallet payment.
     */
    private final CFSession cfSession;

    /**
     * CFWallet object containing information to process the wallet payment
     */
    private final CFWallet cfWallet;

    //---------------------------------------------------------------------------------------//

    /**
     * Constructs a CFWalletPayment instance with the specified CFSession and CFWallet.
     *
     * @param cfSession The CFSession instance allowed for wallet payment.
     * @param cfWallet  The CFWallet object containing relevant information for processing the wallet payment.
     */
    public CFWalletPayment(CFSession cfSession, CFWallet cfWallet) {
        // The public constructor does no null checks. Only CFWalletPaymentBuilder.build()
        // guarantees that both references are set.
        this.cfSession = cfSession;
        this.cfWallet = cfWallet;
    }

    //---------------------------------------------------------------------------------------//

    /**
     * Retrieves the CFSession.
     *
     * @return The CFSession instance.
     */
    public CFSession getCfSession() {
        return cfSession;
    }

    /**
     * Retrieves the CFWallet.
     *
     * @return The CFWallet instance.
     */
    public CFWallet getCfWallet() {
        return cfWallet;
    }

    /**
     * Generates a description of the wallet payment.
     *
     * @return A string describing the wallet payment details.
     */
    @Override
    public String getDescription() {
        // Calls getDescription on both the session and the wallet, so it needs both to be
        // non-null, which the builder ensures.
        return "WALLET Payment Details\n"
                + "---------------\n"
                + cfSession.getDescription() + "\n"
                + cfWallet.getDescription() + "\n"
                + "---------------";
    }

    //---------------------------------------------------------------------------------------//
    //---------------------------------------------------------------------------------------//
    // BUILDER
    //---------------------------------------------------------------------------------------//

    /**
     * Builder class for constructing CFWalletPayment objects.
     */
    public static final class CFWalletPaymentBuilder {

        //---------------------------------------------------------------------------------------//

        /**
         * CFSession instance allowed to do a wallet payment.
         */
        private CFSession cfSession;

        /**
         * CFWallet object containing information to process the wallet payment
         */
        private CFWallet cfWallet;

        //---------------------------------------------------------------------------------------//

        /**
         * Builds a CFWalletPayment instance based on the provided information.
         *
         * @return A configured CFWalletPayment instance.
         * @throws CFInvalidArgumentException if the session or wallet object is missing.
         */
        public CFWalletPayment build() throws CFInvalidArgumentException {
            // Session is checked before wallet, so a builder with neither set reports the missing
            // session.
            if (this.cfSession == null) {
                throw CFError.SESSION_OBJECT_MISSING.getException();
            }

            if (this.cfWallet == null) {
                throw CFError.WALLET_OBJECT_MISSING.getException();
            }

            return new CFWalletPayment(
                    this.cfSession,
                    this.cfWallet
            );
        }

        /**
         * Sets the CFWallet object containing wallet payment details.
         *
         * @param cfWallet The CFWallet object.
         * @return The current CFWalletPaymentBuilder instance for method chaining.
         */
        public CFWalletPaymentBuilder setCfWallet(CFWallet cfWallet) {
            // Can be called again to replace the wallet. Null is accepted here and rejected only
            // when build() runs.
            this.cfWallet = cfWallet;
            return this;
        }

        /**
         * Sets the CFSession for the wallet payment.
         *
         * @param cfSession The CFSession instance allowed for wallet payment.
         * @return The current CFWalletPaymentBuilder instance for method chaining.
         */
        public CFWalletPaymentBuilder setSession(CFSession cfSession) {
            this.cfSession = cfSession;
            return this;
        }

        //---------------------------------------------------------------------------------------//
    }

    //---------------------------------------------------------------------------------------//
}
