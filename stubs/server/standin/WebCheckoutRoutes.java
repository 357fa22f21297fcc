/*
 * Stand-in server part: the APIs of the older checkout screens (web checkout, PhonePe, UPI test
 * simulator) on www.cashfree.com (PROD) and test.cashfree.com (TEST). A transaction is started on
 * an order the merchant backend created (orderId with its token as tokenData), by the posted
 * payment form or the create API; the payer's side (the checkout page's buttons, the simulator,
 * the UPI app) decides it; verify, cancel and the result read that state. Event-log uploads and
 * the action template are kept and answered per app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class WebCheckoutRoutes {

    private static final List<String> HOSTS = Arrays.asList("www.cashfree.com", "test.cashfree.com");

    private final StandInServer server;
    private final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
    private final List<JSONObject> eventLogs = new CopyOnWriteArrayList<>();
    private final AtomicLong referenceIds = new AtomicLong(660000);

    WebCheckoutRoutes(StandInServer server) {
        this.server = server;
    }

    static boolean serves(StandInServer.Request request) {
        return request.host != null && HOSTS.contains(request.host.replaceFirst(":\\d+$", ""));
    }

    /** The event logs uploaded so far, oldest first. */
    public List<JSONObject> eventLogs() {
        return new ArrayList<>(eventLogs);
    }

    void route(HttpExchange exchange, StandInServer.Request request) throws Exception {
        Map<String, String> params = request.params();
        if (!request.method.equals("POST")) {
            StandInServer.reply(exchange, 405, StandInServer.error("invalid_request_error", "method not allowed"));
            return;
        }
        switch (request.path) {
            case "/api/v1/sdk/logs":
                JSONObject log = new JSONObject(params.getOrDefault("eventLog", "{}"));
                if (!log.has("events")) {
                    StandInServer.reply(exchange, 400, failed("eventLog must hold the events"));
                    return;
                }
                eventLogs.add(log);
                StandInServer.reply(exchange, 200, new JSONObject().put("status", "OK"));
                return;
            case "/api/v1/sdk/action-template":
                if (StandInServer.isBlank(params.get("appId")) || params.get("appId").equals("null")) {
                    StandInServer.reply(exchange, 400, failed("appId is missing"));
                    return;
                }
                StandInServer.reply(exchange, 200, new JSONObject().put("status", "OK").put("appId", params.get("appId"))
                        .put("actions", new JSONArray().put("otp").put("custId")));
                return;
            case "/api/v1/sdk/order/create":
                create(exchange, params);
                return;
            case "/checkout/post/submit":
                submit(exchange, params);
                return;
            default:
                break;
        }
        JSONObject transaction = transactions.get(params.getOrDefault("transactionId", ""));
        if (transaction == null || !transaction.getString("token").equals(params.get("token"))) {
            StandInServer.reply(exchange, 400, failed("transactionId or token is invalid"));
            return;
        }
        switch (request.path) {
            case "/api/v1/sdk/order/verify":
                StandInServer.reply(exchange, 200, result(transaction));
                break;
            case "/api/v1/sdk/order/cancel":
                if (transaction.getString("txStatus").equals("PENDING")) transaction.put("txStatus", "CANCELLED");
                StandInServer.reply(exchange, 200, new JSONObject().put("status", "OK").put("txStatus", transaction.getString("txStatus")));
                break;
            case "/api/v1/sdk/simulator/mark":
            case "/checkout/post/pay":
                decide(transaction, "1".equals(params.get("status")) || "success".equals(params.get("result")));
                JSONObject result = result(transaction);
                if (request.path.endsWith("mark")) result.put("status", transaction.getString("txStatus").equals("SUCCESS") ? "OK" : "ERROR");
                StandInServer.reply(exchange, 200, result);
                break;
            default:
                StandInServer.reply(exchange, 404, StandInServer.error("not_found", "no route " + request.path));
        }
    }

    private static JSONObject failed(String message) throws Exception {
        return new JSONObject().put("status", "ERROR").put("message", message);
    }

    /** The merchant's order the parameters name, or the mistake in them. */
    private Object order(Map<String, String> params) throws Exception {
        if (StandInServer.isBlank(params.get("appId"))) return "appId is missing";
        JSONObject order = server.orders.get(params.getOrDefault("orderId", ""));
        if (order == null || !order.getString("order_token").equals(params.get("tokenData"))) return "orderId or tokenData is invalid";
        if (!order.getString("order_status").equals("ACTIVE")) return "order is no longer active";
        try {
            if (Double.parseDouble(params.get("orderAmount")) != order.getDouble("order_amount")) return "orderAmount does not match the order";
        } catch (RuntimeException e) {
            return "orderAmount is missing or not a number";
        }
        return order;
    }

    private JSONObject start(JSONObject order, String orderType) throws Exception {
        String transactionId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        JSONObject transaction = new JSONObject()
                .put("transactionId", transactionId)
                .put("token", UUID.randomUUID().toString().replace("-", ""))
                .put("orderId", order.getString("order_id"))
                .put("orderAmount", order.getDouble("order_amount"))
                .put("orderCurrency", order.getString("order_currency"))
                .put("orderType", orderType)
                .put("txStatus", "PENDING");
        transactions.put(transactionId, transaction);
        return transaction;
    }

    /** A UPI or PhonePe transaction, with the link the payer's app opens. */
    private void create(HttpExchange exchange, Map<String, String> params) throws Exception {
        Object order = order(params);
        String orderType = params.getOrDefault("orderType", "");
        if (!(order instanceof JSONObject)) {
            StandInServer.reply(exchange, 200, failed((String) order));
            return;
        }
        if (!orderType.equals("UPI") && !orderType.equals("PHONE_PE")) {
            StandInServer.reply(exchange, 200, failed("orderType must be UPI or PHONE_PE"));
            return;
        }
        JSONObject transaction = start((JSONObject) order, orderType);
        String payLink = "upi://pay?pa=" + server.data.getJSONObject("merchant").getString("vpa")
                + "&tr=" + transaction.getString("transactionId") + "&am=" + StandInServer.upiAmount(transaction.getDouble("orderAmount"))
                + "&cu=" + transaction.getString("orderCurrency");
        JSONObject reply = new JSONObject().put("status", "OK")
                .put("transactionId", transaction.getString("transactionId"))
                .put("jwtToken", transaction.getString("token"));
        if (orderType.equals("UPI")) reply.put("payLink", payLink);
        else reply.put("data", new JSONObject().put("data", new JSONObject().put("redirectURL", payLink)));
        StandInServer.reply(exchange, 200, reply);
    }

    /**
     * The posted payment form: the checkout page of the order. Its buttons stand for the payer's
     * choice; the page hands the answer to the app's PaymentJSInterface bridge.
     */
    private void submit(HttpExchange exchange, Map<String, String> params) throws Exception {
        Object order = order(params);
        if (!(order instanceof JSONObject)) {
            StandInServer.page(exchange, 400, "<p>" + order + "</p>");
            return;
        }
        JSONObject transaction = start((JSONObject) order, "WEB");
        String pay = "transactionId=" + transaction.getString("transactionId") + "&token=" + transaction.getString("token") + "&result=";
        StandInServer.page(exchange, 200, "<p>Pay " + transaction.getString("orderCurrency") + " " + transaction.getDouble("orderAmount")
                + " for order " + transaction.getString("orderId") + "</p>"
                + "<script>function pay(r){fetch('/checkout/post/pay',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},"
                + "body:'" + pay + "'+r}).then(function(x){return x.text();}).then(function(t){PaymentJSInterface.onResponse(t);});}</script>"
                + "<button data-pay=\"" + pay + "success\" onclick=\"pay('success')\">Success</button>"
                + "<button data-pay=\"" + pay + "failure\" onclick=\"pay('failure')\">Failure</button>");
    }

    private synchronized void decide(JSONObject transaction, boolean success) throws Exception {
        if (!transaction.getString("txStatus").equals("PENDING")) return;
        transaction.put("txStatus", success ? "SUCCESS" : "FAILED").put("referenceId", String.valueOf(referenceIds.incrementAndGet()));
        if (success) server.orders.get(transaction.getString("orderId")).put("order_status", "PAID");
    }

    /** What the merchant app is told of a transaction. */
    private static JSONObject result(JSONObject transaction) throws Exception {
        String status = transaction.getString("txStatus");
        return new JSONObject()
                .put("orderId", transaction.getString("orderId"))
                .put("orderAmount", String.valueOf(transaction.getDouble("orderAmount")))
                .put("referenceId", transaction.optString("referenceId"))
                .put("txStatus", status)
                .put("paymentMode", transaction.getString("orderType").equals("WEB") ? "NET_BANKING" : "UPI")
                .put("txMsg", status.equals("SUCCESS") ? "Transaction successful" : status.equals("PENDING") ? "Awaiting the payer" : "Transaction " + status.toLowerCase());
    }
}
