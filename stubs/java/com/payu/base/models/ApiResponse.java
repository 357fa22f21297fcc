/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

/** The answer to an eligibility check. */
public class ApiResponse {
    public Boolean status;
    public String errorMessage = "", successMessage;
    public java.util.ArrayList<PaymentOption> paymentOptionList;
}
