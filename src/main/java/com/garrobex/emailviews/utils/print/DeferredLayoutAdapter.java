/*
 * Holds back a wrapped PrintDocumentAdapter's layout until flushPendingLayout opens it. onLayout
 * calls made before then are stored instead of run, and the flush replays the stored one. Start,
 * write and finish calls go straight to the delegate. The two layout paths share one lock, so a
 * flush from another thread never interleaves with a framework layout call.
 */
package com.garrobex.emailviews.utils.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

/**
 * A delegating adapter that defers onLayout until flushPendingLayout is called.
 */

public class DeferredLayoutAdapter extends PrintDocumentAdapter {
    private PrintDocumentAdapter delegate;
    /**
     * Becomes true at the first flush and stays true; after that, onLayout goes straight to the
     * delegate.
     */
    private boolean layoutAllowed = false;
    private boolean layoutPending = false;

    private final Object lock = new Object();

    /**
     * These hold the arguments of the held layout call. Only the latest call is kept, because each
     * deferred onLayout overwrites them.
     */
    private PrintAttributes oldAttributes;
    private PrintAttributes newAttributes;
    private CancellationSignal cancellationSignal;
    private LayoutResultCallback layoutCallback;
    private Bundle layoutExtras;

    public DeferredLayoutAdapter(PrintDocumentAdapter delegate) {
        this.delegate = delegate;
    }

    /**
     * Later calls find nothing pending, since onLayout stops deferring once layoutAllowed is set.
     */
    public void flushPendingLayout() {
        synchronized (lock) {
            layoutAllowed = true;
            if (layoutPending) {
                layoutPending = false;
                delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, layoutCallback, layoutExtras);
            }
        }
    }

    @Override
    public void onFinish() {
        delegate.onFinish();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutCallback, Bundle layoutExtras) {
        synchronized (lock) {
            if (layoutAllowed) {
                delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, layoutCallback, layoutExtras);
            } else {
                this.oldAttributes = oldAttributes;
                this.newAttributes = newAttributes;
                this.cancellationSignal = cancellationSignal;
                this.layoutCallback = layoutCallback;
                this.layoutExtras = layoutExtras;
                layoutPending = true;
            }
        }
    }

    @Override
    public void onStart() {
        delegate.onStart();
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        delegate.onWrite(pageRanges, destination, cancellationSignal, callback);
    }
}
