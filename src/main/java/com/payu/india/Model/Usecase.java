/*
 * Collects seven on/off request flags through a builder and renders them as a JSON object. The
 * Builder starts every flag at false. build() copies the current flags into a Usecase with final
 * fields. prepareUseCaseJson() then writes only the flags that are true, so a Usecase with no
 * flags set yields an empty object.
 */
package com.payu.india.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class Usecase {

    private final boolean getAdditionalCharges;
    private final boolean getTaxSpecification;
    private final boolean checkDownStatus;
    private final boolean getOfferDetails;
    private final boolean getExtendedPaymentDetails;
    private final boolean checkCustomerEligibility;
    private final boolean getMerchantDetails;

    /**
     * Copies each flag by value, so changing the builder after build() does not affect instances
     * already built.
     */
    private Usecase(Builder builder) {
        this.getAdditionalCharges = builder.getAdditionalCharges;
        this.getTaxSpecification = builder.getTaxSpecification;
        this.checkDownStatus = builder.checkDownStatus;
        this.getOfferDetails = builder.getOfferDetails;
        this.getExtendedPaymentDetails = builder.getExtendedPaymentDetails;
        this.checkCustomerEligibility = builder.checkCustomerEligibility;
        this.getMerchantDetails = builder.getMerchantDetails;
    }

    /**
     * Only true flags are written, and each written key carries the value true. For example, if
     * only checkDownStatus and getOfferDetails were set, the result is
     * {"checkDownStatus":true,"getOfferDetails":true}. Keys are skipped rather than written as
     * false.
     */
    public JSONObject prepareUseCaseJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Add parameters only when true
            if (getAdditionalCharges) {
                jsonObject.put("getAdditionalCharges", getAdditionalCharges);
            }
            if (getTaxSpecification) {
                jsonObject.put("getTaxSpecification", getTaxSpecification);
            }
            if (checkDownStatus) {
                jsonObject.put("checkDownStatus", checkDownStatus);
            }
            if (getOfferDetails) {
                jsonObject.put("getOfferDetails", getOfferDetails);
            }
            if (getExtendedPaymentDetails) {
                jsonObject.put("getExtendedPaymentDetails", getExtendedPaymentDetails);
            }
            if (checkCustomerEligibility) {
                jsonObject.put("checkCustomerEligibility", checkCustomerEligibility);
            }
            if (getMerchantDetails) {
                jsonObject.put("getMerchantDetails", getMerchantDetails);
            }
        } catch (JSONException e) {
            // The exception is only printed, so the method still returns the object, holding
            // whatever keys were put before the failure.
            e.printStackTrace();
        }
        // Convert UseCase object to JSONObject
        return jsonObject;
    }

    /**
     * Setters return the same builder for chaining, and any flag never set stays false.
     */
    public static class Builder {
        private boolean getAdditionalCharges;
        private boolean getTaxSpecification;
        private boolean checkDownStatus;
        private boolean getOfferDetails;
        private boolean getExtendedPaymentDetails;
        private boolean checkCustomerEligibility;
        private boolean getMerchantDetails;

        /**
         * Each call snapshots the builder's current flags into a new, independent Usecase.
         */
        public Usecase build() {
            return new Usecase(this);
        }

        /**
         * Takes a boxed Boolean that is unboxed on assignment, so passing null throws a
         * NullPointerException here.
         */
        public Builder setCheckCustomerEligibility(Boolean checkCustomerEligibility) {
            this.checkCustomerEligibility = checkCustomerEligibility;
            return this;
        }

        public Builder shouldCheckDownStatus(boolean checkDownStatus) {
            this.checkDownStatus = checkDownStatus;
            return this;
        }

        public Builder shouldGetAdditionalCharges(boolean getAdditionalCharges) {
            this.getAdditionalCharges = getAdditionalCharges;
            return this;
        }

        public Builder shouldGetExtendedPaymentDetails(boolean getExtendedPaymentDetails) {
            this.getExtendedPaymentDetails = getExtendedPaymentDetails;
            return this;
        }

        public Builder shouldGetMerchantDetails(boolean getMerchantDetails) {
            this.getMerchantDetails = getMerchantDetails;
            return this;
        }

        public Builder shouldGetOfferDetails(boolean getOfferDetails) {
            this.getOfferDetails = getOfferDetails;
            return this;
        }

        public Builder shouldGetTaxSpecification(boolean getTaxSpecification) {
            this.getTaxSpecification = getTaxSpecification;
            return this;
        }
    }
}
