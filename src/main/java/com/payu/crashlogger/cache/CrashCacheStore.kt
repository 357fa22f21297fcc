/*
 * Keeps pending crashes as one JSON array string under a single preferences key, behind one
 * process-wide instance. saveCrash appends to the array and removeCrash rewrites it without a
 * given id; each reads, changes and writes the whole array while holding the instance lock.
 */
package com.payu.crashlogger.cache

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps crashes that are not uploaded yet in the app's preferences, oldest first.
 */
class CrashCacheStore private constructor(context: Context) {

    private val preferences = context.getSharedPreferences("payu_crash_cache", Context.MODE_PRIVATE)

    fun getSavedCrashes(): JSONArray = JSONArray(preferences.getString(KEY, "[]"))

    /** Written at once: the process is about to die. */
    @Synchronized
    fun saveCrash(crash: JSONObject) {
        // commit() blocks until the value is written, which apply() would not.
        preferences.edit().putString(KEY, getSavedCrashes().put(crash).toString()).commit()
    }

    @Synchronized
    fun removeCrash(id: String) {
        val kept = JSONArray()
        val saved = getSavedCrashes()
        for (i in 0 until saved.length()) {
            // Every entry with a matching id goes; e.g. ids [a, b, a] without a leave [b].
            if (saved.getJSONObject(i).optString("id") != id) kept.put(saved.get(i))
        }
        preferences.edit().putString(KEY, kept.toString()).apply()
    }

    companion object {
        private const val KEY = "crashes"
        private var instance: CrashCacheStore? = null

        @Synchronized
        fun getInstanceCacheAccessor(context: Context): CrashCacheStore =
            instance ?: CrashCacheStore(context.applicationContext).also { instance = it }
    }
}
