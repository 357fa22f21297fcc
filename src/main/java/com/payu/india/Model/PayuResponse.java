/*
 * A flat holder that each parsed answer fills only in part; callers read it through public fields.
 * responseStatus reuses PostData for the answer's code and status. isEligible is a boxed Boolean,
 * so it has an unset state besides true and false, unlike the primitive is...Available flags.
 */
package com.payu.india.Model;

import java.util.ArrayList;

/** A gateway answer, as its task parsed it; what a command did not return stays null or false. */
public class PayuResponse {
    public PostData responseStatus;
    public boolean isCardInformationAvailable;
    public CardInformation cardInformation;
    public ArrayList<String> downIssuingBanks;
    public MerchantInfo merchantInfo;
    public LookupDetails lookupDetails;
    public TaxSpecification taxSpecification;
    public ArrayList<PaymentDetails> creditCard, debitCard, mealCard, netBanks, wallet, upi;
    public ArrayList<StoredCard> storedCards;
    public ArrayList<Emi> emi;
    public ArrayList<PayuOffer> offers;
    public boolean isSodexoAvailable, isStoredCardsAvailable, isDebitCardAvailable, isCreditCardAvailable,
            isDebitCardAvailableFoSI, isCreditCardAvailableFoSI, isUPIAvailableFoSI, isUpiAvailable,
            isCCEmiAvailable, isDCEmiAvailable, isCardLessEmiAvailable, isNetBanksAvailable, isWalletAvailable;
    /** validateVPA and eligibility checks: whether the VPA, phone or plan may pay. */
    public Boolean isEligible;
    public String sodexoCardBalance;
    public IFSCCodeDetails ifscCodeDetails;

    /**
     * Returns the stored list itself, not a copy, so callers share it and may change it.
     */
    public ArrayList<String> getDownIssuingBanks() {
        return downIssuingBanks;
    }
}
