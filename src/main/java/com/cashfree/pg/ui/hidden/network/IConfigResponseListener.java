/*
 * Callback pair for the checkout config request: a parsed config on success, or an error that may
 * be null.
 */
package com.cashfree.pg.ui.hidden.network;

import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.ui.hidden.network.response.models.ConfigResponse;

public interface IConfigResponseListener {
    void onSuccess(ConfigResponse configResponse);

    void onFailure(CFErrorResponse errorResponse);
}
