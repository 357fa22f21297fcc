package com.payu.checkoutpro;

import static com.payu.checkoutpro.Merchant.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import com.payu.base.listeners.OnFetchPaymentOptionsListener;
import com.payu.base.models.CardBinInfo;
import com.payu.base.models.CardScheme;
import com.payu.base.models.CardType;
import com.payu.base.models.ErrorResponse;
import com.payu.base.models.PayUPaymentParams;
import com.payu.base.models.PaymentMode;
import com.payu.base.models.PaymentType;
import com.payu.checkoutpro.layers.PayUbizApiLayer;
import com.payu.checkoutpro.models.PayUCheckoutProConfig;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayUbizApiLayerTest {
    private Activity activity;
    private final Merchant merchant = new Merchant();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PayUbizApiLayer layer(PayUPaymentParams params, PayUCheckoutProConfig config) {
        PayUbizApiLayer layer = new PayUbizApiLayer(activity, params, config);
        layer.connectListener(activity, merchant);
        return layer;
    }

    /** What fetchPaymentOptions hands its listener. */
    static class Options implements OnFetchPaymentOptionsListener {
        volatile ArrayList<PaymentMode> quick, more;
        volatile ErrorResponse error;

        public void showProgressDialog(boolean show) {}
        public void onQuickOptionsFetched(ArrayList<PaymentMode> quickOptions, boolean shouldAuthenticate) { quick = quickOptions; }
        public void onMoreOptionsFetched(ArrayList<PaymentMode> moreOptions) { more = moreOptions; }
        public void onError(ErrorResponse errorResponse) { error = errorResponse; }
    }

    static Options fetch(PayUbizApiLayer layer) throws InterruptedException {
        Options options = new Options();
        layer.fetchPaymentOptions(options);
        await(() -> options.more != null || options.error != null);
        return options;
    }

    @Test
    public void fetchesPaymentOptionsAndCardBinInfo() throws Exception {
        PayUbizApiLayer layer = layer(Merchant.params("txn_options"), new PayUCheckoutProConfig());
        Options options = fetch(layer);
        assertNull(options.error);
        assertEquals(2, options.quick.size());
        assertEquals("tok_hdfc_1111", ((com.payu.base.models.SavedCardOption) options.quick.get(0).optionDetail.get(0)).cardToken);
        ArrayList<PaymentType> types = new ArrayList<>();
        for (PaymentMode mode : options.more) types.add(mode.type);
        assertEquals(java.util.Arrays.asList(PaymentType.CARD, PaymentType.NB, PaymentType.WALLET, PaymentType.UPI, PaymentType.EMI), types);
        // the bank status and charges come from the checkout details
        PaymentMode nb = options.more.get(1);
        assertTrue(nb.optionDetail.get(2).isBankDown);
        assertEquals(3.0, nb.optionDetail.get(3).additionalCharge, 0.001);
        assertTrue(merchant.hashNames.containsAll(java.util.Arrays.asList("payment_related_details_for_mobile_sdk", "get_checkout_details")));

        AtomicReference<CardBinInfo> bin = new AtomicReference<>();
        layer.getCardBinInfo("411111", bin::set);
        await(bin::get);
        assertEquals(CardScheme.VISA, bin.get().cardScheme);
        assertEquals(CardType.CC, bin.get().cardType);
        assertEquals(2.5, bin.get().additionalCharge, 0.001);
        assertEquals(18.0, bin.get().gst, 0.001);
        assertFalse(bin.get().isBankDown);
    }
}
