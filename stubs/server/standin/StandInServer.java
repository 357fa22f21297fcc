/*
 * Stand-in server: replaces the payment servers the library calls (API, icon and logging hosts)
 * for tests and the example. stubs/hosts maps their names to 127.0.0.1, and stubs/standin.p12
 * holds the certificate it serves and that the JVM trusts. It keeps orders in memory, serves the
 * icons in stubs/icons by path, and keeps every request it receives so that a run can read it back.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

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
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    /** Starts the server on 127.0.0.1:443 once per process and returns it. */
    public static synchronized StandInServer start() throws Exception {
        if (instance == null) instance = new StandInServer();
        return instance;
    }

    private StandInServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(STUBS, "standin.p12"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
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
        } else if (path.startsWith("/pg/orders")) {
            orders(exchange, request, path.substring("/pg/orders".length()));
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

    /** The merchant backend's part: create an order (JSON or form body) and read it back. */
    private void orders(HttpExchange exchange, Request request, String rest) throws Exception {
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
            String orderId = params.getOrDefault("order_id", "order_" + UUID.randomUUID().toString().substring(0, 8));
            if (orders.containsKey(orderId)) {
                reply(exchange, 409, error("invalid_request_error", "order " + orderId + " already exists"));
                return;
            }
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
            orders.put(orderId, order);
            reply(exchange, 200, order);
        } else if (rest.startsWith("/") && request.method.equals("GET")) {
            JSONObject order = orders.get(rest.substring(1));
            if (order == null) reply(exchange, 404, error("not_found", "order not found"));
            else reply(exchange, 200, order);
        } else {
            reply(exchange, 405, error("invalid_request_error", "method not allowed"));
        }
    }

    private static JSONObject error(String type, String message) throws Exception {
        return new JSONObject().put("type", type).put("message", message);
    }

    private static void reply(HttpExchange exchange, int code, JSONObject json) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] bytes) throws IOException {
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

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
