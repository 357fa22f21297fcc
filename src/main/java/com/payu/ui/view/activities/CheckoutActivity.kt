/*
 * The single activity that hosts every checkout screen in one container, with a header and a
 * loader built in code above it. Its PaymentViewModel is scoped to the activity, so the fragments
 * reach the same instance through paymentViewModel(). The view model drives everything here
 * through live data: which fragment to show, which sheet to open, back presses, messages, the
 * header texts, the loader and when to finish. The activity observes all of that before it asks
 * the view model to show the options and the API layer to fetch them. Back presses are not handled
 * by the platform but passed to the view model with the top back-stack tag.
 */
package com.payu.ui.view.activities

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.viewmodel.PaymentViewModel

/**
 * The checkout's one screen host: starts the payment view model on the API layer, shows the
 * screens and sheets it asks for, and closes when the payment is done.
 */
class CheckoutActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any observer or onBackPressed can use it.
     */
    lateinit var viewModel: PaymentViewModel
    /**
     * The sheet currently open, kept so that opening another one dismisses it first.
     */
    private var sheet: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // the header (merchant and amount) and a loader above the screens
        val merchant = TextView(this)
        val amount = TextView(this)
        // Hidden at first; progressLiveData and loadingLiveData both toggle it.
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = true; isVisible = false }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(merchant)
            addView(amount)
            addView(progress)
            // The id every fragment transaction below replaces into.
            addView(FrameLayout(context).apply { id = R.id.payu_checkout_container })
        })
        // Scoped to the activity, so fragments that ask with requireActivity() get this same
        // instance.
        viewModel = ViewModelProvider(this)[PaymentViewModel::class.java]
        viewModel.checkoutStartTime = System.currentTimeMillis()
        // Without an API layer the activity closes at once; no observer is attached and nothing is
        // fetched.
        val apiLayer = SdkUiInitializer.apiLayer ?: return finish()
        apiLayer.connectListener(this, viewModel)

        viewModel.fragmentLiveData.observe(this) { request ->
            // the next screen is there: what was loading has loaded
            progress.isVisible = false
            // fragment!! throws if a request has no fragment. Each screen goes on the back stack
            // under its tag, which onBackPressed reads back.
            supportFragmentManager.beginTransaction().replace(R.id.payu_checkout_container, request.fragment!!, request.tag)
                .addToBackStack(request.tag).commit()
        }
        viewModel.layoutResLiveData.observe(this) { layout -> showSheet(layout) }
        // Every value pops exactly one entry; the value itself is ignored.
        viewModel.backEnabledLiveData.observe(this) { supportFragmentManager.popBackStack() }
        viewModel.errorLiveData.observe(this) { Toast.makeText(this, it.errorMessage, Toast.LENGTH_SHORT).show() }
        viewModel.emiErrorLiveData.observe(this) { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() }
        viewModel.eventLiveData.observe(this) { event ->
            event.getContentIfNotHandled()?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        }
        // Only true closes the activity.
        viewModel.paymentDoneLiveData.observe(this) { if (it) finish() }
        viewModel.merchantNameLiveData.observe(this) { merchant.text = it }
        viewModel.totalAmountLiveData.observe(this) { amount.text = it }
        // Two sources drive the same bar, and whichever posted last decides whether it shows.
        viewModel.progressLiveData.observe(this) { progress.isVisible = it }
        viewModel.loadingLiveData.observe(this) { progress.isVisible = it }

        // The options screen is put in place before the layer is asked for the options.
        viewModel.showPaymentOptions()
        apiLayer.fetchPaymentOptions(viewModel)
    }

    /** A sheet: the chosen option's pay sheet, or the cancel confirmation. */
    private fun showSheet(layout: Int) {
        // Only one sheet is open at a time.
        sheet?.dismiss()
        val view = layoutInflater.inflate(layout, null)
        // Cancelling the sheet, by back or by touching outside it, resets the payment state just
        // as No does.
        val dialog = AlertDialog.Builder(this).setView(view).setOnCancelListener { viewModel.resetPaymentState() }.create()
        sheet = dialog
        // The layout decides the wiring. Any layout other than the cancel confirmation is treated
        // as a pay sheet and must contain tvSheetTitle and btnPay.
        if (layout == R.layout.payu_cancel_payment_confirmation) {
            view.findViewById<View>(R.id.btnYes).setOnClickListener {
                dialog.dismiss()
                viewModel.cancelPayment()
            }
            view.findViewById<View>(R.id.btnNo).setOnClickListener {
                dialog.dismiss()
                viewModel.resetPaymentState()
            }
        } else {
            // Captured when the sheet is built, so Pay uses this option even if the selection
            // changes later.
            val option = viewModel.selectedOption
            view.findViewById<TextView>(R.id.tvSheetTitle).text = option?.bankName
            view.findViewById<View>(R.id.btnPay).setOnClickListener {
                dialog.dismiss()
                // Nothing is paid when no option was selected.
                option?.let { viewModel.makePaymentWithOption(it) }
            }
        }
        dialog.show()
    }

    @Deprecated("the checkout decides what back does")
    override fun onBackPressed() {
        val fragments = supportFragmentManager
        val count = fragments.backStackEntryCount
        // Passes the back-stack size and the top entry's name, which is the tag from the fragment
        // observer, or null when the stack is empty. The default back behaviour never runs.
        viewModel.handleBackStack(count, if (count > 0) fragments.getBackStackEntryAt(count - 1).name else null)
    }
}
