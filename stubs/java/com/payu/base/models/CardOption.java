/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

public class CardOption extends PaymentOption {
    public CardBinInfo cardBinInfo;
    public String cardNumber = "", nameOnCard, cvv, expiryMonth, expiryYear, cardAlias, lookupId, convertedAmount, convertedCurrency;
    public Double gst;
    public Boolean shouldSaveCard = false;
}
