package com.garrobex.common.settings.ui.appcompat;

import android.content.Context;
import android.support.v7.widget.l;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclass that allows you to track the selection of text inside a TextView.
 */

public class SelectableEditText extends l {
    /**
     * Listeners are called in list order, and a listener added twice is called twice.
     */
    private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

    public SelectableEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // If the superclass constructor reports a selection, this field is not yet assigned, so it
        // can be null here.
        if (selectionListeners != null) {
            for (SelectionListener listener : selectionListeners) {
                listener.onSelectionChanged(selStart, selEnd);
            }
        }
        // Listeners get the new range before the superclass handler runs.
        super.onSelectionChanged(selStart, selEnd);
    }

    /**
     * Implement this to be informed when the selection changes.
     */
    public interface SelectionListener {
        /**
         * Indicates the user has changed the selected area in the text field.
         *
         * @param selStart The index of the start of the text selected.
         * @param selEnd   The index of the end of the text selected.
         */
        void onSelectionChanged(int selStart, int selEnd);
    }

}
