/*
 * Reads a one-time code from an incoming SMS through the Play services SMS User Consent flow. The
 * caller registers the broadcast receiver and then calls detectSMS to start listening. When a
 * matching SMS arrives, the receiver opens the system consent screen on the registering activity,
 * and the approved message comes back in that activity's result bundle. handleSMSResponse pulls
 * the code out of that bundle, and unregister removes the receiver once detection is no longer
 * needed.
 */
package com.cashfree.pg.framework.sms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cashfree.pg.utils.CLog;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSDetector implements SMSDetectorInterface {

    private static final String TAG = "SMS Detector";

    @Override
    public void detectSMS(final Activity context) {
        CLog.d(TAG, "Waiting for user to Approve SMS share");

        SmsRetrieverClient client = SmsRetriever.getClient(context);

        // Starts waiting for a matching SMS; the result is delivered via a Broadcast Intent with
        // action SmsRetriever#SMS_RETRIEVED_ACTION.
        client.startSmsUserConsent(null);
    }

    @Override
    public String handleSMSResponse(int otpLength, Bundle bundle) {
        CLog.d(TAG, "Handling SMS response");
        String message = bundle.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        String otp = "";
        // Matches a run of exactly otpLength digits with a word boundary on each side, so longer
        // digit runs are skipped: for otpLength 6, "Code 1234567 or 123456" yields "123456". Only
        // the first match is taken, and an empty string is returned when there is none.
        Matcher matcher = Pattern.compile("\\b\\d{" + otpLength + "}\\b").matcher(message);
        if (matcher.find()) {
            otp = message.substring(matcher.start(), matcher.end());
        }
        return otp;
    }

    @Override
    public void registerForSMSDetection(Context context) {
        CLog.d(TAG, "Registering for SMS Detection");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Requiring SmsRetriever.SEND_PERMISSION means only a broadcaster holding that permission
        // can deliver to this receiver, and the null handler runs onReceive on the main thread.
        context.registerReceiver(
                smsVerificationReceiver,
                intentFilter,
                SmsRetriever.SEND_PERMISSION,
                null);
    }

    /**
     * Kept as a field because registerForSMSDetection and unregister must pass the same instance
     * for unregistration to find it.
     */
    public final BroadcastReceiver smsVerificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                // Statuses other than SUCCESS and TIMEOUT are ignored.
                switch (smsRetrieverStatus.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get consent intent
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        try {
                            //navigating to user approval dialog
                            ((AppCompatActivity) context).startActivityForResult(consentIntent, 1021);
                        } catch (ActivityNotFoundException ignored) {
                        }
                        break;
                    case CommonStatusCodes.TIMEOUT:
                        CLog.d(TAG, "Unable to read SMS because of timeout");
                        break;
                }
            }
        }
    };

    @Override
    public void unregister(Context context) {
        // Exceptions are swallowed, so calling this when the receiver is not registered, or
        // calling it twice, does nothing.
        try {
            context.unregisterReceiver(smsVerificationReceiver);
        } catch (Exception ignored) {
        }
    }
}
