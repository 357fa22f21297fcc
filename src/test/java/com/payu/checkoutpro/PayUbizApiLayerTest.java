/*
 * Exercises PayUbizApiLayer under Robolectric with StandInServer answering its requests. Each test
 * builds a layer on a fresh Activity with the shared Merchant as its listener, usually fetches
 * payment options first, then makes one API call and waits for that call's listener. The fetch
 * comes first because later calls read what it left behind, such as bank-down flags and charges
 * from the checkout details and the offer and EMI data. Answers arrive through volatile fields and
 * AtomicReference holders that Merchant.await waits on. The merchant records the hash names it was
 * asked for and the next checkout state, and assertions read both.
 */
package com.payu.checkoutpro;

import static com.payu.checkoutpro.Merchant.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import com.payu.base.listeners.OnCheckOfferDetailsListener;
import com.payu.base.listeners.OnDeleteSavedOptionListener;
import com.payu.base.listeners.OnEmiDetailsListener;
import com.payu.base.listeners.OnFetchPaymentOptionsListener;
import com.payu.base.listeners.OnIFSCDetailsListener;
import com.payu.base.listeners.OnLookupApiListener;
import com.payu.base.models.ApiResponse;
import com.payu.base.models.CardOption;
import com.payu.base.models.EMIOption;
import com.payu.base.models.EmiType;
import com.payu.base.models.ImageParam;
import com.payu.base.models.PayUOfferDetails;
import com.payu.base.models.PaymentModel;
import com.payu.base.models.PaymentOption;
import com.payu.base.models.PaymentState;
import com.payu.base.models.SavedCardOption;
import com.payu.base.models.SodexoCardOption;
import com.payu.base.models.UPIOption;
import com.payu.base.models.WalletOption;
import com.payu.checkoutpro.utils.CheckoutState;
import com.payu.india.Model.IFSCCodeDetails;
import com.payu.ui.SdkUiInitializer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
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
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayUbizApiLayerTest {
    /**
     * A new Activity is built in setUp for every test and used as the context of every layer that
     * test creates.
     */
    private Activity activity;
    /**
     * JUnit makes a new test instance per test method, so the hash names and states this merchant
     * records never carry over between tests.
     */
    private final Merchant merchant = new Merchant();

    @Before
    public void setUp() throws Exception {
        // Started before any layer exists so that layer requests get answers. start() is also
        // called later only to reach the running server's request log, which shows it hands back
        // the running instance.
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Connecting the merchant is what lets the layer ask for hashes and report state changes.
     * refusesABadAmountOrPhone skips this helper because its constructor throws before a listener
     * could matter.
     */
    private PayUbizApiLayer layer(PayUPaymentParams params, PayUCheckoutProConfig config) {
        PayUbizApiLayer layer = new PayUbizApiLayer(activity, params, config);
        layer.connectListener(activity, merchant);
        return layer;
    }

    /** What fetchPaymentOptions hands its listener. */
    static class Options implements OnFetchPaymentOptionsListener {
        /**
         * Volatile because the callbacks can run on a thread other than the one polling in await.
         * A field stays null until its callback has run.
         */
        volatile ArrayList<PaymentMode> quick, more;
        volatile ErrorResponse error;

        public void showProgressDialog(boolean show) {}
        /**
         * shouldAuthenticate is ignored, and only the list is kept.
         */
        public void onQuickOptionsFetched(ArrayList<PaymentMode> quickOptions, boolean shouldAuthenticate) { quick = quickOptions; }
        public void onMoreOptionsFetched(ArrayList<PaymentMode> moreOptions) { more = moreOptions; }
        public void onError(ErrorResponse errorResponse) { error = errorResponse; }
    }

    /**
     * The wait ends on more options or on an error, so a failed fetch returns instead of waiting
     * forever. Callers check error themselves.
     */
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
        // The first quick option holds saved cards, and its first detail is the HDFC saved card
        // with its token.
        assertEquals("tok_hdfc_1111", ((com.payu.base.models.SavedCardOption) options.quick.get(0).optionDetail.get(0)).cardToken);
        ArrayList<PaymentType> types = new ArrayList<>();
        for (PaymentMode mode : options.more) types.add(mode.type);
        // The order of the more-options modes is asserted as well as their presence.
        assertEquals(java.util.Arrays.asList(PaymentType.CARD, PaymentType.NB, PaymentType.WALLET, PaymentType.UPI, PaymentType.EMI), types);
        // the bank status and charges come from the checkout details
        PaymentMode nb = options.more.get(1);
        // The bank at index 2 is marked down, and the one at index 3 carries an additional charge
        // of 3.0.
        assertTrue(nb.optionDetail.get(2).isBankDown);
        assertEquals(3.0, nb.optionDetail.get(3).additionalCharge, 0.001);
        // Both the payment-details hash and the checkout-details hash must have been requested
        // from the merchant during the fetch.
        assertTrue(merchant.hashNames.containsAll(java.util.Arrays.asList("payment_related_details_for_mobile_sdk", "get_checkout_details")));

        AtomicReference<CardBinInfo> bin = new AtomicReference<>();
        // BIN 411111 resolves to a Visa credit card with a 2.5 charge, 18 GST and its bank up.
        layer.getCardBinInfo("411111", bin::set);
        await(bin::get);
        assertEquals(CardScheme.VISA, bin.get().cardScheme);
        assertEquals(CardType.CC, bin.get().cardType);
        assertEquals(2.5, bin.get().additionalCharge, 0.001);
        assertEquals(18.0, bin.get().gst, 0.001);
        assertFalse(bin.get().isBankDown);
        // a device whose language writes decimals with a comma reads the charge all the same
        Locale device = Locale.getDefault();
        // Locale.setDefault is global to the JVM. German formats 2.5 as "2,5", so a
        // locale-dependent number parse would misread the charge. The finally block restores the
        // device locale so that other tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            AtomicReference<CardBinInfo> comma = new AtomicReference<>();
            layer.getCardBinInfo("411111", comma::set);
            assertEquals(2.5, await(comma::get).additionalCharge, 0.001);
        } finally {
            Locale.setDefault(device);
        }

        // a card of a bank the checkout details list as down
        AtomicReference<CardBinInfo> down = new AtomicReference<>();
        // 512345 is a debit card whose bank the checkout details list as down, so isBankDown is
        // true here but false for 411111.
        layer.getCardBinInfo("512345", down::set);
        await(down::get);
        assertEquals(CardType.DC, down.get().cardType);
        assertTrue(down.get().isBankDown);
        // an unknown BIN has no information
        AtomicReference<Boolean> unknown = new AtomicReference<>();
        // The callback receives null for an unknown BIN. It is turned into a Boolean because a
        // reference holding null would be indistinguishable from no answer yet.
        layer.getCardBinInfo("999999", info -> unknown.set(info == null));
        assertTrue(await(unknown::get));
    }

    @Test
    public void refusesABadAmountOrPhone() {
        PayUPaymentParams params = Merchant.params("txn_refused");
        // 0.50 is refused, and the message is thrown as a RuntimeException from the constructor
        // itself.
        params.amount = "0.50";
        try {
            new PayUbizApiLayer(activity, params);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Please enter a valid amount", e.getMessage());
        }
        // The amount is made valid again so that the second check fails on the phone alone: 98765
        // has five digits, not ten.
        params.amount = "100.00";
        params.phone = "98765";
        try {
            new PayUbizApiLayer(activity, params);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Please enter a valid 10 digit phone number", e.getMessage());
        }
    }

    @Test
    public void looksUpTheCardCurrencyBeforeAForeignCardPays() throws Exception {
        PayUPaymentParams params = Merchant.params("txn_mcp");
        // The access key goes into additionalParams before the layer is built, because the layer
        // reads the params at construction.
        params.additionalParams.put("merchantAccessKey", "standinMCP");
        PayUbizApiLayer layer = layer(params, new PayUCheckoutProConfig());
        // SdkUiInitializer.apiLayer is a static field, so setting it here makes this layer the one
        // it refers to.
        SdkUiInitializer.apiLayer = layer;
        fetch(layer);
        AtomicReference<CardBinInfo> bin = new AtomicReference<>();
        layer.getCardBinInfo("401288", bin::set);
        CardOption card = new CardOption();
        card.paymentType = PaymentType.CARD;
        card.cardNumber = "4012888888881881";
        card.cardBinInfo = await(bin::get);
        // The BIN info marks this card as not domestic, and that is the case this test covers.
        assertFalse(card.cardBinInfo.isDomestic);

        AtomicReference<Boolean> looked = new AtomicReference<>();
        // The listener stores true on success and false on error, so the awaited value tells the
        // two apart instead of timing out.
        layer.callLookupApi(card, new OnLookupApiListener() {
            public void showProgressDialog(boolean show) {}
            public void onLookupApiCalled() { looked.set(true); }
            public void onError(ErrorResponse errorResponse) { looked.set(false); }
        });
        // a payment asked for while the lookup runs waits for it, then asks for the currency
        PaymentModel model = new PaymentModel();
        model.paymentOption = card;
        // The second argument of makePayment is null.
        layer.makePayment(model, null);
        assertTrue(await(looked::get));
        await(() -> merchant.nextState);
        // The next state is MCP with two option entries. The first entry's convertedAmount,
        // "1.23", comes from the lookup answer.
        assertEquals(PaymentState.MCP, merchant.nextState.paymentFlowState.paymentState);
        assertEquals(2, merchant.nextState.paymentOptionList.size());
        assertEquals("1.23", ((CardOption) merchant.nextState.paymentOptionList.get(0)).convertedAmount);
        // The lookup needed its own hash from the merchant.
        assertTrue(merchant.hashNames.contains("lookup_api_hash"));
    }

    @Test
    public void checksOffersDeletesASavedCardAndFetchesEmiPlans() throws Exception {
        PayUCheckoutProConfig config = new PayUCheckoutProConfig();
        PayUOfferDetails offer = new PayUOfferDetails();
        offer.offerKey = "CARD10@8523";
        // the merchant offers it on UPI too, which the gateway does not allow
        offer.offerPaymentTypes = new ArrayList<>(Arrays.asList(PaymentType.CARD, PaymentType.UPI));
        // Offers are set on the config before the layer is built, and the layer takes the config
        // at construction.
        config.setOfferDetails(new ArrayList<>(Collections.singletonList(offer)));
        PayUbizApiLayer layer = layer(Merchant.params("txn_offers"), config);
        fetch(layer);

        CardOption card = new CardOption();
        card.paymentType = PaymentType.CARD;
        card.cardNumber = "4111111111111111";
        AtomicReference<PaymentMode> offered = new AtomicReference<>();
        OnCheckOfferDetailsListener offerListener = new OnCheckOfferDetailsListener() {
            public void onOfferDetailsReceived(PaymentMode paymentMode) { offered.set(paymentMode); }
            public void onError(ErrorResponse errorResponse) { fail(errorResponse.errorMessage); }
            public void showProgressDialog(boolean show) {}
        };
        layer.checkOfferDetails(card, offerListener);
        // The card check answers with a PaymentMode whose name is the offer text.
        assertEquals("Save ₹10 on this order", await(offered::get).name);
        UPIOption upi = new UPIOption();
        upi.paymentType = PaymentType.UPI;
        upi.vpa = "asha@upi";
        // The holder is cleared so that await waits for the UPI answer rather than returning the
        // card's PaymentMode.
        offered.set(null);
        layer.checkOfferDetails(upi, offerListener);
        // For UPI the mode comes back without a name, and CheckoutState's allowed offer keys end
        // up empty.
        assertNull(await(offered::get).name);
        assertTrue(CheckoutState.INSTANCE.getAllowedOfferKeys().isEmpty());

        SavedCardOption saved = new SavedCardOption();
        saved.paymentType = PaymentType.CARD;
        saved.cardToken = "tok_axis_2346";
        AtomicReference<String> deleted = new AtomicReference<>();
        OnDeleteSavedOptionListener deleteListener = new OnDeleteSavedOptionListener() {
            public void onDeletedSuccessfully() { deleted.set("deleted"); }
            public void onError(ErrorResponse errorResponse) { deleted.set(errorResponse.errorMessage); }
            public void showProgressDialog(boolean show) {}
        };
        // The first delete succeeds. Repeating it with the same token reaches onError, and the
        // server's "Card not found" text is shown.
        layer.deleteSavedOption(saved, deleteListener);
        assertEquals("deleted", await(deleted::get));
        deleted.set(null);
        layer.deleteSavedOption(saved, deleteListener);
        assertEquals("Card not found", await(deleted::get));

        AtomicReference<ArrayList<PaymentOption>> emi = new AtomicReference<>();
        OnEmiDetailsListener emiListener = new OnEmiDetailsListener() {
            public void emiDetailsReceived(ArrayList<PaymentOption> emiList) { emi.set(emiList); }
            public void showProgressDialog(boolean show) {}
        };
        layer.emiDetails(emiListener);
        ArrayList<PaymentOption> groups = await(emi::get);
        // Plans are grouped by card kind. The first group is Credit Card, its first option is an
        // HDFC CC plan, and that plan's first entry, three months, has emiAmount "34.06".
        assertEquals("Credit Card", groups.get(0).bankName);
        EMIOption hdfc = (EMIOption) groups.get(0).optionList.get(0);
        assertEquals(EmiType.CC, hdfc.emiType);
        HashMap<?, ?> threeMonths = (HashMap<?, ?>) hdfc.optionList.get(0).otherParams;
        assertEquals("34.06", threeMonths.get("emiAmount"));
        // the plans are kept: a second call is answered without a request
        int requests = StandInServer.start().requests().size();
        emi.set(null);
        layer.emiDetails(emiListener);
        // Read without await: the cached plans reach the listener synchronously inside emiDetails,
        // before it returns.
        assertEquals(groups, emi.get());
        assertEquals(requests, StandInServer.start().requests().size());
        // CheckoutState.INSTANCE is a singleton. reset() clears the stored response and the
        // more-options list, which would otherwise outlive this layer.
        layer.reset();
        assertNull(CheckoutState.INSTANCE.getPayuResponse());
        assertNull(CheckoutState.INSTANCE.getMoreOptionsList());
    }

    @Test
    public void findsBranchesBalancesAndEligibility() throws Exception {
        PayUPaymentParams params = Merchant.params("txn_eligibility");
        // The Sodexo source id goes into additionalParams before construction, like the MCP access
        // key.
        params.additionalParams.put("SodexoSourceId", "src_standin_1");
        PayUbizApiLayer layer = layer(params, new PayUCheckoutProConfig());
        fetch(layer);

        AtomicReference<Object> branch = new AtomicReference<>();
        OnIFSCDetailsListener ifsc = new OnIFSCDetailsListener() {
            public void showProgressDialog(boolean show) {}
            public void onIFSCDetailsReceived(IFSCCodeDetails details) { branch.set(details); }
            public void onError(ErrorResponse errorResponse) { branch.set(errorResponse.errorMessage); }
        };
        layer.fetchIFSCDetails("HDFC0000001", ifsc);
        assertEquals("Fort", ((IFSCCodeDetails) await(branch::get)).branch);
        branch.set(null);
        // A well-formed code the server does not know is reported through onError with the
        // server's message.
        layer.fetchIFSCDetails("HDFC0000099", ifsc);
        assertEquals("Invalid IFSC code", await(branch::get));
        branch.set(null);
        layer.fetchIFSCDetails("12", ifsc);
        // Read without await: a code as short as "12" is rejected synchronously, and the message
        // includes the code.
        assertEquals("Invalid IFSC code 12", branch.get());

        Options balance = new Options();
        // The balance comes back through onQuickOptionsFetched, so the Options holder is reused
        // and the test waits on quick rather than on more.
        layer.getBalanceFromSodexo(balance);
        await(() -> balance.quick);
        assertEquals(PaymentType.SODEXO, balance.quick.get(0).type);
        assertEquals("750.00", ((SodexoCardOption) balance.quick.get(0).optionDetail.get(0)).balance);

        UPIOption vpa = new UPIOption();
        vpa.paymentType = PaymentType.UPI;
        vpa.vpa = "asha@upi";
        assertTrue(eligible(layer, vpa));
        vpa.vpa = "asha@nowhere";
        assertFalse(eligible(layer, vpa));
        EMIOption cardless = new EMIOption();
        cardless.paymentType = PaymentType.EMI;
        cardless.phoneNumber = "9876543210";
        // Cardless EMI is marked by subType in otherParams, and eligibility is judged by the phone
        // number: 9876543210 passes and 9123456789 does not.
        cardless.otherParams = new HashMap<>(Map.of("subType", "cardless", "emiCode", "BAJFIN3", "bankCode", "BAJFIN3"));
        assertTrue(eligible(layer, cardless));
        cardless.phoneNumber = "9123456789";
        assertFalse(eligible(layer, cardless));
        WalletOption wallet = new WalletOption();
        wallet.paymentType = PaymentType.WALLET;
        wallet.phoneNumber = "9876543210";
        assertTrue(eligible(layer, wallet));
    }

    /**
     * Returns the status flag of the ApiResponse given to the listener, after waiting for it to
     * arrive.
     */
    private static boolean eligible(PayUbizApiLayer layer, PaymentOption option) throws InterruptedException {
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        layer.verifyEligibilityAPI(option, answer::set);
        return await(answer::get).status;
    }

    @Test
    public void fetchesLogosAndEnforcesTheMerchantsRules() throws Exception {
        PayUCheckoutProConfig config = new PayUCheckoutProConfig();
        HashMap<String, String> creditOnly = new HashMap<>(Map.of("payment_type", "CARD", "card_type", "CC"));
        // Only credit cards are allowed: payment_type CARD with card_type CC.
        config.setEnforcePaymentList(new ArrayList<>(Collections.singletonList(creditOnly)));
        PayUbizApiLayer layer = layer(Merchant.params("txn_rules"), config);
        // The enforced state is known before any fetch, so it is derived from the config alone.
        assertEquals(PaymentState.CARD, layer.getEnforcedState());
        fetch(layer);

        AtomicReference<CardBinInfo> debit = new AtomicReference<>();
        layer.getCardBinInfo("508500", debit::set);
        // 508500 is not a credit card, so its BIN info carries the refusal message, while 411111
        // carries none.
        assertEquals("This payment mode is not allowed", await(debit::get).message);
        AtomicReference<CardBinInfo> credit = new AtomicReference<>();
        layer.getCardBinInfo("411111", credit::set);
        assertNull(await(credit::get).message);

        PaymentOption hdfc = new PaymentOption();
        hdfc.paymentType = PaymentType.NB;
        hdfc.otherParams = new HashMap<>(Map.of("bankCode", "HDFC"));
        AtomicReference<Bitmap> logo = new AtomicReference<>();
        // The layer gets the option, a flag and a fallback drawable. The HDFC logo from the server
        // is 24 pixels wide.
        layer.getImageForPaymentOption(new ImageParam(hdfc, false, android.R.drawable.ic_menu_help), logo::set);
        assertEquals(24, await(logo::get).getWidth());
        // no logo on the server: the default drawable
        PaymentOption sbi = new PaymentOption();
        sbi.paymentType = PaymentType.NB;
        sbi.otherParams = new HashMap<>(Map.of("bankCode", "SBIB"));
        AtomicReference<Bitmap> fallback = new AtomicReference<>();
        layer.getImageForPaymentOption(new ImageParam(sbi, false, android.R.drawable.ic_menu_help), fallback::set);
        // SBIB has no logo on the server, so the fallback drawable is used, and any width other
        // than 24 shows that.
        assertTrue(await(fallback::get).getWidth() != 24);
        // a card whose BIN is not known yet has no scheme: the default drawable
        AtomicReference<Bitmap> scheme = new AtomicReference<>();
        // The flag is true and the CardOption has no BIN info, so no scheme can be looked up.
        layer.getImageForPaymentOption(new ImageParam(new CardOption(), true, android.R.drawable.ic_menu_help), scheme::set);
        assertTrue(await(scheme::get).getWidth() != 24);
    }
}
