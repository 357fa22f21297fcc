/*
 * Subclasses ListView only to change how touches are intercepted; both constructors pass straight
 * through.
 */
package com.cashfree.pg.ui.upi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list inside a bottom sheet: while the list can still scroll up, it keeps the sheet from
 * taking the drag.
 */
public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context) {
        super(context);
    }

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // This runs on every intercept check: canScrollVertically(-1) is true while the list is
        // not at its top, so the parent is told not to intercept. At the top it is false, and the
        // sheet may take the drag.
        getParent().requestDisallowInterceptTouchEvent(canScrollVertically(-1));
        return super.onInterceptTouchEvent(event);
    }
}
