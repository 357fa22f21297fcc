/*
 * Stand-in server, the payment gateway's routes (secure.gateway.example, production, and
 * test.gateway.example): the merchant web service (/merchant/postservice: command, var1.., hash),
 * the multi-currency lookup, IFSC lookups, logos, crash uploads, and /_payment, which takes a
 * posted payment, shows the payer's bank page and settles the payment as the payer decides there.
 * Merchants, banks, cards, offers and plans come from stubs/gateway.json; saved cards, payments and
 * crashes are kept in memory. Every hash is checked against the merchant's salt.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class GatewayRoutes {
    private static GatewayRoutes instance;

    private final JSONObject data;
    private final Map<String, JSONArray> storedCards = new ConcurrentHashMap<>();
    /** Payments by key:txnid, the latest attempt. */
    private final Map<String, JSONObject> payments = new ConcurrentHashMap<>();
    private final List<JSONObject> crashes = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(403993715500L);

    public static synchronized GatewayRoutes get() throws Exception {
        if (instance == null) instance = new GatewayRoutes();
        return instance;
    }

    private GatewayRoutes() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("standin.dir", "stubs"), "gateway.json").toPath()),
                StandardCharsets.UTF_8));
        JSONObject cards = data.getJSONObject("storedCards");
        for (String user : cards.keySet()) storedCards.put(user, new JSONArray(cards.getJSONArray(user).toString()));
    }

    static boolean handles(StandInServer.Request request) {
        String host = request.host == null ? "" : request.host.replaceFirst(":\\d+$", "");
        return host.equals("secure.gateway.example") || host.equals("test.gateway.example");
    }

    /** The crashes uploaded so far, oldest first. */
    public List<JSONObject> crashes() {
        return new ArrayList<>(crashes);
    }

    /** The payments posted so far, each its latest attempt. */
    public List<JSONObject> payments() {
        return new ArrayList<>(payments.values());
    }

    void route(HttpExchange exchange, StandInServer.Request request) throws Exception {
        String path = request.path;
        if (path.equals("/merchant/postservice") && request.method.equals("POST")) {
            webService(exchange, request.params());
        } else if (path.equals("/api/v1/lookup") && request.method.equals("POST")) {
            lookup(exchange, new JSONObject(request.body));
        } else if (path.startsWith("/ifsc/")) {
            JSONObject branch = data.getJSONObject("ifsc").optJSONObject(path.substring("/ifsc/".length()));
            if (branch == null) StandInServer.reply(exchange, 200, failure(5, "Invalid IFSC code"));
            else StandInServer.reply(exchange, 200, ok().put("ifscCodeDetails", new JSONObject(branch.toString()).put("ifsc", path.substring(6))));
        } else if (path.startsWith("/assets/")) {
            asset(exchange, path.substring("/assets/".length()));
        } else if (path.equals("/crash/log") && request.method.equals("POST")) {
            crashes.add(new JSONObject(request.body));
            StandInServer.reply(exchange, 200, ok());
        } else if (path.equals("/_payment/status")) {
            Map<String, String> params = request.params();
            JSONObject payment = payments.get(params.get("key") + ":" + params.get("txnid"));
            if (payment == null) StandInServer.reply(exchange, 404, failure(5, "no such transaction"));
            else StandInServer.reply(exchange, 200, new JSONObject().put("status", payment.getString("status")).put("payuResponse", payment));
        } else if (path.equals("/_payment") && request.method.equals("POST")) {
            payment(exchange, request.params());
        } else if (path.startsWith("/_payment/")) {
            payerPage(exchange, request, path.substring("/_payment/".length()));
        } else {
            StandInServer.reply(exchange, 404, StandInServer.error("not_found", "no route " + request.method + " " + path));
        }
    }

    private void webService(HttpExchange exchange, Map<String, String> p) throws Exception {
        JSONObject merchant = merchant(p.get("key"));
        String command = p.getOrDefault("command", "");
        String var1 = p.getOrDefault("var1", "");
        if (merchant == null) {
            StandInServer.reply(exchange, 200, failure(5, "Invalid key"));
            return;
        }
        if (!sha512(p.get("key") + "|" + command + "|" + var1 + "|" + merchant.getString("salt")).equals(p.get("hash"))) {
            StandInServer.reply(exchange, 200, failure(5, "Invalid Hash"));
            return;
        }
        String user = p.get("key") + ":" + var1;
        JSONObject answer;
        switch (command) {
            case "payment_related_details_for_mobile_sdk":
                answer = ok();
                for (String list : new String[]{"netBanks", "wallet", "upi", "creditCard", "debitCard", "mealCard"}) answer.put(list, names(list));
                answer.put("storedCards", storedCards.getOrDefault(user, new JSONArray()));
                answer.put("siSupport", data.getJSONArray("siSupport"));
                answer.put("emi", plans(0));
                break;
            case "get_checkout_details": {
                JSONObject request = new JSONObject(var1);
                JSONObject filter = request.optJSONObject("checkoutFilter");
                if (filter != null) {
                    String code = filter.optString("paymentOptionValue");
                    String mobile = request.optJSONObject("customerDetails") == null ? "" : request.getJSONObject("customerDetails").optString("mobile");
                    answer = eligibility(eligible(code.replaceAll("\\d+$", ""), mobile), "Mobile number " + mobile + " is not eligible for EMI");
                    break;
                }
                answer = ok();
                for (String list : new String[]{"netBanks", "wallet", "upi", "creditCard", "debitCard", "mealCard"}) answer.put(list, data.getJSONArray(list));
                answer.put("taxSpecification", data.getJSONObject("taxSpecification"));
                answer.put("downIssuingBanks", data.getJSONArray("downIssuingBanks"));
                answer.put("retryCount", merchant.getInt("retryCount"));
                break;
            }
            case "getBinInfo": {
                JSONObject bin = bin(p.get("var2"));
                answer = bin == null ? failure(5, "Invalid BIN") : ok().put("cardInformation", bin);
                break;
            }
            case "check_offer_details": {
                JSONArray offers = new JSONArray();
                for (String key : var1.split(",")) {
                    for (Object o : list(data.getJSONArray("offers"))) {
                        JSONObject offer = (JSONObject) o;
                        if (offer.getString("offerKey").equals(key)) {
                            boolean applies = offerApplies(offer, p.getOrDefault("var2", ""), p.getOrDefault("var3", ""), p.get("key"));
                            offers.put(new JSONObject(offer.toString()).put("status", applies ? "1" : "0"));
                        }
                    }
                }
                answer = offers.length() == 0 ? failure(5, "No offer found") : ok().put("offers", offers);
                break;
            }
            case "delete_payment_instrument": {
                JSONArray cards = storedCards.getOrDefault(user, new JSONArray());
                answer = failure(5, "Card not found");
                for (int i = 0; i < cards.length(); i++) {
                    if (cards.getJSONObject(i).getString("cardToken").equals(p.get("var2"))) {
                        cards.remove(i);
                        answer = ok().put("msg", "Card deleted");
                        break;
                    }
                }
                break;
            }
            case "getEmiAmountAccordingToInterest":
                answer = ok().put("emi", plans(Double.parseDouble(var1)));
                break;
            case "check_balance": {
                String balance = data.getJSONObject("sodexoBalances").optString(new JSONObject(var1).optString("sodexoSourceId"), null);
                answer = balance == null ? failure(5, "Invalid source id") : ok().put("sodexoCardBalance", balance);
                break;
            }
            case "validateVPA":
                answer = eligibility(validVpa(var1), "Invalid VPA " + var1);
                break;
            case "get_eligible_payment_options": {
                JSONObject request = new JSONObject(var1);
                answer = eligibility(eligible(request.optString("bankCode"), request.optString("mobile_number")),
                        "Mobile number " + request.optString("mobile_number") + " is not registered with the wallet");
                break;
            }
            default:
                answer = failure(5, "Invalid command " + command);
        }
        StandInServer.reply(exchange, 200, answer);
    }

    private void lookup(HttpExchange exchange, JSONObject request) throws Exception {
        JSONObject merchant = null;
        for (Object o : list(data.getJSONArray("merchants"))) {
            if (((JSONObject) o).getString("lookupAccessKey").equals(request.optString("merchantAccessKey"))) merchant = (JSONObject) o;
        }
        JSONObject base = request.getJSONObject("baseAmount");
        if (merchant == null) {
            StandInServer.reply(exchange, 200, failure(5, "Invalid merchant access key"));
            return;
        }
        String expected = sha512(base.getString("currency") + request.getString("merchantOrderId") + base.getString("value") + merchant.getString("salt"));
        if (!expected.equals(request.optString("signature"))) {
            StandInServer.reply(exchange, 200, failure(18, "Signature Mismatched"));
            return;
        }
        JSONObject mcp = data.getJSONObject("mcp");
        JSONArray beans = new JSONArray();
        double amount = Double.parseDouble(base.getString("value"));
        for (String currency : mcp.getJSONObject("rates").keySet()) {
            beans.put(new JSONObject().put("lookupId", "lkp_" + ids.incrementAndGet()).put("offerCurrency", currency)
                    .put("offerAmount", String.format("%.2f", amount * mcp.getJSONObject("rates").getDouble(currency))));
        }
        StandInServer.reply(exchange, 200, ok().put("lookupDetails", new JSONObject()
                .put("supportedCardSchemes", mcp.getJSONArray("supportedCardSchemes")).put("mcpConversionBeans", beans)));
    }

    private void asset(HttpExchange exchange, String key) throws Exception {
        for (String folder : new String[]{"netbanking", "wallets"}) {
            File icon = new File(System.getProperty("standin.dir", "stubs"), "icons/" + folder + "/" + key + ".png");
            if (!key.contains("..") && icon.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                StandInServer.reply(exchange, 200, Files.readAllBytes(icon.toPath()));
                return;
            }
        }
        StandInServer.reply(exchange, 404, StandInServer.error("not_found", "no logo " + key));
    }

    /** A posted payment: checked, then pending on the payer's bank page, or failed at once. */
    private synchronized void payment(HttpExchange exchange, Map<String, String> p) throws Exception {
        JSONObject merchant = merchant(p.get("key"));
        if (merchant == null) {
            StandInServer.page(exchange, 400, "<p>Invalid key</p>");
            return;
        }
        String udfs = p.getOrDefault("udf1", "") + "|" + p.getOrDefault("udf2", "") + "|" + p.getOrDefault("udf3", "") + "|"
                + p.getOrDefault("udf4", "") + "|" + p.getOrDefault("udf5", "");
        String hashed = p.get("key") + "|" + p.get("txnid") + "|" + p.get("amount") + "|" + p.get("productinfo") + "|"
                + p.get("firstname") + "|" + p.get("email") + "|" + udfs + "||||||";
        if (p.containsKey("si_details")) hashed += p.get("si_details") + "|" + ("1".equals(p.get("free_trial")) ? "1|" : "");
        if (!sha512(hashed + merchant.getString("salt")).equals(p.get("hash"))) {
            StandInServer.page(exchange, 400, "<p>Invalid hash</p>");
            return;
        }
        String id = p.get("key") + ":" + p.get("txnid");
        JSONObject earlier = payments.get(id);
        if (earlier != null && !(earlier.getString("status").equals("failure") && "1".equals(p.get("sdk_retry")))) {
            StandInServer.page(exchange, 409, "<p>Transaction " + p.get("txnid") + " already exists</p>");
            return;
        }
        String mihpayid = String.valueOf(ids.incrementAndGet());
        JSONObject payment = new JSONObject().put("mihpayid", mihpayid).put("status", "pending").put("key", p.get("key"))
                .put("txnid", p.get("txnid")).put("amount", p.get("amount")).put("productinfo", p.get("productinfo"))
                .put("firstname", p.get("firstname")).put("email", p.get("email")).put("mode", p.get("pg"))
                .put("bankcode", p.get("bankcode")).put("udf1", p.getOrDefault("udf1", "")).put("udf2", p.getOrDefault("udf2", ""))
                .put("udf3", p.getOrDefault("udf3", "")).put("udf4", p.getOrDefault("udf4", "")).put("udf5", p.getOrDefault("udf5", ""))
                .put("retry", "1".equals(p.get("sdk_retry")));
        String refused = refusal(p);
        payments.put(id, payment);
        if (refused != null) {
            settle(payment, false, refused);
            StandInServer.page(exchange, 200, "<p>Payment failed: " + refused + "</p>");
            return;
        }
        if ("INTENT".equals(p.get("bankcode")) || "TEZ".equals(p.get("bankcode"))) {
            exchange.getResponseHeaders().set("X-Intent-Uri", "upi://pay?pa=" + merchant.getString("vpa") + "&pn="
                    + merchant.getString("name").replace(" ", "%20") + "&am=" + p.get("amount") + "&tr=" + mihpayid + "&cu=INR");
        }
        StandInServer.page(exchange, 200, bankPage(payment));
    }

    /** Why the gateway refuses the payment's instrument, or null. */
    private String refusal(Map<String, String> p) throws Exception {
        String pg = p.getOrDefault("pg", "");
        String bankcode = p.getOrDefault("bankcode", "");
        switch (pg) {
            case "CC":
                if (p.containsKey("store_card_token")) {
                    JSONArray cards = storedCards.getOrDefault(p.get("key") + ":" + p.get("user_credentials"), new JSONArray());
                    for (Object o : list(cards)) if (((JSONObject) o).getString("cardToken").equals(p.get("store_card_token"))) return null;
                    return "saved card not found";
                }
                // fall through: a new card
            case "EMI":
            case "MC":
                // Card numbers are checked only by their Luhn digit and, when given, by an expiry
                // not yet past, so any number that passes both is accepted here; a real gateway
                // leaves the decision to the card issuer, which can decline a card that passes
                // both.
                if (!StandInServer.luhn(p.getOrDefault("ccnum", ""))) return "invalid card number";
                if (!p.containsKey("ccexpyr")) return null;
                try {
                    if (YearMonth.of(Integer.parseInt(p.get("ccexpyr")), Integer.parseInt(p.get("ccexpmon"))).isBefore(YearMonth.now())) return "card expired";
                } catch (RuntimeException e) {
                    if (!bankcode.startsWith("BAJFIN")) return "invalid expiry";
                }
                return null;
            case "NB":
            case "CASH":
                for (Object o : list(data.getJSONArray(pg.equals("NB") ? "netBanks" : "wallet"))) {
                    JSONObject bank = (JSONObject) o;
                    if (bank.getString("bankCode").equals(bankcode)) return bank.optBoolean("down") ? "bank is down" : null;
                }
                return "unknown bank " + bankcode;
            case "UPI":
                return bankcode.equals("UPI") && !validVpa(p.getOrDefault("vpa", "")) ? "invalid VPA" : null;
            default:
                return "unsupported payment mode " + pg;
        }
    }

    /** The payer's bank page: GET shows it, POST (result=success|failure) is the payer's decision. */
    private void payerPage(HttpExchange exchange, StandInServer.Request request, String mihpayid) throws Exception {
        JSONObject payment = null;
        for (JSONObject candidate : payments.values()) if (candidate.getString("mihpayid").equals(mihpayid)) payment = candidate;
        if (payment == null) {
            StandInServer.page(exchange, 404, "<p>No such payment</p>");
        } else if (request.method.equals("POST") && payment.getString("status").equals("pending")) {
            boolean success = "success".equals(request.params().get("result"));
            settle(payment, success, success ? "" : "declined by the payer");
            StandInServer.page(exchange, 200, "<p>Payment " + payment.getString("status") + "</p>");
        } else {
            StandInServer.page(exchange, 200, bankPage(payment));
        }
    }

    /**
     * The payer's bank page here is a single form whose Pay and Decline buttons settle the payment
     * at once, with no one-time password or other step; a real gateway sends the payer on to the
     * issuer's or bank's own authentication page instead.
     */
    private static String bankPage(JSONObject payment) throws Exception {
        return "<p>Pay " + payment.getString("amount") + " (" + payment.getString("mode") + " " + payment.getString("bankcode") + ") for "
                + payment.getString("txnid") + "</p><form method=post action=\"/_payment/" + payment.getString("mihpayid") + "\">"
                + "<button name=result value=success>Pay</button><button name=result value=failure>Decline</button></form>";
    }

    /** Settles the payment, with the gateway's reverse hash over the result for the merchant to check. */
    private void settle(JSONObject payment, boolean success, String message) throws Exception {
        String status = success ? "success" : "failure";
        String salt = merchant(payment.getString("key")).getString("salt");
        payment.put("status", status).put("field9", message).put("error_Message", success ? "No Error" : message)
                .put("hash", sha512(salt + "|" + status + "||||||" + payment.getString("udf5") + "|" + payment.getString("udf4") + "|"
                        + payment.getString("udf3") + "|" + payment.getString("udf2") + "|" + payment.getString("udf1") + "|"
                        + payment.getString("email") + "|" + payment.getString("firstname") + "|" + payment.getString("productinfo") + "|"
                        + payment.getString("amount") + "|" + payment.getString("txnid") + "|" + payment.getString("key")));
    }

    private JSONObject merchant(String key) throws Exception {
        for (Object o : list(data.getJSONArray("merchants"))) if (((JSONObject) o).getString("key").equals(key)) return (JSONObject) o;
        return null;
    }

    /** The list without its charges and bank status, which only the checkout details carry. */
    private JSONArray names(String list) throws Exception {
        JSONArray names = new JSONArray();
        for (Object o : list(data.getJSONArray(list))) {
            JSONObject bank = (JSONObject) o;
            names.put(new JSONObject().put("bankCode", bank.getString("bankCode")).put("bankName", bank.getString("bankName")));
        }
        return names;
    }

    /** One plan per bank and tenure; with an amount, what each instalment comes to. */
    private JSONArray plans(double amount) throws Exception {
        JSONArray plans = new JSONArray();
        for (Object o : list(data.getJSONArray("emi"))) {
            JSONObject bank = (JSONObject) o;
            double monthly = bank.getDouble("interestRate") / 1200;
            for (Object t : list(bank.getJSONArray("tenures"))) {
                int months = (Integer) t;
                double emi = monthly == 0 ? amount / months : amount * monthly * Math.pow(1 + monthly, months) / (Math.pow(1 + monthly, months) - 1);
                JSONObject plan = new JSONObject().put("bankCode", bank.getString("bankShortName") + months)
                        .put("bankShortName", bank.getString("bankShortName")).put("bankName", bank.getString("bankName"))
                        .put("emiType", bank.getString("emiType")).put("tenure", String.valueOf(months))
                        .put("interestRate", String.valueOf(bank.getDouble("interestRate")));
                if (amount > 0) plan.put("emiAmount", String.format("%.2f", emi)).put("emiInterestPaid", String.format("%.2f", emi * months - amount));
                plans.put(plan);
            }
        }
        return plans;
    }

    private JSONObject bin(String bin) throws Exception {
        for (Object o : list(data.getJSONArray("bins"))) {
            if (((JSONObject) o).getString("bin").equals(bin)) return (JSONObject) o;
        }
        return null;
    }

    /**
     * Whether an offer may be used on what it is checked for (optionType 1: a card, by its number;
     * 2: the user's saved cards; 3: a payment type, by its name), from the offer's allowedOn.
     */
    private boolean offerApplies(JSONObject offer, String optionType, String instrument, String key) throws Exception {
        List<String> allowed = Arrays.asList(offer.getString("allowedOn").split("\\|"));
        switch (optionType) {
            case "1": {
                JSONObject bin = bin(instrument.length() < 6 ? instrument : instrument.substring(0, 6));
                return bin != null && allowed.contains(bin.getString("cardCategory"));
            }
            case "2":
                for (Object card : list(storedCards.getOrDefault(key + ":" + instrument, new JSONArray()))) {
                    if (allowed.contains(((JSONObject) card).getString("cardType"))) return true;
                }
                return false;
            default:
                return allowed.contains(instrument);
        }
    }

    private boolean eligible(String bankCode, String mobile) throws Exception {
        JSONArray mobiles = data.getJSONObject("eligibleMobiles").optJSONArray(bankCode);
        if (mobiles == null) return false;
        for (Object m : list(mobiles)) if (m.equals(mobile)) return true;
        return false;
    }

    private boolean validVpa(String vpa) throws Exception {
        if (!vpa.matches("[A-Za-z0-9.\\-_]{3,}@[A-Za-z]+")) return false;
        for (Object handle : list(data.getJSONArray("vpaHandles"))) if (vpa.endsWith((String) handle)) return true;
        return false;
    }

    private static List<Object> list(JSONArray array) throws Exception {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.get(i));
        return list;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", 1).put("msg", "");
    }

    /** An eligibility answer: a refusal says why. */
    private static JSONObject eligibility(boolean eligible, String refusal) throws Exception {
        return ok().put("isEligible", eligible).put("msg", eligible ? "" : refusal);
    }

    private static JSONObject failure(int code, String message) throws Exception {
        return new JSONObject().put("status", 0).put("code", code).put("msg", message);
    }

    static String sha512(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%0128x", new BigInteger(1, digest));
    }
}
