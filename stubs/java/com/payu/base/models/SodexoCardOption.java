/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

/** A Sodexo meal card, with its balance once fetched (fetchedStatus 0 = not yet, 1 = fetched). */
public class SodexoCardOption extends CardOption {
    public int fetchedStatus;
    public String balance;
    public boolean isNewCard;
}
