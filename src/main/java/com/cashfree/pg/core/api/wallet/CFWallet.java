package com.cashfree.pg.core.api.wallet;

import com.cashfree.pg.base.IDescription;
import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;
import com.cashfree.pg.core.hidden.utils.Constants;

/**
 * Immutable wallet details for one payment. Instances come only from CFWalletBuilder, whose
 * build() rejects an empty provider or phone.
 */
public final class CFWallet implements IDescription {

    //---------------------------------------------------------------------------------------//

    /**
     * The channel parameter is used to specify the channel for payment. Here, as per default, the channel is 'link'.
     */
    private final String channel;

    /**
     * The provider code for the selected wallet.
     */
    private final String provider;

    /**
     * The phone number associated with the selected wallet.
     */
    private final String phone;

    //---------------------------------------------------------------------------------------//

    /**
     * Constructs a CFWallet instance with the specified channel, provider, and phone number.
     *
     * @param channel  The channel parameter is used to specify the channel for payment. Here, as per default, the channel is 'link'.
     * @param provider The provider code for the selected wallet.
     * @param phone    The phone number associated with the selected wallet.
     */
    private CFWallet(String channel, String provider, String phone) {
        this.channel = channel;
        this.provider = provider;
        this.phone = phone;
    }

    //---------------------------------------------------------------------------------------//

    /**
     * Retrieves the channel.
     *
     * @return The channel value.
     */
    public String getChannel() {
        return channel;
    }

    /**
     * Retrieves a description of the wallet.
     *
     * @return A string containing the description of the wallet.
     */
    @Override
    public String getDescription() {
        // The text includes the phone number exactly as it was given to the builder.
        return "WALLET DETAILS\n"
                + "--------------\n"
                + "Phone: " + phone + "\n"
                + "Provider: " + provider + "\n"
                + "Channel: " + channel + "\n"
                + "--------------";
    }

    /**
     * Retrieves the phone.
     *
     * @return The phone number value.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Retrieves the provider.
     *
     * @return The provider code.
     */
    public String getProvider() {
        return provider;
    }

    //---------------------------------------------------------------------------------------//
    // BUILDER
    //---------------------------------------------------------------------------------------//

    /**
     * Builder class for constructing CFWallet objects.
     */
    public final static class CFWalletBuilder {

        //---------------------------------------------------------------------------------------//

        /**
         * The phone number associated with the selected wallet.
         */
        private String phone;

        /**
         * The provider code for the selected wallet.
         */
        private String provider;

        //---------------------------------------------------------------------------------------//

        /**
         * Builds a CFWallet instance based on the provided information.
         *
         * @return A configured CFWallet instance.
         * @throws CFInvalidArgumentException If the provider or phone number is empty.
         */
        public CFWallet build() throws CFInvalidArgumentException {
            // Provider is checked before phone, so when both are empty only the provider error is
            // thrown.
            if (CFTextUtil.isEmpty(this.provider)) {
                throw CFError.WALLET_CHANNEL_MISSING.getException();
            }

            if (CFTextUtil.isEmpty(this.phone)) {
                throw CFError.WALLET_PHONE_MISSING.getException();
            }

            // The channel cannot be set: every built wallet carries the name of
            // Constants.Channel.link, whatever else the builder holds.
            return new CFWallet(
                    Constants.Channel.link.name(),
                    this.provider,
                    this.phone
            );
        }

        /**
         * Sets the phone number for the wallet.
         *
         * @param phone The phone number associated with the wallet.
         * @return The current CFWalletBuilder instance for method chaining.
         */
        public CFWalletBuilder setPhone(String phone) {
            // Stored as given. Emptiness is checked only in build(), so setters can be called in
            // any order or repeated, and the last value wins.
            this.phone = phone;
            return this;
        }

        /**
         * Sets the provider code for the wallet.
         *
         * @param provider The provider code for the selected wallet.
         * @return The current CFWalletBuilder instance for method chaining.
         */
        public CFWalletBuilder setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        //---------------------------------------------------------------------------------------//
    }

    //---------------------------------------------------------------------------------------//
}
