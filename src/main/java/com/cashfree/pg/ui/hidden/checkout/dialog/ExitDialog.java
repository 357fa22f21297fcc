/*
 * A themed two-button confirmation dialog. onCreate inflates the exit layout, looks up both
 * buttons and both text views, colours them from the CFTheme and then wires the buttons. The
 * negative button only closes the dialog. The positive button runs the Action given to the
 * constructor before closing, so the caller decides what confirming does.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.Action;
import com.google.android.material.button.MaterialButton;

public class ExitDialog extends AlertDialog {

    /**
     * Run on a positive-button tap, before the dialog is dismissed.
     */
    private final Action successAction;
    private final CFTheme cfTheme;

    private MaterialButton materialButtonNo;
    private MaterialButton materialButtonYes;
    private AppCompatTextView titleTextView;
    private AppCompatTextView messageTextView;

    public ExitDialog(Context context, CFTheme cfTheme, Action successAction) {
        super(context);
        this.successAction = successAction;
        this.cfTheme = cfTheme;
    }

    /**
     * Must run after the findViewById calls in onCreate, because it uses all four view fields.
     * Both buttons share one state list: the theme's button background colour when enabled, gray
     * when disabled. The title and message use the theme's primary text colour.
     */
    private void setTheme() {
        int buttonBackgroundColor = Color.parseColor(cfTheme.getButtonBackgroundColor());
        int textColor = Color.parseColor(cfTheme.getPrimaryTextColor());

        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };
        final int[] colors = new int[]{buttonBackgroundColor, Color.GRAY};

        final ColorStateList colorStateList = new ColorStateList(states, colors);
        materialButtonYes.setTextColor(colorStateList);
        materialButtonNo.setTextColor(colorStateList);
        titleTextView.setTextColor(textColor);
        messageTextView.setTextColor(textColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_dialog_exit);

        materialButtonNo = findViewById(R.id.btn_no);
        materialButtonYes = findViewById(R.id.btn_yes);
        titleTextView = findViewById(R.id.tv_title);
        messageTextView = findViewById(R.id.tv_message);
        // Applied before the click listeners are set, right after the views exist.
        setTheme();

        if (materialButtonNo != null) {
            materialButtonNo.setOnClickListener(v -> dismiss());
        }

        if (materialButtonYes != null) {
            // The action runs first and dismiss second, so if onAction throws, the dialog stays
            // open.
            materialButtonYes.setOnClickListener(v -> {
                successAction.onAction();
                dismiss();
            });
        }

    }

}
