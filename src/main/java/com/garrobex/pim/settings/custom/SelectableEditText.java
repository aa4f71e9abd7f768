package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * EditText that allows an external party to monitor changes to selection range.
 */

public class SelectableEditText extends AppCompatEditText {

    /**
     * Listeners are called in insertion order, and a listener added twice is called twice.
     */
    private List<SelectionListener> selectionListeners = new ArrayList<>();

    public SelectableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the selection of the text within this view changes.
     *
     * @param selectionStart new selection start
     * @param selectionEnd new selection end
     */
    @Override
    protected void onSelectionChanged(int selectionStart, int selectionEnd) {
        // The superclass constructor can report a selection change before field initializers have
        // run, so the list may still be null here.
        if (selectionListeners != null) {
            for (SelectionListener listener : selectionListeners) {
                listener.onSelectionChanged(selectionStart, selectionEnd);
            }
        }
        // Listeners hear the change before the superclass handles it.
        super.onSelectionChanged(selectionStart, selectionEnd);
    }

    /**
     * Callback to notify interested parties that the EditText view's selection has changed.
     */
    public interface SelectionListener {
        /**
         * Called when the EditText view's selection has changed
         *
         * @param selectionStart new selection start
         * @param selectionEnd new selection end
         */
        void onSelectionChanged(int selectionStart, int selectionEnd);
    }
}
