/*
 * Fetches checkout configuration and order status through ConfigRepo and ReconRepo, which share
 * the given executor and network checks. getConfigData reduces the requested payment modes to
 * those the server reports, rewrites the net-banking and pay-later lists in place for display, and
 * drops UPI when its option is inactive. startRecon builds a timer that, on each 5-second tick,
 * cancels any in-flight request and runs getRecon. getRecon reads the transaction state, and when
 * that fails or the order id does not match, it falls back to the order status from a fresh config
 * fetch. clear() cancels both repos.
 */
package com.cashfree.pg.ui.hidden.dao;

import android.os.CountDownTimer;

import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.api.CFPaymentComponent;
import com.cashfree.pg.ui.hidden.network.IConfigResponseListener;
import com.cashfree.pg.ui.hidden.network.IReconResponseListener;
import com.cashfree.pg.ui.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.ui.hidden.network.response.models.ReconResponse;
import com.cashfree.pg.ui.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.cashfree.pg.ui.hidden.repo.ConfigRepo;
import com.cashfree.pg.ui.hidden.repo.ReconRepo;
import com.cashfree.pg.ui.hidden.utils.Constants;
import com.cashfree.pg.ui.hidden.utils.OrderStatus;
import com.cashfree.pg.ui.hidden.utils.ValidationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class NativeCheckoutDAO {
    private final ConfigRepo configRepo;
    private final ReconRepo reconRepo;

    public NativeCheckoutDAO(ExecutorService executorService, INetworkChecks networkChecks) {
        this.configRepo = new ConfigRepo(executorService, networkChecks);
        this.reconRepo = new ReconRepo(executorService, networkChecks);
    }

    public interface PollingListener {
        void onComplete();

        void onFail();

        void onPending();
    }

    public interface ConfigResponseListener {
        void onFailure(CFErrorResponse errorResponse);

        void onSuccess(ConfigResponse configResponse, List<CFPaymentComponent.CFPaymentModes> paymentModes);
    }

    public interface OrderStatusResponseListener {
        void onOrderStatusFailure();

        void onOrderStatus(OrderStatus orderStatus);
    }

    /**
     * Maps a reconciliation result to exactly one PollingListener callback: SUCCESS leads to
     * onComplete, a terminal state to onFail and anything else to onPending.
     */
    private void getRecon(CFDropCheckoutPayment cfDropCheckoutPayment, PollingListener pollingListener) {
        IReconResponseListener reconResponseListener = new IReconResponseListener() {

            @Override
            public void onFailure() {
                // The fallback reads the payment from CFUIPersistence rather than the
                // cfDropCheckoutPayment argument. If ValidationUtil.isOrderValid accepts the order
                // status, the order is reported as pending, otherwise as complete; a failed config
                // fetch reports onFail.
                configRepo.getConfigData(getCFNativeCheckoutPayment(), new IConfigResponseListener() {
                    @Override
                    public void onFailure(CFErrorResponse errorResponse) {
                        pollingListener.onFail();
                    }

                    @Override
                    public void onSuccess(ConfigResponse configResponse) {
                        if (ValidationUtil.isOrderValid(configResponse.getOrderDetails().getOrderStatus())) {
                            pollingListener.onPending();
                        } else {
                            pollingListener.onComplete();
                        }
                    }
                }, false);
            }

            @Override
            public void onSuccess(ReconResponse data) {
                // A response for a different order is handled like a failed recon, which routes it
                // to the config fallback.
                if (!data.getOrderId().equals(cfDropCheckoutPayment.getCfSession().getOrderId())) {
                    onFailure();
                    return;
                }

                if (data.getTxStatus() == TxnState.SUCCESS) {
                    pollingListener.onComplete();
                } else if (ValidationUtil.isTransactionTerminal(data.getTxStatus())) {
                    pollingListener.onFail();
                } else {
                    pollingListener.onPending();
                }
            }
        };

        reconRepo.getReconData(cfDropCheckoutPayment, reconResponseListener);
    }

    /**
     * Rewrites the config's net-banking list in place so later readers see the new order. Inactive
     * options are dropped. Active options whose nick is a key of Constants.nbArray take the mapped
     * name and lead the list in their original order. Every other active option follows, sorted by
     * sanitized name.
     */
    private void transformNB(ConfigResponse configResponse) {
        ArrayList<PaymentOption> paymentOptions = configResponse.getPaymentSettings().getPaymentModes().getNetBanking();
        ArrayList<PaymentOption> displayedOptions = new ArrayList<>(paymentOptions);

        ArrayList<PaymentOption> highPriorityBanks = new ArrayList<>();

        for (PaymentOption option : paymentOptions) {
            if (option.isActive()) {
                if (Constants.nbArray.containsKey(option.getNick())) {
                    //High Priority Banks
                    option.setSanitizedName(Constants.nbArray.get(option.getNick()));

                    highPriorityBanks.add(option);
                    // List.remove uses equals and removes the first match, so this and the
                    // inactive branch take each option out of the sorted remainder.
                    displayedOptions.remove(option);
                } else {
                    //Managing bank keyword
                    String[] name = option.getDisplay().split(" ");
                    // Drops a trailing "bank" word in any case: "Alpha Bank" becomes "Alpha",
                    // while a single word such as "Bank" or a name not ending in "bank" is kept
                    // whole.
                    if (name.length == 1 || !name[name.length - 1].equalsIgnoreCase("bank")) {
                        option.setSanitizedName(option.getDisplay());
                    } else {
                        StringBuilder str = new StringBuilder();
                        for (int i = 0; i < name.length - 1; i++) {
                            if (i != 0) str.append(" ");
                            str.append(name[i]);
                        }
                        option.setSanitizedName(str.toString());
                    }
                }
            } else {
                displayedOptions.remove(option);
            }
        }

        // String.compareTo is case-sensitive, so uppercase initials sort before lowercase ones.
        Collections.sort(displayedOptions, (pt1, pt2) -> pt1.getSanitizedName().compareTo(pt2.getSanitizedName()));
        highPriorityBanks.addAll(displayedOptions);
        paymentOptions.clear();
        paymentOptions.addAll(highPriorityBanks);
    }

    private void transformWallet(ConfigResponse configResponse) {
        // Not Implemented as of yet
    }

    /**
     * Rewrites the pay-later list in place, keeping server order. It removes options with the one
     * excluded nick and strips a trailing "PayLater" word or a trailing "Pay Later" word pair,
     * ignoring case. "Alpha PayLater" and "Alpha Pay Later" both become "Alpha". At least one word
     * must remain before the suffix, or the display name is kept.
     */
    private void transformPayLater(ConfigResponse configResponse) {
        ArrayList<PaymentOption> paymentOptions = configResponse.getPaymentSettings().getPaymentModes().getPayLater();
        ArrayList<PaymentOption> displayedOptions = new ArrayList<>(paymentOptions);

        for (PaymentOption option : paymentOptions) {
            if (option.getNick().equals("epaylater")) {
                displayedOptions.remove(option);
                continue;
            }

            //Managing pay later keyword
            String[] name = option.getDisplay().split(" ");
            if (name.length > 1 && name[name.length - 1].equalsIgnoreCase("paylater")) {
                StringBuilder str = new StringBuilder();
                for (int i = 0; i < name.length - 1; i++) {
                    if (i != 0) str.append(" ");
                    str.append(name[i]);
                }
                option.setSanitizedName(str.toString());
            } else if (name.length > 2
                    && name[name.length - 2].equalsIgnoreCase("pay")
                    && name[name.length - 1].equalsIgnoreCase("later")) {
                StringBuilder str = new StringBuilder();
                for (int i = 0; i < name.length - 2; i++) {
                    if (i != 0) str.append(" ");
                    str.append(name[i]);
                }
                option.setSanitizedName(str.toString());
            } else {
                option.setSanitizedName(option.getDisplay());
            }
        }

        paymentOptions.clear();
        paymentOptions.addAll(displayedOptions);
    }

    public void clear() {
        configRepo.cancel();
        reconRepo.cancel();
    }

    /**
     * Applies each list rewrite only for modes present in enabledPaymentModes; lists for other
     * modes stay as the server sent them.
     */
    public void filterResponse(ConfigResponse configResponse,
                               LinkedHashSet<CFPaymentComponent.CFPaymentModes> enabledPaymentModes) {
        if (enabledPaymentModes.contains(CFPaymentComponent.CFPaymentModes.NB)) {
            transformNB(configResponse);
        }

        if (enabledPaymentModes.contains(CFPaymentComponent.CFPaymentModes.WALLET)) {
            transformWallet(configResponse);
        }

        if (enabledPaymentModes.contains(CFPaymentComponent.CFPaymentModes.PAY_LATER)) {
            transformPayLater(configResponse);
        }
    }

    public CFDropCheckoutPayment getCFNativeCheckoutPayment() {
        return CFUIPersistence.getInstance().getCheckoutPayment();
    }

    public void getConfigData(CFDropCheckoutPayment cfDropCheckoutPayment,
                              ConfigResponseListener configResponseListener) {
        IConfigResponseListener responseListener = new IConfigResponseListener() {
            @Override
            public void onFailure(CFErrorResponse errorResponse) {
                configResponseListener.onFailure(errorResponse);
            }

            @Override
            public void onSuccess(ConfigResponse configResponse) {
                // An empty server mode set is reported as a failure instead of a success with no
                // modes.
                if (configResponse.getPaymentSettings().getEnabledModes().getPaymentModes().size() == 0) {
                    onFailure(CFUtil.getResponseFromError(CFUtil.getFailedResponse("no payment_modes are enabled.")));
                    return;
                }

                LinkedHashSet<CFPaymentComponent.CFPaymentModes> enabledPaymentModes = CFUIPersistence.getInstance()
                        .getCheckoutPayment()
                        .getCfuiPaymentModes()
                        .getEnabledPaymentModes();

                HashSet<CFPaymentComponent.CFPaymentModes> actualModes = configResponse.getPaymentSettings().getEnabledModes().getPaymentModes();
                // First narrows the server's modes to those that enabledModesToCFUIPaymentModes
                // maps. Then it narrows the requested modes to that result, so a mode must be both
                // requested and offered. The LinkedHashSet keeps the requested order, which is the
                // order handed to onSuccess.
                actualModes.retainAll(configResponse.getPaymentSettings().getEnabledModes().enabledModesToCFUIPaymentModes());
                enabledPaymentModes.retainAll(actualModes);

                filterResponse(configResponse, enabledPaymentModes);

                // UPI is removed after filtering, so even when the server enables it, an inactive
                // UPI option hides the mode.
                if (!configResponse.getPaymentSettings().getPaymentModes().getUpiOption().isActive()) {
                    enabledPaymentModes.remove(CFPaymentComponent.CFPaymentModes.UPI);
                }

                configResponseListener.onSuccess(configResponse, new ArrayList<>(enabledPaymentModes));
            }
        };

        configRepo.getConfigData(cfDropCheckoutPayment, responseListener);
    }

    public void getOrderStatus(CFDropCheckoutPayment cfDropCheckoutPayment,
                               final OrderStatusResponseListener orderStatusResponseListener) {
        IConfigResponseListener responseListener = new IConfigResponseListener() {
            @Override
            public void onFailure(CFErrorResponse errorResponse) {
                orderStatusResponseListener.onOrderStatusFailure();
            }

            @Override
            public void onSuccess(ConfigResponse configResponse) {
                orderStatusResponseListener.onOrderStatus(configResponse.getOrderDetails().getOrderStatus());
            }
        };

        // Only the order status from the config response is passed on; a failed fetch reports
        // onOrderStatusFailure with no error detail.
        configRepo.getConfigData(cfDropCheckoutPayment, responseListener);
    }

    /**
     * Returns a timer that has not been started; the caller must call start() and keep the
     * reference to cancel it. For example, a timeOut of 2 runs for 120000 ms and ticks every 5000
     * ms, about 24 polls.
     */
    public CountDownTimer startRecon(final CFDropCheckoutPayment cfDropCheckoutPayment,
                                     int timeOut,
                                     final PollingListener pollingListener) {
        return new CountDownTimer(TimeUnit.MINUTES.toMillis(timeOut), TimeUnit.SECONDS.toMillis(5)) {
            @Override
            public void onFinish() {
                // When time runs out, pending requests are cancelled and the listener gets no
                // final callback.
                configRepo.cancel();
                reconRepo.cancel();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Cancelling before each poll keeps at most one recon or fallback config request
                // in flight, so a slow reply cannot overlap the next tick.
                reconRepo.cancel();
                configRepo.cancel();
                getRecon(cfDropCheckoutPayment, new PollingListener() {
                    @Override
                    public void onComplete() {
                        pollingListener.onComplete();
                        // Stops the timer once a final state is known, so no further polls follow
                        // onComplete or onFail.
                        cancel();
                    }

                    @Override
                    public void onFail() {
                        pollingListener.onFail();
                        cancel();
                    }

                    @Override
                    public void onPending() {
                        pollingListener.onPending();
                    }
                });
            }
        };
    }
}
