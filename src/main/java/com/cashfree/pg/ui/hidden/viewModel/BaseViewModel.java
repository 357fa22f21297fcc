/*
 * Base for view models; onClear is an empty hook that subclasses override to release their state.
 */
package com.cashfree.pg.ui.hidden.viewModel;

abstract public class BaseViewModel {
    public void onClear() { }
}
