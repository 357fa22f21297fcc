package com.payu.india.Model;

import java.util.ArrayList;

/** The BINs of a bank whose cards may pay in EMI. */
public class EligibleEmiBins {
    public String bankShortName;
    public ArrayList<String> cardBins;
}
