/*
 * Strings throughout, so offerAmount is kept as text, not parsed.
 */
package com.payu.india.Model;

/** The amount a card pays in its own currency (multi-currency pricing). */
public class McpConversionBean {
    public String lookupId, offerAmount, offerCurrency;
}
