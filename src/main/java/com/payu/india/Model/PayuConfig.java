/*
 * environment starts at 0, so a config never given one points at production.
 */
package com.payu.india.Model;

/** Where a request goes (environment 0 is production) and the body it sends. */
public class PayuConfig {
    public int environment;
    public String data;
}
