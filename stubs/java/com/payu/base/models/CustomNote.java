/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import java.util.List;

/** A note the merchant shows on the screens of the payment types it names. */
public class CustomNote {
    public String custom_note;
    public List<PaymentType> custom_note_category;
}
