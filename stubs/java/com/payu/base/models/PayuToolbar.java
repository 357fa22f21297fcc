/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

/** The bar shown above the payment page. */
public class PayuToolbar {
    public String title = "";
    public int textColor, bgColor;
}
