/*
 * Prompts the user when a content provider is locked. createDialog asks ConciergeManager for the
 * lock state of the stored uri and authority, and returns null when it is unlocked. Otherwise it
 * formats the title and message resources with the label and passes them to DialogFactory, with
 * this object as the OK callback. DialogFactory shows the dialog before returning it, and
 * subclasses supply onOk.
 */
package app.permission;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.garrobex.concierge.ConciergeManager;

/**
 * Base class for generating dialogs for PIM content providers.
 */

public abstract class AbstractPermissionDialog implements DialogFactory.OkCallback {
	private final String logTag;
	private final String label;
	private final Uri uri;
	private final String authority;
	private final Context context;

	@SuppressWarnings("WeakerAccess")
	public AbstractPermissionDialog(Context context, String logTag, String label, Uri uri, String authority) {
		// Only context and logTag are checked; label, uri and authority are passed through as
		// given.
		if (context == null || logTag == null) {
			throw new IllegalArgumentException("context, logTag and callback cannot be null.");
		}

		this.context = context;
		this.logTag = logTag;
		this.label = label;
		this.uri = uri;
		this.authority = authority;
	}

	/**
	 * Create a dialog prompting the user to initialize the specific PIM provider.
	 *
	 */
	public final Dialog createDialog() {
		// Check if the provider is unlocked.
		if (!ConciergeManager.getInstance().queryLockState(context, uri, authority).isLocked()) {
			Log.i(logTag, "Providers are unlocked.");
			return null;
		}

		Resources res = context.getResources();
		String title = String.format(res.getString(PermissionCodes.TITLE_STRING), label);
		String message = String.format(res.getString(PermissionCodes.MESSAGE_STRING), label);
		String okButtonLabel = res.getString(PermissionCodes.OK_BUTTON_LABEL);
		return DialogFactory.createAlertDialog(context, this, title, message, okButtonLabel);
	}
}
