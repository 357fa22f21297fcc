/*
 * Holds a card for an instalment payment with the issuing bank's name and a tenure in months, and
 * can only be created through the nested builder. The builder passes card fields to a
 * CFCard.CFCardBuilder it owns, so card validation stays in one place. It then checks the bank
 * name and the tenure itself. Card getters read through to the built CFCard, while the bank name
 * and tenure are stored here.
 */
package com.cashfree.pg.core.api.emicard;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.card.CFCard;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

/**
 * A card to pay in instalments: the card, the bank that issued it and the tenure in months.
 */
public final class CFEMICard {
    /**
     * Already validated by CFCard's builder by the time it is stored.
     */
    private final CFCard card;
    private final String cardBankName;
    private final int emiTenure;

    private CFEMICard(CFCard card, String cardBankName, int emiTenure) {
        this.card = card;
        this.cardBankName = cardBankName;
        this.emiTenure = emiTenure;
    }

    /**
     * Returns the wrapped card's channel, so an EMI card reports the same channel value a plain
     * CFCard does.
     */
    public String getChannel() {
        return card.getChannel();
    }

    public String getCardNumber() {
        return card.getCardNumber();
    }

    public String getCardHolderName() {
        return card.getCardHolderName();
    }

    public String getCardExpiryMonth() {
        return card.getCardExpiryMonth();
    }

    public String getCardExpiryYear() {
        return card.getCardExpiryYear();
    }

    public String getCardCvv() {
        return card.getCardCvv();
    }

    public String getCardBankName() {
        return cardBankName;
    }

    public int getEmiTenure() {
        return emiTenure;
    }

    public static final class CFEMICardBuilder {
        /**
         * Created once per builder; each build call builds a fresh CFCard from whatever card
         * values are set at that moment.
         */
        private final CFCard.CFCardBuilder cardBuilder = new CFCard.CFCardBuilder();
        private String cardBankName;
        /**
         * Stays 0 if setEMITenure is never called, and build rejects 0.
         */
        private int emiTenure;

        public CFEMICardBuilder setCardNumber(String cardNumber) {
            cardBuilder.setCardNumber(cardNumber);
            return this;
        }

        public CFEMICardBuilder setCardHolderName(String cardHolderName) {
            cardBuilder.setCardHolderName(cardHolderName);
            return this;
        }

        public CFEMICardBuilder setCardExpiryMonth(String cardExpiryMonth) {
            cardBuilder.setCardExpiryMonth(cardExpiryMonth);
            return this;
        }

        public CFEMICardBuilder setCardExpiryYear(String cardExpiryYear) {
            cardBuilder.setCardExpiryYear(cardExpiryYear);
            return this;
        }

        public CFEMICardBuilder setCVV(String cvv) {
            cardBuilder.setCVV(cvv);
            return this;
        }

        public CFEMICardBuilder setCardBankName(String cardBankName) {
            this.cardBankName = cardBankName;
            return this;
        }

        public CFEMICardBuilder setEMITenure(int emiTenure) {
            this.emiTenure = emiTenure;
            return this;
        }

        public CFEMICard build() throws CFInvalidArgumentException {
            // The card is built first, so a missing card field is reported before a missing bank
            // name or a bad tenure.
            CFCard card = cardBuilder.build();
            if (CFTextUtil.isEmpty(cardBankName)) throw CFError.CARD_BANK_NAME_MISSING.getException();
            // Zero and negatives fail: a tenure of 0 or -3 throws EMI_TENURE_INVALID, while 6
            // passes.
            if (emiTenure <= 0) throw CFError.EMI_TENURE_INVALID.getException();
            return new CFEMICard(card, cardBankName, emiTenure);
        }
    }
}
