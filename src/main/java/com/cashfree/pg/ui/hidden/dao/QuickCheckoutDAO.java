/*
 * Reads the saved quick-checkout payment methods, filters them against the current order's config,
 * and stores a method after a successful payment. getQuickCheckoutData loads the stored list from
 * CFUIPersistence on the executor, passes it through sanitiseQuickCheckout, and hands the result
 * to a QuickCheckoutListener. Each saved entry is first checked against the categories the order
 * allows. It is then matched to an installed UPI app or to an active server option, whose icon and
 * name are copied onto it; entries that fail either check are dropped.
 * sendPaymentDataForQuickCheckout appends to that same persisted list, so what it saves feeds
 * later reads.
 */
package com.cashfree.pg.ui.hidden.dao;

import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.ui.api.CFPaymentComponent;
import com.cashfree.pg.ui.hidden.checkout.PaymentInitiationData;
import com.cashfree.pg.ui.hidden.checkout.QuickCheckout;
import com.cashfree.pg.ui.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentModes;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.cashfree.pg.ui.hidden.utils.BankImageUrl;
import com.cashfree.pg.ui.hidden.utils.PayLaterImageUrl;
import com.cashfree.pg.ui.hidden.utils.WalletImageUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class QuickCheckoutDAO {

    /**
     * Runs the load-and-filter task of getQuickCheckoutData; it is supplied by the caller.
     */
    private final ExecutorService executorService;

    public QuickCheckoutDAO(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Collapses the detailed mode into the coarser category used by the order's allowed list, e.g.
     * QR_CODE, UPI_COLLECT and UPI_INTENT all become UPI and EMI_CARD becomes CARD; any other mode
     * yields null.
     */
    private CFPaymentComponent.CFPaymentModes getCFPaymentModeFromPaymentMode(PaymentMode paymentMode) {
        switch (paymentMode) {
            case QR_CODE:
            case UPI_COLLECT:
            case UPI_INTENT:
                return CFPaymentComponent.CFPaymentModes.UPI;
            case CARD:
            case EMI_CARD:
                return CFPaymentComponent.CFPaymentModes.CARD;
            case PAY_LATER:
                return CFPaymentComponent.CFPaymentModes.PAY_LATER;
            case WALLET:
                return CFPaymentComponent.CFPaymentModes.WALLET;
            case NET_BANKING:
                return CFPaymentComponent.CFPaymentModes.NB;
            default:
                return null;
        }
    }

    /**
     * First gate: drops an entry whose category the order does not offer before any detail lookup,
     * e.g. a saved WALLET entry when the allowed list holds only UPI and CARD.
     */
    private QuickCheckout.QuickPaymentMode getValidatedPaymentMode(QuickCheckout.QuickPaymentMode quickPaymentMode,
                                                                   List<CFPaymentComponent.CFPaymentModes> availablePaymentModes,
                                                                   PaymentModes paymentModes,
                                                                   List<CFUPIApp> cfUpiApps) {
        CFPaymentComponent.CFPaymentModes cfPaymentMode = getCFPaymentModeFromPaymentMode(quickPaymentMode.getPaymentMode());

        if(!availablePaymentModes.contains(cfPaymentMode)) {
            return null;
        }

        return updateData(quickPaymentMode, paymentModes, cfUpiApps);
    }

    /**
     * Second gate, by exact mode: card, UPI collect, QR and EMI entries pass unchanged, and the
     * rest must still match current data. The object passed in is changed and returned rather than
     * copied, and null means drop it.
     */
    private QuickCheckout.QuickPaymentMode updateData(QuickCheckout.QuickPaymentMode quickPaymentMode,
                                                     PaymentModes paymentModes,
                                                     List<CFUPIApp> upiApps) {
        switch (quickPaymentMode.getPaymentMode()) {
            case CARD:
            case UPI_COLLECT:
            case QR_CODE:
            case EMI_CARD:
                return quickPaymentMode;
            case UPI_INTENT:
                return updateUPIIntentData(quickPaymentMode, upiApps);
            case PAY_LATER:
                // Only these three branches read paymentModes, so it may be null only when no
                // saved entry is a pay-later, wallet or net-banking mode.
                return updatePayLaterData(quickPaymentMode, paymentModes.getPayLater());
            case WALLET:
                return updateWalletData(quickPaymentMode, paymentModes.getWallet());
            case NET_BANKING:
                return updateNetBankingData(quickPaymentMode, paymentModes.getNetBanking());
            default:
                return quickPaymentMode;
        }
    }

    /**
     * Takes the first bank option with the entry's code. An inactive match or no match drops the
     * entry; otherwise the bank icon and the display name from the current config replace the
     * saved ones.
     */
    private QuickCheckout.QuickPaymentMode updateNetBankingData(QuickCheckout.QuickPaymentMode quickPaymentMode,
                                                                ArrayList<PaymentOption> netBanking) {
        for(PaymentOption paymentOption : netBanking) {
            if(paymentOption.getCode() == quickPaymentMode.getCode()) {
                if(!paymentOption.isActive()) {
                    return null;
                }
                String key = paymentOption.getNick();
                String iconURL = BankImageUrl.getUrlFromKey(key);
                quickPaymentMode.setIconURL(iconURL);
                quickPaymentMode.setName(paymentOption.getDisplay());
                return quickPaymentMode;
            }
        }
        return null;
    }

    /**
     * Same rule as net banking, but the icon comes from the pay-later table and the name from
     * getSanitizedName.
     */
    private QuickCheckout.QuickPaymentMode updatePayLaterData(QuickCheckout.QuickPaymentMode quickPaymentMode,
                                                              ArrayList<PaymentOption> payLater) {
        for(PaymentOption paymentOption : payLater) {
            if(paymentOption.getCode() == quickPaymentMode.getCode()) {
                if(!paymentOption.isActive()) {
                    return null;
                }
                String key = paymentOption.getNick();
                String iconURL = PayLaterImageUrl.getUrlFromKey(key);
                quickPaymentMode.setIconURL(iconURL);
                quickPaymentMode.setName(paymentOption.getSanitizedName());
                return quickPaymentMode;
            }
        }
        return null;
    }

    /**
     * Keeps a UPI intent entry only if an installed app's id equals the saved id, and copies that
     * app's current base64 icon onto it; no icon URL or name is set here.
     */
    private QuickCheckout.QuickPaymentMode updateUPIIntentData(QuickCheckout.QuickPaymentMode quickPaymentMode,
                                                               List<CFUPIApp> cfupiApps) {
        for(CFUPIApp cfupiApp : cfupiApps) {
            if(cfupiApp.getAppId().equals(quickPaymentMode.getId())) {
                quickPaymentMode.setBase64Icon(cfupiApp.getBase64Icon());
                return quickPaymentMode;
            }
        }
        return null;
    }

    /**
     * Same rule as net banking, with the icon looked up in the wallet table.
     */
    private QuickCheckout.QuickPaymentMode updateWalletData(QuickCheckout.QuickPaymentMode quickPaymentMode,
                                                              ArrayList<PaymentOption> wallet) {
        for(PaymentOption paymentOption : wallet) {
            if(paymentOption.getCode() == quickPaymentMode.getCode()) {
                if(!paymentOption.isActive()) {
                    return null;
                }
                String key = paymentOption.getNick();
                String iconURL = WalletImageUrl.getUrlFromKey(key);
                quickPaymentMode.setIconURL(iconURL);
                quickPaymentMode.setName(paymentOption.getDisplay());
                return quickPaymentMode;
            }
        }
        return null;
    }

    /**
     * Loads and filters inside a task on the executor, so the method returns at once and the
     * listener is called from that task. orderDetails and cfUpiApps reach the listener unchanged.
     */
    public void getQuickCheckoutData(List<CFPaymentComponent.CFPaymentModes> availablePaymentModes,
                                    PaymentModes paymentModes,
                                    OrderDetails orderDetails,
                                    List<CFUPIApp> cfUpiApps,
                                    QuickCheckoutListener listener) {
        executorService.execute(() -> {
            QuickCheckout quickCheckout =
                CFUIPersistence.getInstance().getQuickCheckoutData();

            QuickCheckout sanitisedQuickCheckout =
                sanitiseQuickCheckout(quickCheckout, availablePaymentModes, paymentModes, cfUpiApps);

            listener.onDataFetched(sanitisedQuickCheckout, orderDetails, cfUpiApps);
        });
    }

    /**
     * Builds a new QuickCheckout holding, in stored order, only the entries that pass both gates,
     * and quickCheckout must not be null. Example: stored [UPI_INTENT, WALLET, CARD] with allowed
     * [UPI, CARD] keeps UPI_INTENT if its app is in cfUpiApps, drops WALLET at the first gate and
     * keeps CARD as it is.
     */
    public QuickCheckout sanitiseQuickCheckout(QuickCheckout quickCheckout,
                                                List<CFPaymentComponent.CFPaymentModes> availablePaymentModes,
                                                PaymentModes paymentModes,
                                                List<CFUPIApp> cfUpiApps) {
        QuickCheckout sanitisedQuickCheckout = new QuickCheckout();
        for(QuickCheckout.QuickPaymentMode quickPaymentMode : quickCheckout.getQuickPaymentModes()) {
            QuickCheckout.QuickPaymentMode validatedQuickPaymentMode =
                getValidatedPaymentMode(quickPaymentMode, availablePaymentModes, paymentModes, cfUpiApps);

            if(validatedQuickPaymentMode != null) {
                sanitisedQuickCheckout.getQuickPaymentModes().add(validatedQuickPaymentMode);
            }
        }
        return sanitisedQuickCheckout;
    }

    /**
     * Saves the method of a finished payment only when the user asked to save it, the persisted
     * transaction state is SUCCESS, and the mode is UPI intent, UPI collect, net banking, wallet
     * or pay later; card, EMI and QR payments are never saved.
     */
    public void sendPaymentDataForQuickCheckout(PaymentInitiationData paymentInitiationData) {
        if(!paymentInitiationData.isSaveMethod() ||
            CFPersistence.getInstance().getStatus() != TxnState.SUCCESS ||
            (paymentInitiationData.getPaymentMode() != PaymentMode.UPI_INTENT &&
            paymentInitiationData.getPaymentMode() != PaymentMode.UPI_COLLECT &&
            paymentInitiationData.getPaymentMode() != PaymentMode.NET_BANKING &&
            paymentInitiationData.getPaymentMode() != PaymentMode.WALLET &&
            paymentInitiationData.getPaymentMode() != PaymentMode.PAY_LATER)) {
            return;
        }

        // Copies the fields the filter later matches on: the code for bank, wallet and pay-later
        // options, and the id for UPI apps.
        QuickCheckout.QuickPaymentMode quickPaymentMode = new QuickCheckout.QuickPaymentMode();
        quickPaymentMode.setPaymentMode(paymentInitiationData.getPaymentMode());
        quickPaymentMode.setIconURL(paymentInitiationData.getImageURL());
        quickPaymentMode.setCode(paymentInitiationData.getCode());
        quickPaymentMode.setId(paymentInitiationData.getId());
        quickPaymentMode.setPhone(paymentInitiationData.getPhoneNo());
        quickPaymentMode.setName(paymentInitiationData.getName());
        // The list is read, extended and written back as a whole, so the new entry appears in the
        // next getQuickCheckoutData call.
        QuickCheckout quickCheckoutData = CFUIPersistence.getInstance().getQuickCheckoutData();
        quickCheckoutData.addPaymentMode(quickPaymentMode);
        CFUIPersistence.getInstance().setQuickCheckoutData(quickCheckoutData);
    }

    /**
     * Receives the filtered result of getQuickCheckoutData, together with the order details and
     * UPI apps that call was given.
     */
    public interface QuickCheckoutListener {
        void onDataFetched(QuickCheckout quickCheckout, OrderDetails orderDetails, List<CFUPIApp> upiApps);
    }
}
