/*
 * Boxed Booleans, so both flags can also be null.
 */
package com.payu.india.Model;

/** What the gateway knows of a card BIN. */
public class CardInformation {
    public Boolean isDomestic, isSiSupported;
    public String cardType, cardCategory, issuingBank;
}
