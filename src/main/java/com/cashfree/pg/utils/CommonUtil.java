/*
 * Lists the installed apps able to pay an order by asking the package manager which activities
 * handle a VIEW intent on the order's pay link.
 */
package com.cashfree.pg.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;

public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * The installed apps that can open the order's "payLink" (a upi:// link).
     */
    public static List<ResolveInfo> createUpiAppsList(Context context, HashMap<String, String> orderDetails) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(orderDetails.get("payLink")));
        // Flags 0 adds no extra match filter. The list is empty when no installed app handles the
        // link.
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }
}
