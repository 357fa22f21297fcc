/*
 * A plain offer record; all four Strings start null.
 */
package com.payu.india.Model;

public class PayuOffer {
    public String offerKey, discount, allowedOn, status;
}
