/* Stand-in for the outside payment-params helper library (com.payu.paymentparamhelper): only the members this project calls. */
package com.payu.paymentparamhelper.siparams;

public class SIParams {
    private boolean free_trial;
    public SIParamsDetails si_details;

    public boolean getFree_trial() { return free_trial; }
    public void setFree_trial(boolean freeTrial) { free_trial = freeTrial; }
}
