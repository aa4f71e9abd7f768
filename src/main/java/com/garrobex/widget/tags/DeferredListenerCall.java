/*
 * Holds one listener, one position and a fixed open or closed choice, and when run calls the
 * matching listener method for that position, doing nothing if the listener is null.
 */
package com.garrobex.widget.tags;

class DeferredListenerCall implements Runnable {

    private ItemEventListener listener;
    private int position;
    private boolean open;

    public DeferredListenerCall(ItemEventListener listener, int position, boolean open) {
        this.listener = listener;
        this.position = position;
        this.open = open;
    }

    @Override
    public void run() {
        if (listener == null) {
            return;
        }
        if (open) {
            listener.onItemOpened(position);
        } else {
            listener.onItemClosed(position);
        }
    }
}
