/*
 * Connectivity probe, asked once before a call's first attempt.
 */
package com.cashfree.pg.network;

public interface INetworkChecks {
	boolean isNetworkConnected();
}
