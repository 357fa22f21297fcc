/*
 * Checks Build.TAGS first, then probes each path in order, and returns true at the first sign it
 * finds.
 */
package com.cashfree.pg.base.util;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with test keys, or an su binary in one of
 * the usual places.
 */
public final class RootUtil {

    /**
     * Includes the Superuser.apk path as well as su binaries; a file only has to exist to count.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
            "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    };

    private RootUtil() {
    }

    public static boolean isDeviceRooted() {
        // Build.TAGS can be null, so it is tested before contains is called.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
