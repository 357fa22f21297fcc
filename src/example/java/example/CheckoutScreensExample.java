/*
 * Drives the gateway's checkout screens with Robolectric. CheckoutPro.open starts an activity,
 * which is built from its recorded intent, and the hash callback answers each request through
 * GatewayMerchant.hash. tap finds a button by the start of its label on whatever is on top: the
 * latest dialog while it is showing, else the activity window. This lets a sheet opened by one tap
 * receive the next. After Pay, the started browser activity is built, payerPays completes the
 * payment by transaction id, and whether the checkout is finishing is printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.payu.base.models.ErrorResponse;
import com.payu.base.models.PayUPaymentParams;
import com.payu.checkoutpro.models.PayUCheckoutProConfig;
import com.payu.custombrowser.CustomBrowser;
import com.payu.ui.CheckoutPro;
import com.payu.ui.model.listeners.PayUCheckoutProListener;
import com.payu.ui.model.listeners.PayUHashGenerationListener;
import com.payu.ui.view.activities.CheckoutActivity;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInServer;

/**
 * A merchant app opens the checkout screens; the payer reads the options, picks net banking and a
 * bank, pays on the sheet, and pays on the bank page. The merchant hashes with its salt.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutScreensExample {
    /** Every button on the screen, in order; the one whose text starts so is tapped. */
    private static Button buttons(View view, String tap, StringBuilder seen) {
        // Depth-first search. Every visible Button is appended to seen in tree order, and the
        // first whose text starts with tap is returned. Null is returned when none matches.
        Button found = null;
        // isShown needs the view and all its ancestors visible, so buttons in hidden parts of the
        // tree are neither listed nor tapped.
        if (view instanceof Button && view.isShown()) {
            seen.append("[").append(((Button) view).getText()).append("] ");
            if (((Button) view).getText().toString().startsWith(tap)) found = (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = buttons(((ViewGroup) view).getChildAt(i), tap, seen);
                // Keeps the earliest match, but the recursion still visits every child so seen
                // lists all the buttons.
                if (found == null) found = b;
            }
        }
        return found;
    }

    private static void tap(Activity screen, String text) throws InterruptedException {
        // The latest dialog may already be dismissed, so its window is searched only while it is
        // showing and the activity's window otherwise.
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = sheet != null && sheet.isShowing() ? sheet.getWindow().getDecorView() : screen.getWindow().getDecorView();
        StringBuilder seen = new StringBuilder();
        Button button = buttons(root, text, seen);
        System.out.println("screen shows " + seen + "; the payer taps " + text);
        // When no label matches, button is null and this call throws NullPointerException, ending
        // the run with the listed buttons already printed.
        button.performClick();
        // One second of looper runs lets the click's effects, such as a new sheet, appear before
        // the next tap searches for a label.
        GatewayMerchant.runMainThread(1000);
    }

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        PayUPaymentParams params = GatewayMerchant.params("250.00", "Stand-in mug", "Ravi", "ravi@example.com");
        PayUCheckoutProConfig config = new PayUCheckoutProConfig();
        config.setMerchantName("Stand-in Merchant");
        CheckoutPro.open(app, params, config, new PayUCheckoutProListener() {
            // Each request for a hash carries a name and a string; the reply maps that name to the
            // salted digest.
            public void generateHash(HashMap<String, String> map, PayUHashGenerationListener listener) {
                listener.onHashGenerated(GatewayMerchant.hash(map.get("hashName"), map.get("hashString")));
            }
            public void onPaymentSuccess(Object response) { System.out.println("merchant: onPaymentSuccess " + response); }
            public void onPaymentFailure(Object response) { System.out.println("merchant: onPaymentFailure " + response); }
            public void onPaymentCancel(boolean isTxnInitiated) { System.out.println("merchant: onPaymentCancel " + isTxnInitiated); }
            public void onError(ErrorResponse errorResponse) { System.out.println("merchant: onError " + errorResponse.errorMessage); }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        GatewayMerchant.runMainThread(3000);
        // Merchant name and total are read from the checkout's view model live data rather than
        // from its views.
        System.out.println("checkout: " + checkout.viewModel.getMerchantNameLiveData().getValue() + ", total "
                + checkout.viewModel.getTotalAmountLiveData().getValue());
        tap(checkout, "Net Banking");
        tap(checkout, "HDFC Bank");
        tap(checkout, "Pay");
        // Pay starts the browser activity; building it lets it open the payment page before the
        // payer acts.
        Robolectric.buildActivity(CustomBrowser.PaymentActivity.class, shadowOf(checkout).getNextStartedActivity()).setup();
        GatewayMerchant.runMainThread(1000);

        // The payment is found through the params' transaction id, the same id the checkout was
        // opened with.
        GatewayMerchant.payerPays(params.transactionId);
        GatewayMerchant.runMainThread(1500);
        // True once the checkout has closed itself after the result reached it.
        System.out.println("checkout closed: " + checkout.isFinishing());
    }
}
