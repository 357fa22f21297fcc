/*
 * Values pass through UTF-8 bytes and NO_WRAP Base64 in both directions, so getString returns
 * exactly what putString stored. Writes use apply(), which updates memory at once and writes to
 * disk in the background.
 */
package com.cashfree.pg.base.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * String preferences in their own file, named by the master key, with each value stored Base64
 * encoded.
 */
public final class EncodedPreferences {

    private final SharedPreferences preferences;

    public EncodedPreferences(Context context, String masterKey) {
        // The master key is the file name, so two instances made with the same key share their
        // data.
        preferences = context.getSharedPreferences(masterKey, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        String encoded = preferences.getString(key, null);
        // The decode uses the same NO_WRAP flag as the encode; for example, "ab" is stored as
        // "YWI=" and read back as "ab".
        return encoded == null ? null : new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        if (value == null) {
            // Removing the key means a later getString returns null, the same as a key that was
            // never set.
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).apply();
        }
    }

    public void clearKeys(String[] keys) {
        // One editor and one apply for all keys; keys that are not present are skipped without
        // error.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) editor.remove(key);
        editor.apply();
    }
}
