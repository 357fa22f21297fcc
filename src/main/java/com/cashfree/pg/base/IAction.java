/*
 * Single-method interface, so a lambda can be passed wherever a task reports a value of type T.
 */
package com.cashfree.pg.base;

/**
 * A callback that receives the result of an asynchronous task.
 */
public interface IAction<T> {
    void onAction(T t);
}
