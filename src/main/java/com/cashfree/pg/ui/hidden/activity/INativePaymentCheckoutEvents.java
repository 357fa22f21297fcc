/*
 * Events from the checkout view model to its screen: the payment data to show, a payment to start,
 * and the order's end states.
 */
package com.cashfree.pg.ui.hidden.activity;

import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.ui.api.CFPaymentComponent;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.network.response.models.config.EmiDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.MerchantInfo;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentModes;

import java.util.List;

/**
 * What the checkout's view model tells its screen.
 */
public interface INativePaymentCheckoutEvents {
    /**
     * Carries the payment together with the payer's chosen mode and details.
     */
    void onInitiatePayment(CFPayment cfPayment, PaymentInitiationData paymentInitiationData);

    /**
     * Gives the merchant and order details, the modes to offer, their options and the EMI details
     * in a single call.
     */
    void onFetchPaymentData(MerchantInfo merchantInfo, OrderDetails orderDetails,
                            List<CFPaymentComponent.CFPaymentModes> paymentModes,
                            PaymentModes paymentModeOptions, EmiDetails emiDetails);

    void onOrderStatusPaid();

    void onOrderStatusFailed();

    void onPaymentFailure(CFErrorResponse cfErrorResponse);
}
