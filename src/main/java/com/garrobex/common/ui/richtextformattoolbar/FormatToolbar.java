package com.garrobex.common.ui.richtextformattoolbar;

/**
 * Interface for a view that is used to host RTF format toolbar, its option states, and global/state functions.
 *
 */
public interface FormatToolbar {

    /**
     * Declaration order fixes ordinal(), which RTFToolbarStateModel.hashCode adds in. Normal is
     * the default size in both the model and the drawer.
     */
    enum TextSize {
        Smaller, Normal, Larger,
    }

    /**
     * Listener for changes of the toolbar visibility
     */
    interface VisibilityChangedListener {
    }

    /**
     * Set a callback to be invoked when a format option is selected.
     * @param listener the listener interface to be notified.
     */
    void setFormatActionListener(FormatActionListener listener);

    /**
     * Set the toolbar option states.
     * @param states the new toolbar states
     */
    void setToolbarStates(RTFToolbarStateModel states);


    /**
     * Get the current toolbar option states
     * @return the current {@link RTFToolbarStateModel} object that reflects the option states
     */
    RTFToolbarStateModel getCurrentStates();

    /**
     * Get the visibility state of the toolbar
     * @return the current state flag of the toolbar visibility
     */
    int getToolbarVisibleState();

}
