/*
 * Contract for reading a one-time code from SMS: register a receiver, start consent-based
 * detection, extract the code, then unregister.
 */
package com.cashfree.pg.framework.sms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public interface SMSDetectorInterface {
    //user consent for sms detection
    void detectSMS(Activity activity);

    String handleSMSResponse(final int smsLength, Bundle bundle);

    void registerForSMSDetection(Context context);

    void unregister(Context context);
}
