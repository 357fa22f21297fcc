/*
 * A single callback that takes no arguments and returns nothing.
 */
package com.cashfree.pg.ui.hidden.checkout.subview;

public interface Action {
    void onAction();
}
