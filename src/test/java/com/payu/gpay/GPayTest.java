/*
 * Drives the GPay singleton. checkForPaymentAvailability answers through the callback, first false
 * while Google Pay's package is missing and then true once Robolectric's package manager lists it.
 * makePayment then starts an Intent aimed at that package, whose data URI carries the amount and
 * the transaction reference tr. Payer.decide approves that reference at the gateway, after which
 * onPaymentSuccess receives the gateway's JSON. Both hashes are SHA-512 of pipe-joined fields
 * ending in the merchant salt.
 */
package com.payu.gpay;

import static com.payu.checkoutpro.Merchant.await;
import static com.payu.checkoutpro.Merchant.sha512;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import com.cashfree.pg.Payer;
import com.payu.checkoutpro.Merchant;
import com.payu.gpay.callbacks.PayUGPayCallback;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GPayTest {

    static class Callback extends PayUGPayCallback {
        /**
         * Availability is stored as "isAvailable message" so one string comparison checks both the
         * flag and its text.
         */
        final AtomicReference<String> available = new AtomicReference<>(), paid = new AtomicReference<>();

        @Override
        public void isPaymentOptionAvailable(boolean isAvailable, String message) {
            available.set(isAvailable + " " + message);
        }

        @Override
        public void onPaymentSuccess(String payuResponse) {
            paid.set(payuResponse);
        }
    }

    @Test
    public void checksGooglePayAndPaysThroughIt() throws Exception {
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String command = "payment_related_details_for_mobile_sdk";
        String check = "key=" + Merchant.KEY + "&var1=default";
        // The hash covers key, command and var1 from the check string, in that order, followed by
        // the salt.
        String hash = sha512(Merchant.KEY + "|" + command + "|default|" + Merchant.SALT);

        Callback notInstalled = new Callback();
        GPay.getInstance().checkForPaymentAvailability(activity, notInstalled, command, hash, check);
        // Read without await: the missing package is reported synchronously, before any request.
        assertEquals("false Google Pay is not installed", notInstalled.available.get());

        // Robolectric's package manager stands in for the Google Pay app
        PackageInfo app = new PackageInfo();
        app.packageName = PaymentDispatcher.GPAY_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(app);
        Callback callback = new Callback();
        GPay.getInstance().checkForPaymentAvailability(activity, callback, command, hash, check);
        // With the package present the answer is awaited, so it arrives asynchronously.
        assertEquals("true Google Pay is available", await(callback.available::get));

        String payment = "key=" + Merchant.KEY + "&txnid=txn_gpay&amount=100.00&productinfo=Stand-in%20T-shirt&firstname=Asha"
                + "&email=asha%40example.com&hash=" + sha512(Merchant.KEY + "|txn_gpay|100.00|Stand-in T-shirt|Asha|asha@example.com|||||||||||" + Merchant.SALT);
        GPay.getInstance().makePayment(activity, "https://test.gateway.example/_payment", callback, payment, new View(activity));
        Intent toGooglePay = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(PaymentDispatcher.GPAY_PACKAGE, toGooglePay.getPackage());
        // tr is the reference the gateway knows the payment by, and it forms the path passed to
        // Payer.decide.
        String tr = toGooglePay.getData().getQueryParameter("tr");
        assertEquals("100.00", toGooglePay.getData().getQueryParameter("am"));

        // the payer approves in Google Pay, which tells the gateway
        Payer.decide("https://test.gateway.example/_payment/" + tr, true);
        JSONObject response = new JSONObject(await(callback.paid::get));
        assertEquals("success", response.getString("status"));
        // The success JSON names TEZ as the bank code and sets retry to false.
        assertEquals("TEZ", response.getString("bankcode"));
        assertFalse(response.getBoolean("retry"));
        assertTrue(response.has("mihpayid"));
    }
}
