package com.garrobex.widget.peeklayout;

import android.util.Log;

import java.util.ArrayList;

/**
 * A class that handles managing the currently registered listeners for a PeekLayout, and
 * provides an easy mechanism for notifying all listeners at once as peek events happen.
 */

class PeekListenerManager {
    private final String logTag = PeekListenerManager.class.getSimpleName();

    private ArrayList<PeekLayout.PeekLayoutListener> listeners = new ArrayList<PeekLayout.PeekLayoutListener>();

    private int revealedSize;
    private float revealX;
    private float revealY;
    private boolean peeking;

    /**
     * A listener added mid-peek is brought up to date: it gets the same start callback the others
     * got from notifyStarted, then the last reported offset if that is nonzero.
     */
    public synchronized void addListener(PeekLayout.PeekLayoutListener listener) {
        listeners.add(listener);

        if (peeking) {
            listener.onPeekClosed();

            // If we have a revealedSize, update the listener
            if (revealedSize != 0) {
                listener.onPeekOffsetChanged(revealedSize, revealX, revealY);
            }
        }
    }

    public synchronized boolean removeListener(PeekLayout.PeekLayoutListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Only acts while a peek is in progress; repeat calls are logged and ignored, so end callbacks
     * fire once per peek.
     */
    synchronized void notifyEnded() {
        // Ensure that a peek is actually in progress
        if (!peeking) {
            Log.w(logTag, "Ignoring notifyEnded() when no peek is in progress.");
            return;
        }

        for (PeekLayout.PeekLayoutListener listener : listeners) {
            listener.onPeekOpened();
        }

        peeking = false;
    }

    synchronized void notifyStarted() {
        // Ensure that a peek is not in progress
        if (peeking) {
            Log.w(logTag, "Ignoring notifyStarted() when peek is already in progress.");
            return;
        }

        peeking = true;

        for (PeekLayout.PeekLayoutListener listener : listeners) {
            listener.onPeekClosed();
        }
    }

    /**
     * The offset is stored even when the event is ignored, so a listener added later sees the
     * latest values. A positive amount with no peek in progress starts one first. An amount of
     * zero or less is still delivered, and then ends the peek.
     */
    public synchronized void notifyRevealed(int amountPeeked, float revealX, float revealY) {
        // Store off the currently reported revealed amount and related info
        revealedSize = amountPeeked;
        this.revealX = revealX;
        this.revealY = revealY;

        if (!peeking) {
            // Ensure that a peek is in progress
            if (amountPeeked <= 0) {
                Log.d(logTag, "Ignoring revealedSize=0 event when no peek is in progress.");
                return;
            }

            notifyStarted();
        }

        for (PeekLayout.PeekLayoutListener listener : listeners) {
            listener.onPeekOffsetChanged(amountPeeked, revealX, revealY);
        }

        if (amountPeeked <= 0) {
            notifyEnded();
        }
    }
}
