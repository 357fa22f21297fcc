/*
 * Uses the gateway's API layer without its screens. The layer is built from params and connected
 * to a transaction listener that hashes each request with GatewayMerchant.hash. It is then asked
 * in turn for payment options, card BIN details and a net banking payment. Each answer comes
 * through callbacks, so every request is followed by runMainThread before its results are used.
 * The list filled by onMoreOptionsFetched supplies the option to pay with, and the started browser
 * activity is built before payerPays completes the payment.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.payu.base.listeners.BaseTransactionListener;
import com.payu.base.listeners.HashGenerationListener;
import com.payu.base.listeners.OnFetchPaymentOptionsListener;
import com.payu.base.models.ErrorResponse;
import com.payu.base.models.PayUPaymentParams;
import com.payu.base.models.PaymentMode;
import com.payu.base.models.PaymentModel;
import com.payu.base.models.PaymentOption;
import com.payu.base.models.PayuToolbar;
import com.payu.checkoutpro.layers.PayUbizApiLayer;
import com.payu.custombrowser.CustomBrowser;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

/**
 * A merchant app on the gateway's API layer: builds it from its params, fetches the payment
 * options, looks up a card BIN, and pays by net banking (the payer pays on the bank page). The
 * merchant hashes each request with its salt, as its server would.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayApiLayerExample {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        PayUPaymentParams params = GatewayMerchant.params("100.00", "Stand-in T-shirt", "Asha", "asha@example.com");
        // Set on params before the layer is constructed from them.
        params.userCredential = "standin_user";
        PayUbizApiLayer layer = new PayUbizApiLayer(app, params);
        layer.connectListener(app, new BaseTransactionListener() {
            @Override
            public void generateHash(HashMap<String, String> map, HashGenerationListener listener) {
                // The hash name is printed so the output shows which requests needed a hash.
                System.out.println("merchant hashes " + map.get("hashName"));
                listener.onHashGenerated(GatewayMerchant.hash(map.get("hashName"), map.get("hashString")));
            }

            @Override
            public void showProgressDialog(boolean show) {
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                System.out.println("onError " + errorResponse.errorMessage);
            }

            @Override
            public void onPaymentSuccess(Object response) {
                System.out.println("onPaymentSuccess " + response);
            }

            @Override
            public void onPaymentFailure(Object response) {
                System.out.println("onPaymentFailure " + response);
            }

            @Override
            public void onPaymentCancel() {
                System.out.println("onPaymentCancel");
            }
        });

        // Filled by onMoreOptionsFetched and read only after the wait below; it is effectively
        // final so the anonymous listener can add to it.
        ArrayList<PaymentMode> more = new ArrayList<>();
        layer.fetchPaymentOptions(new OnFetchPaymentOptionsListener() {
            public void showProgressDialog(boolean show) {}
            public void onQuickOptionsFetched(ArrayList<PaymentMode> quick, boolean shouldAuthenticate) {
                for (PaymentMode mode : quick) System.out.println("quick option: " + mode.type + " " + mode.name);
            }
            public void onMoreOptionsFetched(ArrayList<PaymentMode> modes) {
                more.addAll(modes);
                for (PaymentMode mode : modes) {
                    StringBuilder names = new StringBuilder();
                    // Lists each option's bank name and marks those reported down.
                    for (PaymentOption o : mode.optionDetail) names.append(o.bankName).append(o.isBankDown ? " (down)" : "").append("; ");
                    System.out.println("more option: " + mode.type + " " + mode.name + ": " + names);
                }
            }
            public void onError(ErrorResponse errorResponse) {
                System.out.println("options error " + errorResponse.errorMessage);
            }
        });
        // Three seconds so both option callbacks and their hash requests finish before more is
        // read.
        GatewayMerchant.runMainThread(3000);

        // Prints the scheme, type, issuing bank, additional charge and GST percentage returned for
        // the BIN.
        layer.getCardBinInfo("411111", info -> System.out.println("BIN 411111: " + info.cardScheme + " " + info.cardType
                + " of " + info.issuingBank + ", charge " + info.additionalCharge + ", tax " + info.gst + "%"));
        GatewayMerchant.runMainThread(1500);

        PaymentModel model = new PaymentModel();
        // Pays with the first option of the second mode fetched; a shorter list throws
        // IndexOutOfBoundsException here.
        model.paymentOption = more.get(1).optionDetail.get(0);
        System.out.println("paying by " + model.paymentOption.paymentType + " " + model.paymentOption.bankName);
        PayuToolbar toolbar = new PayuToolbar();
        toolbar.title = "Pay 100.00";
        // The toolbar title is what the payment page is given to show.
        layer.makePayment(model, toolbar);
        GatewayMerchant.runMainThread(500);
        // The payment page is opened as a started activity, which is taken from the shadow and
        // built so it loads.
        Intent page = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(CustomBrowser.PaymentActivity.class, page).setup();
        GatewayMerchant.runMainThread(1500);

        // The payer completes the payment found by this run's transaction id.
        GatewayMerchant.payerPays(params.transactionId);
        GatewayMerchant.runMainThread(1500);
    }
}
