package com.garrobex.hub.ui.rules;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garrobex.hub.R;

/**
 * Two-button confirmation dialog whose clicks are forwarded to the host activity. Only the
 * positive label depends on the dialog type.
 */
public class OkCancelDialogFragment extends DialogFragment {
    // Use this instance of the interface to deliver action events
    private OkCancelDialogListener listener;

    /**
     * Message and type go into the arguments bundle so they survive fragment recreation.
     */
    static OkCancelDialogFragment newInstance(String message, OkCancelDialogType type) {
        OkCancelDialogFragment f = new OkCancelDialogFragment();

        // Supply message input
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putSerializable("type", type);
        f.setArguments(args);

        return f;
    }

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface OkCancelDialogListener {
        void onPositiveClick(DialogFragment dialog);
        void onNegativeClick(DialogFragment dialog);
    }

    public enum OkCancelDialogType {
        EXISTING_RULE_DIALOG,
        RULE_DELETION_DIALOG
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OkCancelDialogListener so we can send events to the host
            listener = (OkCancelDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OkCancelDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("message");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message);

        OkCancelDialogType type = (OkCancelDialogType) args.getSerializable("type");
        // Falls back to the platform OK label when the type is null or not recognised.
        int positiveText = android.R.string.ok;
        if (type == OkCancelDialogType.EXISTING_RULE_DIALOG) {
            positiveText = R.string.analytics_edit;
        } else if (type == OkCancelDialogType.RULE_DELETION_DIALOG) {
            positiveText = R.string.analytics_menu_delete;
        }

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                                // Send the positive button event back to the host activity
                listener.onPositiveClick(OkCancelDialogFragment.this);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                                // Send the negative button event back to the host activity
                listener.onNegativeClick(OkCancelDialogFragment.this);
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
