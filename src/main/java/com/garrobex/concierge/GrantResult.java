package com.garrobex.concierge;

/**
 * The result of a permissions check.
 *
 */
public final class GrantResult {
    /**
     * Set only through the constructor; read through isGranted.
     */
    protected boolean granted;

    public GrantResult(final boolean granted) {
        this.granted = granted;
    }

    /**
     * @return Return true if the permission was granted, or false if it was not.
     */
    public boolean isGranted() {
        return granted;
    }

    /**
     * For ConciergeManager.queryLockState, where granted holds the provider's lock state.
     */
    public boolean isLocked() {
        return granted;
    }

    /** The same as isGranted. */
    public boolean isPositive() {
        return granted;
    }
}
