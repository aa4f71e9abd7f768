/*
 * Wraps a layout chosen by the caller in a frame and switches between no warning, an external
 * warning and an internal warning by adding custom drawable states. setState picks one case and
 * refreshes the state, so drawables of this view that react to these states can change. The two
 * text views only carry the warning messages and may be absent.
 */
package com.garrobex.widget.tags;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A base class for internal/external warnings.
 *
 */
@SuppressLint("ViewConstructor")
public class WarningTagView extends FrameLayout {

    private static final int[] internalWarningState = new int[]{ TagStateIds.STATE_INTERNAL_WARNING };
    private static final int[] externalWarningState = new int[]{ TagStateIds.STATE_EXTERNAL_WARNING };
    private boolean internalWarning = false;
    private boolean externalWarning = false;
    /**
     * Null when the inflated layout lacks the id, which is why the text setters check first.
     */
    private final TextView internalWarningView;
    private final TextView externalWarningView;

    public WarningTagView(Context context, int layoutId) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this, true);
        internalWarningView = (TextView)findViewById(ItemIds.internal_warning_text);
        externalWarningView = (TextView)findViewById(ItemIds.external_warning_text);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Counts the active flags so the base array gets one spare slot for each state merged
        // below; after setState at most one flag is set, so the count is 0 or 1.
        int count = 0;
        if (internalWarning) {
            count++;
        }
        if (externalWarning) {
            count++;
        }

        final int[] drawableState = super.onCreateDrawableState(extraSpace+count);
        if (internalWarning) {
            mergeDrawableStates(drawableState, internalWarningState);
        }
        if (externalWarning) {
            mergeDrawableStates(drawableState, externalWarningState);
        }
        return drawableState;
    }

    public void setExternalWarningText(CharSequence text) {
        if (externalWarningView != null) {
            externalWarningView.setText(text);
        }
    }

    public void setInternalWarningText(CharSequence text) {
        if (internalWarningView != null) {
            internalWarningView.setText(text);
        }
    }

    public void setState(int position) {
        // 1: no warning, 2: external warning, anything else: internal warning
        if (position == 1) {
            internalWarning = false;
            externalWarning = false;
        } else if (position == 2) {
            externalWarning = true;
            internalWarning = false;
        } else {
            internalWarning = true;
            externalWarning = false;
        }

        refreshDrawableState();
    }
}
