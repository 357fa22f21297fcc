/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

public class EMIOption extends CardOption {
    public String phoneNumber, bankShortName = "";
    public EmiType emiType;
    public boolean isEligible;
    public java.util.ArrayList<String> supportedBins;
}
