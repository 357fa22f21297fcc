/*
 * Gives each screen one place to release its view model. onDestroy calls onClear before the
 * activity's own teardown, and skips it when the subclass returns null.
 */
package com.cashfree.pg.ui.hidden.activity.base;

import androidx.appcompat.app.AppCompatActivity;

import com.cashfree.pg.ui.hidden.viewModel.BaseViewModel;

/**
 * A screen with a view model, which it clears when it is destroyed.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected abstract BaseViewModel getViewModel();

    @Override
    protected void onDestroy() {
        if (getViewModel() != null) getViewModel().onClear();
        super.onDestroy();
    }
}
