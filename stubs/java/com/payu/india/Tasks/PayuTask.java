/* Stand-in for the outside gateway client library (com.payu.india): only the members this project calls; its tasks make real HTTPS calls to the gateway hosts (the stand-in server in tests). */
package com.payu.india.Tasks;

import android.os.Handler;
import android.os.Looper;
import com.payu.india.Model.*;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One gateway call: posts PayuConfig.data (a form, or JSON when it starts with '{') to the gateway
 * of the config's environment (0 = production) off the main thread, parses the JSON answer into a
 * PayuResponse and hands it over on the main thread.
 */
public abstract class PayuTask {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final String path;

    protected PayuTask(String path) {
        this.path = path;
    }

    protected abstract void onResponse(PayuResponse response);

    public void execute(PayuConfig config) {
        String host = config.environment == 0 ? "secure.gateway.example" : "test.gateway.example";
        run("https://" + host + path, config.data);
    }

    void run(String url, String body) {
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            PayuResponse response;
            try {
                response = parse(new JSONObject(send(url, body)));
            } catch (Exception e) {
                response = new PayuResponse();
                response.responseStatus = status(-1, "ERROR", String.valueOf(e.getMessage()));
            }
            PayuResponse result = response;
            main.post(() -> onResponse(result));
        });
    }

    static String send(String url, String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static PostData status(int code, String status, String result) {
        PostData postData = new PostData();
        postData.code = code;
        postData.status = status;
        postData.result = result;
        return postData;
    }

    /** The gateway's JSON: status (1 ok), msg, code, and whichever sections the command returned. */
    static PayuResponse parse(JSONObject json) {
        PayuResponse r = new PayuResponse();
        boolean ok = json.optInt("status") == 1;
        r.responseStatus = status(ok ? 0 : json.optInt("code", 5), ok ? "SUCCESS" : "ERROR", json.optString("msg"));
        JSONObject card = json.optJSONObject("cardInformation");
        if (card != null) {
            r.isCardInformationAvailable = true;
            r.cardInformation = new CardInformation();
            r.cardInformation.isDomestic = card.optBoolean("isDomestic");
            r.cardInformation.isSiSupported = card.optBoolean("isSiSupported");
            r.cardInformation.cardType = card.optString("cardType");
            r.cardInformation.cardCategory = card.optString("cardCategory");
            r.cardInformation.issuingBank = card.optString("issuingBank");
        }
        r.downIssuingBanks = strings(json.optJSONArray("downIssuingBanks"));
        if (json.has("retryCount")) {
            r.merchantInfo = new MerchantInfo();
            r.merchantInfo.retryCount = json.optInt("retryCount");
        }
        JSONObject tax = json.optJSONObject("taxSpecification");
        if (tax != null) {
            r.taxSpecification = new TaxSpecification();
            r.taxSpecification.ccTaxValue = tax.optString("cc");
            r.taxSpecification.dcTaxValue = tax.optString("dc");
            r.taxSpecification.mealCardTaxValue = tax.optString("mealCard");
        }
        r.creditCard = details(json.optJSONArray("creditCard"));
        r.debitCard = details(json.optJSONArray("debitCard"));
        r.mealCard = details(json.optJSONArray("mealCard"));
        r.netBanks = details(json.optJSONArray("netBanks"));
        r.wallet = details(json.optJSONArray("wallet"));
        r.upi = details(json.optJSONArray("upi"));
        JSONArray si = json.optJSONArray("siSupport");
        r.isCreditCardAvailable = r.creditCard != null && !r.creditCard.isEmpty();
        r.isDebitCardAvailable = r.debitCard != null && !r.debitCard.isEmpty();
        r.isSodexoAvailable = r.mealCard != null && !r.mealCard.isEmpty();
        r.isNetBanksAvailable = r.netBanks != null && !r.netBanks.isEmpty();
        r.isWalletAvailable = r.wallet != null && !r.wallet.isEmpty();
        r.isUpiAvailable = r.upi != null && !r.upi.isEmpty();
        r.isCreditCardAvailableFoSI = r.isCreditCardAvailable && contains(si, "CC");
        r.isDebitCardAvailableFoSI = r.isDebitCardAvailable && contains(si, "DC");
        r.isUPIAvailableFoSI = r.isUpiAvailable && contains(si, "UPI");
        JSONArray stored = json.optJSONArray("storedCards");
        if (stored != null) {
            r.storedCards = new ArrayList<>();
            for (int i = 0; i < stored.length(); i++) r.storedCards.add(storedCard(stored.optJSONObject(i)));
            r.isStoredCardsAvailable = !r.storedCards.isEmpty();
        }
        JSONArray emi = json.optJSONArray("emi");
        if (emi != null) {
            r.emi = new ArrayList<>();
            for (int i = 0; i < emi.length(); i++) {
                JSONObject o = emi.optJSONObject(i);
                Emi e = new Emi();
                e.bankCode = o.optString("bankCode");
                e.bankName = o.optString("bankName");
                e.bankShortName = o.optString("bankShortName");
                e.emiType = o.optString("emiType");
                e.tenure = o.optString("tenure");
                e.interestRate = o.optString("interestRate");
                e.emiAmount = o.optString("emiAmount");
                e.emiInterestPaid = o.optString("emiInterestPaid");
                e.additionalCharge = o.optString("additionalCharge", "0");
                r.emi.add(e);
                r.isCCEmiAvailable |= "cc".equals(e.emiType);
                r.isDCEmiAvailable |= "dc".equals(e.emiType);
                r.isCardLessEmiAvailable |= "cardless".equals(e.emiType);
            }
        }
        r.offers = offers(json.optJSONArray("offers"));
        JSONObject lookup = json.optJSONObject("lookupDetails");
        if (lookup != null) {
            r.lookupDetails = new LookupDetails();
            r.lookupDetails.supportedCardSchemes = strings(lookup.optJSONArray("supportedCardSchemes"));
            r.lookupDetails.mcpConversionBeans = new ArrayList<>();
            JSONArray beans = lookup.optJSONArray("mcpConversionBeans");
            for (int i = 0; beans != null && i < beans.length(); i++) {
                McpConversionBean b = new McpConversionBean();
                b.lookupId = beans.optJSONObject(i).optString("lookupId");
                b.offerAmount = beans.optJSONObject(i).optString("offerAmount");
                b.offerCurrency = beans.optJSONObject(i).optString("offerCurrency");
                r.lookupDetails.mcpConversionBeans.add(b);
            }
        }
        if (json.has("isEligible")) r.isEligible = json.optBoolean("isEligible");
        if (json.has("sodexoCardBalance")) r.sodexoCardBalance = json.optString("sodexoCardBalance");
        JSONObject ifsc = json.optJSONObject("ifscCodeDetails");
        if (ifsc != null) {
            r.ifscCodeDetails = new IFSCCodeDetails();
            r.ifscCodeDetails.ifsc = ifsc.optString("ifsc");
            r.ifscCodeDetails.bankName = ifsc.optString("bankName");
            r.ifscCodeDetails.branch = ifsc.optString("branch");
            r.ifscCodeDetails.city = ifsc.optString("city");
            r.ifscCodeDetails.state = ifsc.optString("state");
            r.ifscCodeDetails.address = ifsc.optString("address");
        }
        return r;
    }

    private static boolean contains(JSONArray array, String value) {
        ArrayList<String> list = strings(array);
        return list != null && list.contains(value);
    }

    private static ArrayList<String> strings(JSONArray array) {
        if (array == null) return null;
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    private static ArrayList<PaymentDetails> details(JSONArray array) {
        if (array == null) return null;
        ArrayList<PaymentDetails> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            PaymentDetails d = new PaymentDetails();
            d.bankCode = o.optString("bankCode");
            d.bankName = o.optString("bankName");
            d.additionalCharge = o.optString("additionalCharge", "0");
            d.isBankDown = o.optBoolean("down");
            list.add(d);
        }
        return list;
    }

    private static StoredCard storedCard(JSONObject o) {
        StoredCard c = new StoredCard();
        c.cardToken = o.optString("cardToken");
        c.cardNo = o.optString("cardNo");
        c.cardName = o.optString("cardName");
        c.cardType = o.optString("cardType");
        c.cardBrand = o.optString("cardBrand");
        c.cardBin = o.optString("cardBin");
        c.expiryMonth = o.optString("expiryMonth");
        c.expiryYear = o.optString("expiryYear");
        return c;
    }

    private static ArrayList<PayuOffer> offers(JSONArray array) {
        if (array == null) return null;
        ArrayList<PayuOffer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            PayuOffer offer = new PayuOffer();
            offer.offerKey = o.optString("offerKey");
            offer.discount = o.has("discount") ? o.optString("discount") : null;
            offer.allowedOn = o.optString("allowedOn");
            offer.status = o.optString("status");
            list.add(offer);
        }
        return list;
    }
}
