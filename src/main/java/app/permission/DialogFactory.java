package app.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A factory class for creating dialogs.
 */
public class DialogFactory {
	/**
	 * Callback interface for dialog button handling.
	 */
	public interface OkCallback {
		/**
		 * Callback on the OK button click.
		 */
		void onOk();
	}

	/**
	 * Create a dialog displaying a message with one button, OK by default.
	 *
	 * @param context The context for creating the dialog.
	 * @param callback The callback class for handling button events.
	 * @param title Title string for the dialog; optional.
	 * @param message Message string for the dialog.
	 * @param okButtonLabel Label string for the OK button.
	 * @return The created dialog.
	 */
	@SuppressWarnings("WeakerAccess")
	public static Dialog createAlertDialog(Context context, final OkCallback callback,
										   String title, String message, String okButtonLabel) {
		// Invalid arguments throw IllegalArgumentException before anything is built.
		if (context == null || callback == null) {
			throw new IllegalArgumentException("context and callback cannot be null");
		}
		if (message == null || okButtonLabel == null) {
			throw new IllegalArgumentException("message and okButtonLabel cannot be null.");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null title leaves the dialog without a title.
		if (title != null) {
			builder.setTitle(title);
		}
		// The dialog is not cancelable, so Back cannot dismiss it and OK is the only way out.
		builder.setMessage(message).setCancelable(false);
		builder.setPositiveButton(okButtonLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				callback.onOk();
			}
		});
		final Dialog dialog = builder.create();
		// The dialog is shown here, so callers receive one that is already visible.
		dialog.show();
		return dialog;
	}
}
