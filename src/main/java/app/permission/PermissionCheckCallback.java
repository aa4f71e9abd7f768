/*
 * Receives the outcome of a Concierge permission check through onResult.
 */
package app.permission;

import com.garrobex.concierge.ConciergePermissionCheckResult;

public interface PermissionCheckCallback {
	void onResult(ConciergePermissionCheckResult result);
}
