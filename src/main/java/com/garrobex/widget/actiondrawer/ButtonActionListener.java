package com.garrobex.widget.actiondrawer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drawer callbacks. When this listener is set, the adapter sends clicks to onButtonClicked and
 * hands over its own ButtonClickListener instead of calling it.
 */
public interface ButtonActionListener {

    /**
     * Callback for a [ButtonContent] click action.
     *
     * @param adapter
     * @param selectedButton
     * @param index
     * @param clickListener
     **/
    void onButtonClicked(RecyclerView.Adapter adapter, View selectedButton, int index, ActionButtonAdapter.ButtonClickListener clickListener);

    /**
     * Callback to be invoked when drawer is dismissed.
     */
    void onDismissed();

    /**
     * Return true if it's intended to use drawer in interactive dragable mode..
     *
     * @return true if it's intended to use drawer in interactive dragable mode..
     */
    boolean isInteractive();

    void onButtonSelected(View view, ButtonData data, View nestedView);

    boolean hasSelection();

    void clearSelection();

}
