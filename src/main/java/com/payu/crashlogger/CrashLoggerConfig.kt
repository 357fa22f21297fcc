/*
 * Process-wide state read by the crash handler, the upload task and their cache access.
 */
package com.payu.crashlogger

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * What the crash logger runs with: the app's context, the versions of the payment modules it
 * finds, and the scope its uploads run in.
 */
object CrashLoggerConfig {
    /**
     * Null until set; while it is null, crashes are neither stored nor removed after upload.
     */
    var context: Context? = null
    val sdkVersions: MutableMap<String, String> = LinkedHashMap()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Dispatchers.IO suits
     * blocking network calls.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Where crashes are uploaded. */
    const val CRASH_URL = "https://secure.gateway.example/crash/log"
}
