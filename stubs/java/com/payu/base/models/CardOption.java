/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

public class CardOption extends PaymentOption {
    public CardBinInfo cardBinInfo;
    public String cardNumber = "", nameOnCard, cvv, expiryMonth, expiryYear, cardAlias, lookupId, convertedAmount, convertedCurrency;
    public Double gst;
    public Boolean shouldSaveCard = false;
    /** The offer that applies to the card, and its text. */
    public String offerKey, offerDetail;

    public void setCardBinInfo(CardBinInfo cardBinInfo) { this.cardBinInfo = cardBinInfo; }
    public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
    public void setOfferKey(String offerKey) { this.offerKey = offerKey; }
    public void setOfferDetail(String offerDetail) { this.offerDetail = offerDetail; }
}
