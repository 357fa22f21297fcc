/*
 * Callback pair for the recon request: a parsed answer, or a failure without details.
 */
package com.cashfree.pg.ui.hidden.network;

import com.cashfree.pg.ui.hidden.network.response.models.ReconResponse;

public interface IReconResponseListener {
    void onSuccess(ReconResponse reconResponse);

    void onFailure();
}
