/*
 * Common contract for collapsible payment sections that can be opened, closed and queried.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

public abstract class PaymentView {

    public abstract void open();

    public abstract void close();

    public abstract boolean isOpen();
}
