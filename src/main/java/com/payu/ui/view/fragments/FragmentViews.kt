/*
 * Extension helpers the screens build on. paymentViewModel returns the activity-scoped instance,
 * so all screens share CheckoutActivity's model. argumentsViewModel makes a fragment-scoped model
 * from the arguments turned into a map. The view helpers add each new view to the receiving column
 * as they are called, so a screen's layout order is the order of its calls.
 */
package com.payu.ui.view.fragments

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.payu.ui.viewmodel.PaymentViewModel

/*
 * What the checkout's screens share: the activity's payment view model, their own view model made
 * from their arguments, and plain views (a column of fields and buttons).
 */

internal fun Fragment.paymentViewModel() = ViewModelProvider(requireActivity())[PaymentViewModel::class.java]

/** The screen's view model, created once from the screen's arguments. */
@Suppress("UNCHECKED_CAST")
internal fun <T : ViewModel> Fragment.argumentsViewModel(type: Class<T>, create: (Map<String, Any?>) -> T): T {
    // With no arguments, the model gets an empty map.
    val args = arguments ?: android.os.Bundle()
    @Suppress("DEPRECATION")
    val map = args.keySet().associateWith { args.get(it) }
    return ViewModelProvider(this, object : ViewModelProvider.Factory {
        // The factory returns create's result whatever class is asked for. ViewModelProvider calls
        // it only when this fragment has no model of that type yet, so later calls return the
        // stored model and ignore the new map.
        override fun <V : ViewModel> create(modelClass: Class<V>): V = create(map) as V
    })[type]
}

internal fun Fragment.column() = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }

internal fun LinearLayout.button(text: CharSequence?, onClick: () -> Unit) =
    Button(context).also {
        it.text = text
        it.setOnClickListener { onClick() }
        // The button is added to this column when it is made, so call order sets position.
        addView(it)
    }

/** A line of text that the screen's view model fills. */
internal fun LinearLayout.text() = TextView(context).also { addView(it) }

internal fun LinearLayout.field(hint: String, onText: (String) -> Unit) =
    EditText(context).also {
        it.hint = hint
        it.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Receives the whole current text after each change, not just the change: typing "12"
            // calls onText with "1" and then "12".
            override fun afterTextChanged(s: Editable?) = onText(s.toString())
        })
        addView(it)
    }
