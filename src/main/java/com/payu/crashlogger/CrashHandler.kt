/*
 * Turns an uncaught exception into one JSON record in CrashCacheStore, then hands the crash to
 * previousHandler whether or not storing worked, since the catch only logs.
 */
package com.payu.crashlogger

import com.payu.crashlogger.cache.CrashCacheStore
import java.util.UUID
import org.json.JSONObject

/**
 * Stores an uncaught crash for upload on the next start, then hands it on to the handler that was
 * there before.
 */
class CrashHandler(private val previousHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            // Without a context in CrashLoggerConfig nothing is stored, yet the previous handler
            // still runs.
            CrashLoggerConfig.context?.let { context ->
                CrashCacheStore.getInstanceCacheAccessor(context).saveCrash(JSONObject().apply {
                    // The random id is what SendSavedCrashTask later passes to removeCrash to drop
                    // exactly this record.
                    put("id", UUID.randomUUID().toString())
                    put("timestamp", System.currentTimeMillis())
                    put("thread", thread.name)
                    put("exception", throwable.javaClass.name)
                    put("message", throwable.message)
                    put("stackTrace", throwable.stackTraceToString())
                    put("package", context.packageName)
                    put("sdkVersions", JSONObject(CrashLoggerConfig.sdkVersions as Map<*, *>))
                })
            }
        } catch (e: Exception) {
            BuildInfoProvider.log("Crash not stored: $e")
        }
        // A null previousHandler ends the chain here.
        previousHandler?.uncaughtException(thread, throwable)
    }
}
