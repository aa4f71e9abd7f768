package com.garrobex.pimbase.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import provider.AccountContract;

/**
 * Whether the PIM providers are locked, asked the way ConciergeManager.queryLockState asks it:
 * the account provider's "pimbcp_lock_status" call returns the state as EXTRA_RETURN_RESULT.
 */
public final class PimLockUtils {

    private PimLockUtils() {
    }

    /**
     * @return true when the account provider reports locked; false when it says otherwise or is
     * not there to ask
     */
    public static boolean isLocked(Context context) {
        try {
            Bundle b = context.getContentResolver().call(AccountContract.AccountColumns.LOCK_STATUS_URI,
                    "pimbcp_lock_status", null, null);
            return b != null && b.getBoolean(Intent.EXTRA_RETURN_RESULT);
        } catch (IllegalArgumentException e) {
            // no provider for the account authority
            return false;
        }
    }
}
