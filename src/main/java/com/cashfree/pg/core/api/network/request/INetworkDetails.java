/*
 * Adds to INetworkChecks a method that returns the header names and values attached to requests.
 */
package com.cashfree.pg.core.api.network.request;

import com.cashfree.pg.network.INetworkChecks;

import java.util.Map;

/**
 * The connectivity check and the headers that every request to the payment server carries.
 */
public interface INetworkDetails extends INetworkChecks {
    Map<String, String> getDefaultHeaders();
}
