/*
 * A single public field that callers set and read directly.
 */
package com.payu.india.Model;

/** The BINs of a bank whose cards may pay in EMI. */
public class EligibleEmiBins {
    public String bankShortName;
}
