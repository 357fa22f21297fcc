/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

public class SavedCardOption extends CardOption {
    public String cardToken = "";
}
