/*
 * Reads the order from the config's orderDetails object once; missing fields get defaults instead
 * of errors.
 */
package com.cashfree.pg.ui.hidden.network.response.models.config;

import com.cashfree.pg.ui.hidden.utils.OrderStatus;

import org.json.JSONObject;

/**
 * The order being paid. An unknown status reads as null.
 */
public class OrderDetails {
    private final String orderId;
    private final double orderAmount;
    private final String orderCurrency;
    private final OrderStatus orderStatus;
    private final String customerPhone;

    public OrderDetails(JSONObject order) {
        orderId = order.optString("orderId");
        // optDouble gives NaN when orderAmount is missing or not numeric, and NaN then shows as
        // "NaN" in the amount text.
        orderAmount = order.optDouble("orderAmount");
        // An order with no currency is taken as rupees, so its amount shows with the ₹ sign.
        orderCurrency = order.optString("orderCurrency", "INR");
        OrderStatus status;
        try {
            // A missing status is read as "", which valueOf rejects the same way as any unknown
            // name.
            status = OrderStatus.valueOf(order.optString("orderStatus"));
        } catch (IllegalArgumentException e) {
            status = null;
        }
        orderStatus = status;
        customerPhone = order.optString("customerPhone", null);
    }

    public String getOrderId() {
        return orderId;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public String getOrderCurrency() {
        return orderCurrency;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }
}
