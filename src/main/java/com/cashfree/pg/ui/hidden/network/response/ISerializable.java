/*
 * Models that fill themselves in from a JSON object they are given.
 */
package com.cashfree.pg.ui.hidden.network.response;

import org.json.JSONObject;

/**
 * A model read from the server's JSON.
 */
public interface ISerializable {
    void fromJSONObject(JSONObject jsonObject);
}
