/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

public enum PaymentType { CARD, NB, UPI, UPI_INTENT, EMI, WALLET, L1_OPTION, NEFTRTGS, SODEXO }
