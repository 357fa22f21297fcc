/*
 * Passes the lookup API's listener calls on to a CardViewModel: showing or hiding progress sets
 * its isLoading, the end of the call clears isLoading, and an error goes to the model's own
 * onError.
 */
package com.payu.ui.viewmodel

import com.payu.base.listeners.OnLookupApiListener
import com.payu.base.models.ErrorResponse

/**
 * Shows the card screen's progress while the card's currency is looked up, and its errors.
 */
class LookupCallback(private val viewModel: CardViewModel) : OnLookupApiListener {

    override fun showProgressDialog(show: Boolean) {
        viewModel.isLoading.value = show
    }

    override fun onLookupApiCalled() {
        // The call has ended, so loading is cleared even when no hide call came.
        viewModel.isLoading.value = false
    }

    override fun onError(errorResponse: ErrorResponse) {
        viewModel.onError(errorResponse)
    }
}
