/*
 * All work runs in the constructor: it posts the crash JSON and removes the record by id from
 * CrashCacheStore only on a 2xx answer, so an error code or exception keeps it stored.
 */
package com.payu.crashlogger

import com.payu.crashlogger.cache.CrashCacheStore
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Uploads one stored crash; once the server has it, it leaves the store.
 */
class SendSavedCrashTask(crash: JSONObject) {
    /**
     * Building the task blocks its thread on the network, so it must not be built on the main
     * thread.
     */
    init {
        try {
            val connection = URL(CrashLoggerConfig.CRASH_URL).openConnection() as HttpsURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(crash.toString().toByteArray()) }
            if (connection.responseCode in 200..299) {
                CrashLoggerConfig.context?.let { CrashCacheStore.getInstanceCacheAccessor(it).removeCrash(crash.optString("id")) }
            }
        } catch (e: Exception) {
            BuildInfoProvider.log("Crash upload failed, kept for the next start: $e")
        }
    }
}
