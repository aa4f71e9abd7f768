package com.garrobex.emailviews.ui.browse;

/**
 * A scrolling view that tells its listeners when the scrolls it makes itself (not the user's)
 * start and end, so that they can ignore them.
 */
public interface ScrollNotifier {

    interface Listener {
        void setScrollIgnored(boolean ignore);
    }

    void addScrollNotifierListener(Listener listener);
}
