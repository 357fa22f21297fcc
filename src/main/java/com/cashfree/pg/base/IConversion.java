/*
 * CFAppContext builds its JSON from its own map, so both views of it carry the same keys.
 */
package com.cashfree.pg.base;

import org.json.JSONObject;

import java.util.Map;

/**
 * A value that can be sent over the network: as a JSON object, or as flat string pairs for a
 * query string or a form body.
 */
public interface IConversion {
    JSONObject toJSON();

    Map<String, String> toMap();
}
