package com.garrobex.concierge;

/**
 * Whether the concierge service reports the essential runtime permissions as granted.
 */
public final class ConciergePermissionCheckResult {

    private final boolean granted;

    public ConciergePermissionCheckResult(final boolean granted) {
        this.granted = granted;
    }

    public boolean isGranted() {
        return granted;
    }

    /** The same as isGranted. */
    public boolean isPositive() {
        return granted;
    }
}
