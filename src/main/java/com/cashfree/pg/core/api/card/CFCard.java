/*
 * Immutable card details, made only through CFCardBuilder. build checks the number, expiry month,
 * expiry year and CVV for null or empty, in that order, and throws the first failing CFError's
 * exception; the holder name may be null. The values are kept as given, with no format, length or
 * date check. The channel is always the name of Constants.Channel.link.
 */
package com.cashfree.pg.core.api.card;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;
import com.cashfree.pg.core.hidden.utils.Constants;

/**
 * A card to pay with. The holder name is optional; the other fields are checked by the builder.
 */
public final class CFCard {
    private final String channel;
    private final String cardNumber;
    private final String cardHolderName;
    private final String cardExpiryMonth;
    private final String cardExpiryYear;
    private final String cardCvv;

    private CFCard(String cardNumber, String cardHolderName, String cardExpiryMonth, String cardExpiryYear, String cardCvv) {
        // The channel is not a builder input; every card gets the same value.
        this.channel = Constants.Channel.link.name();
        this.cardNumber = cardNumber;
        this.cardHolderName = cardHolderName;
        this.cardExpiryMonth = cardExpiryMonth;
        this.cardExpiryYear = cardExpiryYear;
        this.cardCvv = cardCvv;
    }

    public String getChannel() {
        return channel;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getCardExpiryMonth() {
        return cardExpiryMonth;
    }

    public String getCardExpiryYear() {
        return cardExpiryYear;
    }

    public String getCardCvv() {
        return cardCvv;
    }

    public static final class CFCardBuilder {
        private String cardNumber;
        private String cardHolderName;
        private String cardExpiryMonth;
        private String cardExpiryYear;
        /**
         * Set through setCVV and handed to the card's cardCvv field.
         */
        private String cvv;

        public CFCardBuilder setCardNumber(String cardNumber) {
            this.cardNumber = cardNumber;
            return this;
        }

        public CFCardBuilder setCardHolderName(String cardHolderName) {
            this.cardHolderName = cardHolderName;
            return this;
        }

        public CFCardBuilder setCardExpiryMonth(String cardExpiryMonth) {
            this.cardExpiryMonth = cardExpiryMonth;
            return this;
        }

        public CFCardBuilder setCardExpiryYear(String cardExpiryYear) {
            this.cardExpiryYear = cardExpiryYear;
            return this;
        }

        public CFCardBuilder setCVV(String cvv) {
            this.cvv = cvv;
            return this;
        }

        public CFCard build() throws CFInvalidArgumentException {
            // The first missing field decides the error: with the number and month set and the
            // year "", CARD_EXPIRY_YEAR_MISSING is thrown even if the CVV is also missing.
            if (CFTextUtil.isEmpty(cardNumber)) throw CFError.CARD_NUMBER_MISSING.getException();
            if (CFTextUtil.isEmpty(cardExpiryMonth)) throw CFError.CARD_EXPIRY_MONTH_MISSING.getException();
            if (CFTextUtil.isEmpty(cardExpiryYear)) throw CFError.CARD_EXPIRY_YEAR_MISSING.getException();
            if (CFTextUtil.isEmpty(cvv)) throw CFError.CARD_CVV_MISSING.getException();
            // The holder name is passed through unchecked, so it may be null or empty.
            return new CFCard(cardNumber, cardHolderName, cardExpiryMonth, cardExpiryYear, cvv);
        }
    }
}
