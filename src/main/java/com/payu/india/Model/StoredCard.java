/*
 * A plain record; expiry month and year are kept as text, not numbers.
 */
package com.payu.india.Model;

/** A card the user saved with the gateway. */
public class StoredCard {
    public String cardToken, cardNo, cardName, cardType, cardBrand, cardBin, expiryMonth, expiryYear;
}
