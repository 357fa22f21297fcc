/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

/** What the gateway knows of a card from its first six digits. */
public class CardBinInfo implements java.io.Serializable {
    public Boolean isDomestic = true, isSiSupported = false;
    public CardScheme cardScheme;
    public CardType cardType;
    public String issuingBank = "", cardCategory, message, binNumber;
    public Double additionalCharge = 0.0, gst = 0.0;
    public Boolean isBankDown = false;
}
