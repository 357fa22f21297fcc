/*
 * Runs at app startup through androidx.startup to prepare crash logging. It stores the application
 * context, then records the versions of companion SDKs found in the app under short keys in
 * CrashLoggerConfig.sdkVersions. Next it launches a coroutine for each crash saved in the cache,
 * and finally installs CrashHandler as the default uncaught-exception handler. The context must be
 * set first, because the cache read depends on it.
 */
package com.payu.crashlogger

import android.app.Application
import android.content.Context
import android.text.TextUtils

import androidx.startup.Initializer

import com.payu.crashlogger.cache.CrashCacheStore

import java.lang.reflect.Field

import kotlinx.coroutines.launch

import org.json.JSONObject

class CrashProviderInitializer : Initializer<Unit> {

    override fun create(context: Context) {
        // Throws ClassCastException if the given context is not the Application.
        val application: Application = context as Application
        CrashLoggerConfig.context = application.applicationContext
        var cbversion = ""
        // A missing class, a missing field or a null value that cannot be cast leaves cbversion
        // empty, so no "cb" key is added.
        try {
            val mClass: Class<*>? =
                CrashLoggerConfig::class.java.classLoader?.loadClass("com.payu.custombrowser.Bank")
            val mField: Field? = mClass?.getField("Version")
            cbversion = (mField?.get(null)) as String
        } catch (e: Exception) {
            // Custom browser version is not available
        }
        if (TextUtils.isEmpty(cbversion).not()) {
            CrashLoggerConfig.sdkVersions["cb"] = cbversion
        }


        val buildInfoProvider = BuildInfoProvider

        // Each SDK's version is added only when non-empty, so an SDK that is not present leaves
        // its key out.
        val upiSdkBuildVersion = buildInfoProvider.getVersion("com.payu.upisdk.BuildConfig");
        if (TextUtils.isEmpty(upiSdkBuildVersion).not()) {
            CrashLoggerConfig.sdkVersions["upisdk"] = upiSdkBuildVersion
        }
        val pgSdkBuildVersion = buildInfoProvider.getVersion("com.payu.india.BuildConfig")
        if (TextUtils.isEmpty(pgSdkBuildVersion).not()) {
            CrashLoggerConfig.sdkVersions["pgsdk"] = pgSdkBuildVersion
        }

        val gpayBuildVersion = buildInfoProvider.getVersion("com.payu.gpay.BuildConfig")
        if (TextUtils.isEmpty(gpayBuildVersion).not()) {
            CrashLoggerConfig.sdkVersions["gpay"] = gpayBuildVersion
        }

        val phonepeBuildVersion = buildInfoProvider.getVersion("com.payu.phonepe.BuildConfig")
        if (TextUtils.isEmpty(phonepeBuildVersion).not()) {
            CrashLoggerConfig.sdkVersions["phonepe"] = phonepeBuildVersion
        }
        val olaMoneyBuildVersion = buildInfoProvider.getVersion("com.payu.olamoney.BuildConfig")
        if (TextUtils.isEmpty(olaMoneyBuildVersion).not()) {
            CrashLoggerConfig.sdkVersions["olamoney"] = olaMoneyBuildVersion
        }
        val coreNetworkBuildVersion = buildInfoProvider.getVersion("com.payu.socketverification.BuildConfig")
        if (TextUtils.isEmpty(coreNetworkBuildVersion).not()) {
            CrashLoggerConfig.sdkVersions["core-network"] = coreNetworkBuildVersion
        }

        // The double-bang assertion relies on the context being set at the top of this method.
        val array = CrashCacheStore.getInstanceCacheAccessor(CrashLoggerConfig.context!!).getSavedCrashes()
        buildInfoProvider.log("SharedPreference Saved!!!   Size" + array.length())
        if (array.toString().isEmpty() == false) {
            for (i in 0 until array.length()) {
                // Each entry is cast to JSONObject, so an entry of another type throws here.
                val crash = array[i] as JSONObject
                // Each saved crash gets its own coroutine on the shared scope.
                CrashLoggerConfig.scope.launch {
                    SendSavedCrashTask(crash)
                }
            }
        }
        // The existing default handler, which may be null, is captured before it is replaced and
        // passed to CrashHandler.
        val handler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(handler))


    }

    /**
     * There are no dependencies, so startup does not wait for other initializers before running
     * this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
