package com.garrobex.widget.tags.internal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The alert TagsActivity shows when no picker app is found. Closing it finishes the activity, so
 * the caller gets the cancelled result.
 */
public class SelectionHandler extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_THEME = "theme";

    public static SelectionHandler newInstance(String message, int theme) {
        SelectionHandler dialog = new SelectionHandler();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_THEME, theme);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), getArguments().getInt(ARG_THEME))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }
}
