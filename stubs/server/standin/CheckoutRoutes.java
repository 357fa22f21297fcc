/*
 * Stand-in server routes of the checkout screen: an order's checkout config and the status of its
 * latest payment, both named by the order token, computed from the server's orders and payments
 * and from stubs/data.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

final class CheckoutRoutes {

    private CheckoutRoutes() {
    }

    static boolean handles(StandInServer.Request request) {
        return request.method.equals("GET") && (request.path.matches("/pg/orders/[^/]+/config") || request.path.startsWith("/pg/view/recon/"));
    }

    static void handle(StandInServer server, HttpExchange exchange, StandInServer.Request request) throws Exception {
        if (StandInServer.isBlank(request.headers.get("x-api-version")) || StandInServer.isBlank(request.headers.get("x-request-id"))) {
            StandInServer.reply(exchange, 400, StandInServer.error("invalid_request_error", "x-api-version and x-request-id are required", "header_missing"));
            return;
        }
        String[] parts = request.path.split("/");
        JSONObject order = server.orderByToken(request.path.endsWith("/config") ? parts[3] : parts[4]);
        if (order == null) {
            StandInServer.reply(exchange, 404, StandInServer.error("invalid_request_error", "order_token is invalid", "order_token_invalid"));
        } else if (request.path.endsWith("/config")) {
            StandInServer.reply(exchange, 200, config(server, order));
        } else {
            String status = "PENDING";
            for (JSONObject payment : server.payments.values()) {
                if (payment.getString("order_id").equals(order.getString("order_id"))) status = payment.getString("payment_status");
            }
            StandInServer.reply(exchange, 200, new JSONObject().put("orderId", order.getString("order_id")).put("txStatus", status));
        }
    }

    private static JSONObject config(StandInServer server, JSONObject order) throws Exception {
        JSONObject data = server.data;
        // The payment modes offered are the same fixed list for every order, and every option is
        // marked active. The service this imitates reports only the modes the merchant has turned
        // on.
        return new JSONObject()
                .put("orderDetails", new JSONObject()
                        .put("orderId", order.getString("order_id"))
                        .put("orderAmount", order.getDouble("order_amount"))
                        .put("orderCurrency", order.getString("order_currency"))
                        .put("orderStatus", server.orderStatus(order))
                        .put("customerPhone", order.getJSONObject("customer_details").optString("customer_phone")))
                .put("merchantInfo", new JSONObject().put("merchantName", data.getJSONObject("merchant").getString("name")))
                .put("isCollectEnabled", data.getJSONObject("merchant").optBoolean("upi_collect", true))
                .put("paymentSettings", new JSONObject()
                        .put("enabledModes", new JSONArray().put("cc").put("dc").put("nb").put("upi").put("paypal").put("paylater"))
                        .put("paymentModes", new JSONObject()
                                .put("UPI", new JSONArray().put(new JSONObject().put("isActive", true)))
                                .put("NB", options(data.getJSONArray("netbanking"), "key", "name"))
                                .put("WALLET", options(data.getJSONArray("wallets"), "provider", "name"))
                                .put("PAY_LATER", options(data.getJSONArray("paylater"), "provider", "name"))));
    }

    private static JSONArray options(JSONArray entries, String nick, String display) throws Exception {
        JSONArray options = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            options.put(new JSONObject().put("nick", entry.getString(nick)).put("display", entry.getString(display))
                    .put("code", entry.getInt("code")).put("isActive", true));
        }
        return options;
    }
}
