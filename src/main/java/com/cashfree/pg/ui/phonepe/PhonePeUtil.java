/*
 * Checks whether a PhonePe app fit for payments is installed and names its package, choosing the
 * preprod package when the stage is "TEST" in any letter case and the production package
 * otherwise.
 */
package com.cashfree.pg.ui.phonepe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.cashfree.pg.data.local.repository.SDKPreferencesRepository;

import java.util.List;

public class PhonePeUtil {

    public static boolean doesPhonePeExist(Context context, String stage, SDKPreferencesRepository preferenceRepository) {
        String phonePePackage;
        if(stage.equalsIgnoreCase("TEST")){
            phonePePackage= "com.phonepe.app.preprod";
        }
        else {
            phonePePackage= "com.phonepe.app";
        }
        final PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        long versionCode = -1;
        try {
             // getPackageInfo throws NameNotFoundException when the package is not installed;
             // packageInfo then stays null and the method returns false. On success the version
             // code is also stored as the phonePeVersionCode preference, which CFPhonePayActivity
             // reads after this call.
             packageInfo = pm.getPackageInfo(phonePePackage, PackageManager.GET_ACTIVITIES);
             versionCode = packageInfo.versionCode;
             Log.d("phonePeVersionCode", String.valueOf(versionCode));
             preferenceRepository.storePref("phonePeVersionCode",String.valueOf(versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PHONEPE :", String.format("failed to get package info for package name = {%s}, exception message = {%s}", phonePePackage, e.getMessage()));
        }
        if (packageInfo == null) {
            return false;
        }
        else if (versionCode > 94033) {
            Uri uri = Uri.parse(String.format("%s://%s", "upi", "pay"));
            Intent upiIntent = new Intent();
            upiIntent.setData(uri);
            List<ResolveInfo> activities = pm.queryIntentActivities(upiIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (activities != null) {
                for (ResolveInfo info : activities) {
                    String packageName = info.activityInfo.packageName;
                    if (packageName != null && !packageName.isEmpty() && phonePePackage.matches(packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String getPhonePePackage(String stage) {
        // "TEST" (case ignored) selects the preprod package, as in doesPhonePeExist.
        return stage.equalsIgnoreCase("TEST") ? "com.phonepe.app.preprod" : "com.phonepe.app";
    }
}
