/*
 * Holds constants only; the private constructor keeps the class from being instantiated.
 */
package com.cashfree.pg.utils;

/**
 * Hosts of the checkout APIs, transaction states and the names of the payment events the
 * checkout screens log.
 */
public final class ApiConstants {

    public static final String PROD_URL = "https://www.cashfree.com/";
    public static final String TEST_URL = "https://test.cashfree.com/";

    private ApiConstants() {
    }

    /**
     * "TEST" (case ignored) selects the test host; any other stage, or none, production.
     */
    public static String getBaseUrl(String stage) {
        // A null stage selects production, because equalsIgnoreCase returns false for null; "test"
        // or "Test" select the test host.
        return "TEST".equalsIgnoreCase(stage) ? TEST_URL : PROD_URL;
    }

    /**
     * The six states here carry the same names as the last six events below.
     */
    public enum TxnState {
        SUCCESS,
        FAILURE,
        FAILED,
        CANCELLED,
        PENDING,
        FLAGGED
    }

    /**
     * The final states are here too, since the screens log a transaction's status by its name.
     */
    public enum PAYMENT_EVENTS {
        /**
         * Events are logged by name, so renaming a constant changes what the logs record.
         */
        ACTION_TEMP_REQUEST,
        ACTIVITY_RESTART_ERROR,
        CANCEL_TRANSACTION_FAILURE,
        CANCEL_TRANSACTION_REQUEST,
        CANCEL_TRANSACTION_SUCCESS,
        CREATE_ORDER_FAILURE,
        CREATE_ORDER_REQUEST,
        CREATE_ORDER_SUCCESS,
        CUST_ID_UI_SHOWN,
        DLG_EXP_CANCEL,
        DLG_EXP_CREATE_ORDER,
        DLG_EXP_VERIFY,
        NAV_BACK_EXIT,
        NAV_BACK_HOME,
        NAV_BACK_PRESS,
        NB_LOGIN_TRIG,
        ORDER_DETAILS_EMPTY_ERROR,
        PHONEPE_OPENED,
        REDIRECT_BACK_TO_APP,
        REDIRECT_OUTSIDE_THE_APP,
        SET_SAVED_CUST_ID,
        SIMULATOR_FAILURE_ORDER_FAILURE,
        SIMULATOR_FAILURE_ORDER_REQUEST,
        SIMULATOR_FAILURE_ORDER_SUCCESS,
        SIMULATOR_SUCCESS_ORDER_FAILURE,
        SIMULATOR_SUCCESS_ORDER_REQUEST,
        SIMULATOR_SUCCESS_ORDER_SUCCESS,
        VERIFY_TRANSACTION_FAILURE,
        VERIFY_TRANSACTION_REQUEST,
        VERIFY_TRANSACTION_RETRYING,
        VERIFY_TRANSACTION_SUCCESS,
        WEBVIEW_CHECKOUT_OPENED,
        WEB_UPI_APPS_LIST_SHOWN,
        WEB_UPI_APP_OPENED,
        WEB_UPI_VERIFY_TRIGGERED,
        /**
         * Keep these six in step with TxnState: a state added there without an event of the same
         * name here has none to be logged under.
         */
        SUCCESS,
        FAILURE,
        FAILED,
        CANCELLED,
        PENDING,
        FLAGGED
    }
}
