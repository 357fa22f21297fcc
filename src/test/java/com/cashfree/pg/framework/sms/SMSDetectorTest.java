/*
 * Checks SMSDetector's flow: register a receiver on the activity, start detection, open the
 * consent intent for a result when the retrieval broadcast arrives, then take the OTP out of the
 * returned message. retrieved() delivers the broadcast by hand to each receiver registered for the
 * action with the send permission, so a receiver that was unregistered, or registered without that
 * permission, gets nothing.
 */
package com.cashfree.pg.framework.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SMSDetectorTest {

    private AppCompatActivity activity;
    private final SMSDetector detector = new SMSDetector();
    /**
     * Carried as the consent extra; its action lets the test recognise it once it has been
     * started.
     */
    private final Intent consent = new Intent("consent-dialog");

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Play services' part: the broadcast it sends once an SMS arrived or the wait timed out, to each
     * receiver registered for it with its permission. Android hands a receiver the context it was
     * registered on, here the activity.
     */
    private void retrieved(int statusCode) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode));
        intent.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        for (ShadowApplication.Wrapper registered : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            // A receiver registered without SmsRetriever.SEND_PERMISSION is skipped.
            if (registered.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION)
                    && SmsRetriever.SEND_PERMISSION.equals(registered.broadcastPermission)) {
                registered.broadcastReceiver.onReceive(activity, intent);
            }
        }
    }

    private static Bundle sms(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        return bundle;
    }

    @Test
    public void consentedSmsGivesTheOtp() {
        detector.registerForSMSDetection(activity);
        detector.detectSMS(activity);

        retrieved(CommonStatusCodes.SUCCESS);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The consent dialog is started for a result with request code 1021.
        assertEquals(1021, started.requestCode);
        assertEquals("consent-dialog", started.intent.getAction());
        // With length 6 the six-digit run is returned, and the four-digit 2112 in the same message
        // is passed over.
        assertEquals("123456", detector.handleSMSResponse(6, sms("Your code 123456 is valid for 2112 seconds")));
    }

    @Test
    public void timeoutAndUnregisteredReceiverOpenNothing() {
        detector.registerForSMSDetection(activity);
        // A TIMEOUT status opens nothing; after unregister the same success broadcast finds no
        // receiver.
        retrieved(CommonStatusCodes.TIMEOUT);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        detector.unregister(activity);
        retrieved(CommonStatusCodes.SUCCESS);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void otpMustBeAWholeNumberOfTheGivenLength() {
        // Neither 1234567, seven digits, nor 12345, five digits, has exactly six digits, so no OTP
        // is returned.
        assertEquals("", detector.handleSMSResponse(6, sms("Ref 1234567 and 12345")));
    }
}
