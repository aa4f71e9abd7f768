/*
 * Tracks whether a service binding is still alive. updateBinding records the current binder and
 * links a death recipient to it, and either a binder death or a failed link clears the bound flag.
 * One lock guards every field, so death callbacks on a binder thread and calls from other threads
 * see the same flag.
 */
package com.garrobex.concierge;

import android.os.IBinder;

/**
 * Helper class for tracking the status of a service binding.
 *
 */
class BinderDeathWatcher {

    private final Object lock = new Object();
    private boolean bound;
    private BinderDeathRecipient deathRecipient = new BinderDeathRecipient();
    private IBinder binder;

    boolean isBound() {
        synchronized (lock) {
            return bound;
        }
    }

    void setBound(final boolean newBound) {
        synchronized (lock) {
            bound = newBound;
        }
    }

    void updateBinding(final boolean isBound, final IBinder newBinder) {
        synchronized (lock) {
            try {
                if (!isBound || newBinder == null) {
                    bound = false;
                } else {
                    // A new binder is linked before it is stored. The previous binder is unlinked
                    // first, so its later death can no longer clear the flag for the new one.
                    if (binder != newBinder) {
                        unlinkBinder(binder);
                        newBinder.linkToDeath(deathRecipient, 0);
                        binder = newBinder;
                        bound = true;
                    } else {
                        bound = true;
                    }
                }
            } catch (final Exception e) {
                // Any failure here, such as linkToDeath rejecting a binder that is already dead,
                // leaves the watcher unbound.
                bound = false;
            }
        }
    }

    private void unlinkBinder(final IBinder binder) {
        if (binder == null) {
            return;
        }

        try {
            binder.unlinkToDeath(deathRecipient, 0);
        } catch (final Exception e) {

        }
    }

    private class BinderDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            synchronized (lock) {
                bound = false;
            }
        }
    }
}
