/*
 * Splits keys between two static maps by name: the last order id, the last token and any key with
 * the customer id prefix go to kept, every other key goes to order. Writes, restore, archive and
 * removeTransactionalData all lock on kept, so a save or reset never interleaves with a put.
 * removeTransactionalData swaps order for a fresh map instead of emptying it.
 */
package com.cashfree.pg.data.local.repository;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The order and settings a merchant app hands the checkout screens, and what those screens keep
 * between payments. Every instance shares one map in memory; archive saves it to the app's
 * shared preferences and restore reads it back after the process was restarted.
 */
public class SDKPreferencesRepository {

    private static final String PREFERENCES = "cf_sdk_preferences";
    /**
     * Prefix of the customer ids a payer chose to remember; they are kept past a transaction.
     */
    public static final String CUSTOMER_ID = "cfCustomerId:";
    /**
     * Kept past the end of a transaction: the repeat-order guard compares a new order with them.
     */
    private static final List<String> KEPT = Arrays.asList("lastOrderID", "lastTokenData");
    /**
     * Volatile because removeTransactionalData replaces the map, so readers outside the lock still
     * see the newest one.
     */
    private static volatile HashMap<String, String> order = new HashMap<>();
    /**
     * Never replaced, which is why it also serves as the lock for both maps.
     */
    private static final HashMap<String, String> kept = new HashMap<>();

    private static HashMap<String, String> mapOf(String key) {
        // Routing depends on the key alone, so storePref and getPref for one key always reach the
        // same map; e.g. "cfCustomerId:abc" goes to kept and any unlisted key to order.
        return KEPT.contains(key) || key.startsWith(CUSTOMER_ID) ? kept : order;
    }

    /**
     * Values in memory win over the saved ones, so a screen started within the same process sees
     * what the one before it stored.
     */
    public void restore(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        synchronized (kept) {
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                // A saved value that is not a string is stored as its String.valueOf text.
                mapOf(entry.getKey()).putIfAbsent(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    public void archive(Context context) {
        // Cleared first, so keys dropped from memory since the last archive do not stay in the
        // file; apply writes to disk in the background.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear();
        synchronized (kept) {
            // Every key belongs to exactly one map, so neither loop overwrites the other's
            // entries.
            for (Map.Entry<String, String> entry : order.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : kept.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        editor.apply();
    }

    public String getPref(String key, String defaultValue) {
        String value = mapOf(key).get(key);
        // A stored null reads like a missing key and returns the default.
        return value == null ? defaultValue : value;
    }

    public void storePref(String key, String value) {
        synchronized (kept) {
            mapOf(key).put(key, value);
        }
    }

    /**
     * The order details itself, not a copy: what a screen puts in it is seen by the next screen
     * of the same transaction.
     */
    public HashMap<String, String> getALL() {
        return order;
    }

    /**
     * Ends a transaction: the order and its settings go, the last order id and token and the
     * remembered customer ids stay. A screen still open keeps the details it read (its stage
     * among them, for the event log it uploads last).
     */
    public void removeTransactionalData() {
        synchronized (kept) {
            // Replacing rather than clearing is what leaves an earlier getALL result intact; the
            // next archive saves only the kept entries.
            order = new HashMap<>();
        }
    }
}
