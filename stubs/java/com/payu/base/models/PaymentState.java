/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

public enum PaymentState { CARD, EMI, NB, UPI, UPI_INTENT, MOBILE_CARD_NUMBER, FULL_CARD_DETAILS, ONLY_CARD_NUMBER, PHONE, VPA, NBFORM, MCP }
