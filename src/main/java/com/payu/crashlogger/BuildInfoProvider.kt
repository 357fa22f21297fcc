/*
 * Reads a module's VERSION_NAME by reflection. An absent module or field, or a non-String value,
 * gives an empty string instead of throwing; log writes debug lines under one tag.
 */
package com.payu.crashlogger

import android.util.Log

/**
 * Reads the version of an optional module from its BuildConfig class.
 */
object BuildInfoProvider {

    /** VERSION_NAME of the class, or "" when the module is not in the app. */
    fun getVersion(className: String): String = try {
        Class.forName(className).getField("VERSION_NAME").get(null) as? String ?: ""
    } catch (e: Exception) {
        ""
    }

    fun log(message: String) {
        Log.d("CrashLogger", message)
    }
}
