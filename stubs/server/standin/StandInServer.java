/*
 * Stand-in server: replaces the payment servers the library calls (API, icon and logging hosts)
 * for tests and the example. stubs/hosts maps their names to 127.0.0.1, and stubs/standin.p12
 * holds the certificate it serves and that the JVM trusts. It keeps orders and payments in memory,
 * checks payments against stubs/data.json, has the pages where the payer's side decides a payment,
 * serves the icons in stubs/icons by path, and keeps every request it receives so that a run can
 * read it back. The routes of each part of the library that have grown large stand in classes of
 * their own in this package, each with one branch in route().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** One request as the server received it. */
    public static final class Request {
        public final String method, host, path, query, body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            host = exchange.getRequestHeaders().getFirst("Host");
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            this.body = body;
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        }

        /** The query string or a form body as decoded pairs, or a JSON body's top-level values. */
        public Map<String, String> params() throws Exception {
            Map<String, String> params = new LinkedHashMap<>();
            if (query != null) decodeForm(query, params);
            String type = headers.getOrDefault("content-type", "");
            if (type.startsWith("application/json") && !body.isEmpty()) {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, String.valueOf(json.opt(key)));
                }
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                decodeForm(body, params);
            }
            return params;
        }
    }

    private static final File STUBS = new File(System.getProperty("standin.dir", "stubs"));
    private static StandInServer instance;

    private final HttpsServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    public final Map<String, JSONObject> payments = new ConcurrentSkipListMap<>(Comparator.comparingLong(Long::parseLong));
    private final AtomicLong paymentIds = new AtomicLong(880000);
    /** Banks, wallets, pay later providers and EMI plans (stubs/data.json). */
    public final JSONObject data;
    /** The older checkout screens' APIs (WebCheckoutRoutes). */
    public final WebCheckoutRoutes webCheckout = new WebCheckoutRoutes(this);

    /** Starts the server on port 443 once per process and returns it. */
    public static synchronized StandInServer start() throws Exception {
        if (instance == null) instance = new StandInServer();
        return instance;
    }

    private StandInServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(STUBS, "data.json").toPath()), StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(STUBS, "standin.p12"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // the address stubs/hosts gives the hosts: 127.0.0.1
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("sandbox.cashfree.com"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The analytics payloads the logging hosts accepted, decoded, oldest first. */
    public List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Request request = new Request(exchange, body);
        requests.add(request);
        try {
            route(exchange, request);
        } catch (Exception e) {
            byte[] message = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            reply(exchange, 500, message);
        }
    }

    private void route(HttpExchange exchange, Request request) throws Exception {
        String path = request.path;
        if (path.startsWith("/order/icons/") && request.method.equals("GET")) {
            File icon = new File(STUBS, "icons/" + path.substring("/order/icons/".length()));
            if (icon.isFile() && !path.contains("..")) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                reply(exchange, 200, Files.readAllBytes(icon.toPath()));
            } else {
                reply(exchange, 404, error("not_found", "no icon " + path));
            }
        } else if (path.startsWith(LOGS) && request.method.equals("POST")) {
            log(exchange, request, path.substring(LOGS.length()));
        } else if (path.equals("/pg/orders/pay") && request.method.equals("POST")) {
            pay(exchange, request);
        } else if (path.startsWith("/pg/view/pay/")) {
            payerPage(exchange, request, path.substring("/pg/view/pay/".length()));
        } else if (path.startsWith("/pg/view/return")) {
            page(exchange, 200, "<p>Payment complete. Return to the app.</p>");
        } else if (CheckoutRoutes.handles(request)) {
            CheckoutRoutes.handle(this, exchange, request);
        } else if (path.startsWith("/pg/orders")) {
            orders(exchange, request, path.substring("/pg/orders".length()));
        } else if (WebCheckoutRoutes.serves(request)) {
            webCheckout.route(exchange, request);
        } else if (GatewayRoutes.handles(request)) {
            GatewayRoutes.get().route(exchange, request);
        } else {
            reply(exchange, 404, error("not_found", "no route " + request.method + " " + path));
        }
    }

    private static final String LOGS = "/pgbillpayuiapi/exceptions/sentry/v1/androidParseDataToSentry/";

    /** The logging hosts: a payment's analytics as Base64 JSON in "data", under its order token. */
    private void log(HttpExchange exchange, Request request, String token) throws Exception {
        JSONObject payload;
        try {
            String data = new JSONObject(request.body).getString("data");
            payload = new JSONObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(exchange, 400, error("invalid_request_error", "data must be Base64 JSON"));
            return;
        }
        if (!token.equals(payload.optString("token")) || !token.equals(request.headers.get("ordertoken"))) {
            reply(exchange, 400, error("invalid_request_error", "order token mismatch"));
            return;
        }
        logs.add(payload);
        reply(exchange, 200, new JSONObject().put("status", "OK"));
    }

    /** The merchant backend's part: a new active order, with the customer details given. */
    public JSONObject createOrder(double amount, Map<String, String> params) throws Exception {
        String orderId = params.getOrDefault("order_id", "order_" + UUID.randomUUID().toString().substring(0, 8));
        JSONObject order = new JSONObject()
                .put("order_id", orderId)
                .put("order_amount", amount)
                .put("order_currency", params.getOrDefault("order_currency", "INR"))
                .put("order_status", "ACTIVE")
                .put("order_token", UUID.randomUUID().toString().replace("-", ""))
                .put("customer_details", new JSONObject()
                        .put("customer_id", params.getOrDefault("customer_id", ""))
                        .put("customer_phone", params.getOrDefault("customer_phone", ""))
                        .put("customer_email", params.getOrDefault("customer_email", "")));
        if (params.containsKey("order_expiry_time")) order.put("order_expiry_time", Long.parseLong(params.get("order_expiry_time")));
        orders.put(orderId, order);
        return order;
    }

    /** The merchant backend's part: create an order (JSON or form body) and read it back. */
    private void orders(HttpExchange exchange, Request request, String rest) throws Exception {
        // Any x-client-id and x-client-secret that are not blank pass here, unlike the real
        // gateway's order API, which rejects credentials it did not issue with an authentication
        // error, so a run against this server cannot show that the right keys were sent.
        if (isBlank(request.headers.get("x-client-id")) || isBlank(request.headers.get("x-client-secret"))) {
            reply(exchange, 401, error("authentication_error", "x-client-id and x-client-secret are required"));
            return;
        }
        if (rest.isEmpty() && request.method.equals("POST")) {
            Map<String, String> params = request.params();
            double amount;
            try {
                amount = Double.parseDouble(params.get("order_amount"));
            } catch (RuntimeException e) {
                reply(exchange, 400, error("invalid_request_error", "order_amount is missing or not a number"));
                return;
            }
            if (amount <= 0) {
                reply(exchange, 400, error("invalid_request_error", "order_amount must be above 0"));
                return;
            }
            if (params.containsKey("order_id") && orders.containsKey(params.get("order_id"))) {
                reply(exchange, 409, error("invalid_request_error", "order " + params.get("order_id") + " already exists"));
                return;
            }
            JSONObject order = createOrder(amount, params);
            reply(exchange, 200, order);
        } else if (rest.endsWith("/payments") && request.method.equals("GET")) {
            String orderId = rest.substring(1, rest.length() - "/payments".length());
            JSONArray list = new JSONArray();
            for (JSONObject payment : payments.values()) {
                if (payment.getString("order_id").equals(orderId)) list.put(payment);
            }
            reply(exchange, 200, list);
        } else if (rest.startsWith("/") && request.method.equals("GET")) {
            JSONObject order = orders.get(rest.substring(1));
            if (order == null) reply(exchange, 404, error("not_found", "order not found"));
            else reply(exchange, 200, order);
        } else {
            reply(exchange, 405, error("invalid_request_error", "method not allowed"));
        }
    }

    JSONObject orderByToken(String token) throws Exception {
        for (JSONObject order : orders.values()) {
            if (order.getString("order_token").equals(token)) return order;
        }
        return null;
    }

    /** ACTIVE, PAID, or EXPIRED once an active order's expiry time (epoch ms) has passed. */
    public String orderStatus(JSONObject order) throws Exception {
        String status = order.getString("order_status");
        boolean expired = order.has("order_expiry_time") && order.getLong("order_expiry_time") < System.currentTimeMillis();
        return status.equals("ACTIVE") && expired ? "EXPIRED" : status;
    }

    /** The payment's status and the order's, as the payer's side decided it. */
    public synchronized void settle(String cfPaymentId, boolean success) throws Exception {
        JSONObject payment = payments.get(cfPaymentId);
        if (!payment.getString("payment_status").equals("PENDING")) return;
        payment.put("payment_status", success ? "SUCCESS" : "FAILED");
        if (success) orders.get(payment.getString("order_id")).put("order_status", "PAID");
    }

    /** A payment's status: PENDING until the payer's side decides, then SUCCESS or FAILED. */
    public String paymentStatus(String cfPaymentId) throws Exception {
        return payments.get(cfPaymentId).getString("payment_status");
    }

    /**
     * The order pay API: starts a payment of an active order by one method, checked as the
     * gateway would, and says where the payer completes it.
     */
    private void pay(HttpExchange exchange, Request request) throws Exception {
        if (isBlank(request.headers.get("x-api-version")) || isBlank(request.headers.get("x-request-id"))) {
            reply(exchange, 400, error("invalid_request_error", "x-api-version and x-request-id are required", "header_missing"));
            return;
        }
        JSONObject body = new JSONObject(request.body);
        JSONObject order = orderByToken(body.optString("order_token"));
        if (order == null) {
            reply(exchange, 400, error("invalid_request_error", "order_token is invalid", "order_token_invalid"));
            return;
        }
        if (!orderStatus(order).equals("ACTIVE")) {
            reply(exchange, 400, error("invalid_request_error", "order is no longer active", "order_inactive"));
            return;
        }
        JSONObject method = body.getJSONObject("payment_method");
        String kind = method.keys().next();
        JSONObject fields = method.getJSONObject(kind);
        String mistake = check(kind, fields);
        if (mistake != null) {
            String[] codeAndMessage = mistake.split(":", 2);
            reply(exchange, 400, error("invalid_request_error", codeAndMessage[1], codeAndMessage[0]));
            return;
        }
        String cfPaymentId = String.valueOf(paymentIds.incrementAndGet());
        String channel = fields.optString("channel", "link");
        payments.put(cfPaymentId, new JSONObject()
                .put("cf_payment_id", cfPaymentId)
                .put("order_id", order.getString("order_id"))
                .put("payment_amount", order.getDouble("order_amount"))
                .put("payment_status", "PENDING")
                .put("payment_method", method));
        String page = "https://" + request.host + "/pg/view/pay/" + cfPaymentId;
        JSONObject result = new JSONObject().put("url", page).put("method", "GET");
        String upiLink = "upi://pay?pa=" + data.getJSONObject("merchant").getString("vpa") + "&tr=" + cfPaymentId
                + "&am=" + upiAmount(order.getDouble("order_amount")) + "&cu=" + order.getString("order_currency");
        if (kind.equals("upi") && channel.equals("link")) {
            result.put("payload", new JSONObject().put("default", upiLink));
        } else if (kind.equals("upi") && channel.equals("qrcode")) {
            result.put("payload", new JSONObject().put("qrcode", "data:image/png;base64," + qrCode(upiLink))).remove("url");
        } else if (kind.equals("upi")) {
            result.remove("url");
        }
        reply(exchange, 200, new JSONObject()
                .put("cf_payment_id", cfPaymentId)
                .put("payment_method", kind)
                .put("channel", channel)
                .put("action", kind.equals("upi") && !channel.equals("link") ? "custom" : "link")
                .put("data", result));
    }

    /** The mistake a payment method's fields hold, as "code:message", or null. */
    private String check(String kind, JSONObject fields) throws Exception {
        switch (kind) {
            case "card":
            case "emi":
                if (!luhn(fields.optString("card_number"))) return "card_not_supported:card number is invalid";
                if (fields.optString("card_holder_name").matches(".*\\d.*")) return "card_holder_name_invalid:card holder name is invalid";
                if (!fields.optString("card_cvv").matches("\\d{3,4}")) return "card_cvv_invalid:card cvv is invalid";
                // Only the format of the expiry is checked, so a card whose month and year have
                // already passed is accepted here, unlike the real gateway, which declines an
                // expired card.
                if (!fields.optString("card_expiry_mm").matches("0[1-9]|1[0-2]") || !fields.optString("card_expiry_yy").matches("\\d{2}"))
                    return "card_expiry_invalid:card expiry is invalid";
                if (kind.equals("emi")) {
                    JSONObject plan = find("emi", "bank", fields.optString("card_bank_name"));
                    if (plan == null) return "emi_bank_invalid:no emi plans for this bank";
                    if (!plan.getJSONArray("tenures").toString().matches(".*\\b" + fields.optInt("emi_tenure") + "\\b.*"))
                        return "emi_tenure_invalid:no emi plan of this tenure";
                }
                return null;
            case "netbanking":
                return find("netbanking", "code", String.valueOf(fields.optInt("netbanking_bank_code"))) == null
                        ? "netbanking_bank_code_invalid:netbanking bank code is invalid" : null;
            case "upi":
                return fields.optString("channel").equals("collect") && !fields.optString("upi_id").matches("[\\w.\\-]+@[\\w]+")
                        ? "upi_id_invalid:upi id is invalid" : null;
            case "app":
            case "paylater":
                String list = kind.equals("app") ? "wallets" : "paylater";
                if (find(list, "provider", fields.optString("provider")) == null) return "provider_invalid:provider is not supported";
                return fields.optString("phone").matches("\\d{10}") ? null : "phone_ineligible:phone is not eligible";
            default:
                return "payment_method_invalid:payment method is not supported";
        }
    }

    /** The entry of a data list whose key has this value. */
    JSONObject find(String list, String key, String value) throws Exception {
        JSONArray entries = data.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            if (String.valueOf(entries.getJSONObject(i).get(key)).equals(value)) return entries.getJSONObject(i);
        }
        return null;
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /**
     * The payer's side: the bank, wallet or provider page (GET), and the payer's decision on it
     * or in the UPI app (POST result=success|failure), which returns to the payment server.
     */
    private void payerPage(HttpExchange exchange, Request request, String cfPaymentId) throws Exception {
        JSONObject payment = payments.get(cfPaymentId);
        if (payment == null) {
            page(exchange, 404, "<p>No such payment.</p>");
        } else if (request.method.equals("POST")) {
            settle(cfPaymentId, "success".equals(request.params().get("result")));
            exchange.getResponseHeaders().set("Location", "/pg/view/return?order_id=" + payment.getString("order_id"));
            reply(exchange, 302, new byte[0]);
        } else {
            page(exchange, 200, "<p>Pay " + payment.getDouble("payment_amount") + " for order " + payment.getString("order_id") + "</p>"
                    + "<form method=post><button name=result value=success>Success</button>"
                    + "<button name=result value=failure>Failure</button></form>");
        }
    }

    static void page(HttpExchange exchange, int code, String html) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        reply(exchange, code, ("<!doctype html><html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject error(String type, String message, String code) throws Exception {
        return error(type, message).put("code", code).put("status", "FAILED");
    }

    static JSONObject error(String type, String message) throws Exception {
        return new JSONObject().put("type", type).put("message", message);
    }

    /** An amount as a UPI link writes it: plain, with two decimals. */
    static String upiAmount(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    static void reply(HttpExchange exchange, int code, Object json) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void decodeForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
