/*
 * Pairs one StoredCard with a list of PayuOffer entries; both start null.
 */
package com.payu.india.Model;

import java.util.ArrayList;

public class PayuUserOffer {
    public StoredCard storedCard;
    public ArrayList<PayuOffer> availableCardOffers;
}
