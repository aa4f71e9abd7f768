package app.renlefen.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.resources.StringIds;

/**
 * Dialog that shows a message when attachments are downloading.
 */
public class DownloadInProgressDialog extends DialogFragment {

    /**
     * Implemented by the host activity; onAttach fails fast when the activity does not implement
     * it.
     */
    public interface DownloadDialogListener {
        /**
         * Callback invoked when the user picks the positive button.
         */
        void onConfirm();

        /**
         * Callback invoked when the user picks the negative button.
         */
        void onCancelSend();
    }

    private DownloadDialogListener listener;

    /**
     * Creates an instance of the DownloadInProgressDialog. The host activity must implement
     * {@link DownloadDialogListener}.
     *
     * @return The new dialog.
     */
    public static DownloadInProgressDialog newInstance() {
        // The dialog takes no arguments. The listener comes from the host activity on every
        // attach, so it is restored when the dialog is recreated.
        return new DownloadInProgressDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (DownloadDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement SecureEmailDownloadInProgressDialog.Listener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(StringIds.download_in_progress_message)
                .setPositiveButton(StringIds.download_in_progress_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // After onDetach the listener is null, and a click arriving then is
                        // ignored.
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                }).setNegativeButton(StringIds.download_in_progress_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onCancelSend();
                }
            }
        }).create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the activity reference so a detached fragment does not keep it alive.
        listener = null;
    }
}
