/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

/** Which logo to fetch for an option, and the drawable to fall back to. */
public class ImageParam {
    public PaymentOption paymentOption;
    public boolean isCardScheme;
    public int defaultDrawable;
    public String imageKey;

    public ImageParam(PaymentOption paymentOption, boolean isCardScheme, int defaultDrawable) {
        this.paymentOption = paymentOption;
        this.isCardScheme = isCardScheme;
        this.defaultDrawable = defaultDrawable;
    }
}
