/*
 * CFSession and CFCardPayment return multi-line text blocks that show the order id and
 * environment.
 */
package com.cashfree.pg.base;

/**
 * A short name for the object, used in log messages.
 */
public interface IDescription {
    String getDescription();
}
