/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import java.util.ArrayList;

/** An offer the merchant runs, and the payment types it applies to. */
public class PayUOfferDetails {
    public String offerKey = "";
    public ArrayList<PaymentType> offerPaymentTypes;
}
