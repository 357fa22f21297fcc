/*
 * CFPersistence saves these by name and restores them with valueOf.
 */
package com.cashfree.pg.core.api.state;

/**
 * A payment's status as the server reports it.
 */
public enum TxnState {
    SUCCESS, FAILED, FAILURE, CANCELLED, PENDING, INCOMPLETE, USER_DROPPED, NOT_ATTEMPTED, VOID, FLAGGED
}
