package com.garrobex.concierge;

import app.permission.PermissionCheckCallback;

/**
 * Used internally to keep track of the status of a permissions listener instance.
 *
 */
class ListenerEntry {
    /**
     * Both values are fixed at construction.
     */
    private PermissionCheckCallback listener;
    private boolean active;

    public ListenerEntry(final PermissionCheckCallback listener, final boolean active) {
        this.listener = listener;
        this.active = active;
    }

    public PermissionCheckCallback getListener() {
        return this.listener;
    }

    public boolean isActive() {
        return this.active;
    }
}
