package com.cashfree.pg.ui.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cashfree.pg.PreviousHandler;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.CashfreeNativeCheckoutActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CFPaymentGatewayServiceTest {

    private StandInServer server;
    private Activity merchant;
    private JSONObject order;
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        PreviousHandler.install();
        server = StandInServer.start();
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
        CFPaymentGatewayService.getInstance().setCheckoutCallback(new CFCheckoutResponseCallback() {
            @Override public void onPaymentVerify(String orderID) { answers.add("verify " + orderID); }
            @Override public void onPaymentFailure(CFErrorResponse error, String orderID) { answers.add("failure " + error.getCode() + " " + orderID); }
        });
        order = server.createOrder(149.0, Map.of("customer_phone", "9999999999"));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private CashfreeNativeCheckoutActivity open(String orderId) throws Exception {
        CFSession session = new CFSession.CFSessionBuilder().setOrderId(orderId)
                .setOrderToken(order.getString("order_token")).setEnvironment(CFSession.Environment.SANDBOX).build();
        CFPaymentGatewayService.getInstance().doPayment(merchant, new CFDropCheckoutPayment.CFDropCheckoutPaymentBuilder().setSession(session).build());
        Intent intent = shadowOf(merchant).getNextStartedActivity();
        return Robolectric.buildActivity(CashfreeNativeCheckoutActivity.class, intent).setup().get();
    }

    @Test
    public void checkoutShowsTheEnabledSections() throws Exception {
        CashfreeNativeCheckoutActivity checkout = open(order.getString("order_id"));
        ViewGroup content = checkout.findViewById(R.id.llc_content);
        await(() -> content.getChildCount() == 5);
        assertEquals(View.GONE, checkout.findViewById(R.id.cf_loader).getVisibility());
    }
}
