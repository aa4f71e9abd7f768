/*
 * Shows a modal dialog with two checkable receipt options, pre-checked from two state bits of a
 * message, and reports the user's choice to the hosting activity. newInstance stores the bits in
 * the fragment arguments. onCreateDialog reads them back and seeds both the checkboxes and a
 * selection array, which each checkbox click then updates. Apply passes the current selection to
 * the activity's ReceiptOptionsListener, and Clear passes false for both options. Both buttons
 * cast the activity to that listener.
 */
package com.garrobex.emailviews.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garrobex.message.service.MessageValue;

import app.log.Logger;
import app.resources.StringIds;

public class ReceiptOptionsDialog extends DialogFragment {

    /**
     * Keyed by item index: 0 is delivery and 1 is read. onCreateDialog overwrites both entries
     * from the arguments each time the dialog is built.
     */
    private SparseBooleanArray selectedOptions = new SparseBooleanArray();

    public interface ReceiptOptionsListener {
        void applyReceiptOptions(boolean requestDelivery, boolean requestRead);
    }

    public static ReceiptOptionsDialog newInstance(MessageValue message) {
        Bundle args = new Bundle(2);
        // Bit 55 seeds the delivery option and bit 54 the read option. These keys must match the
        // ones read in onCreateDialog.
        args.putBoolean("requestDelivery", message.isStateBit55());
        args.putBoolean("requestRead", message.isStateBit54());
        ReceiptOptionsDialog dialogFragment = new ReceiptOptionsDialog();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = {
                getString(StringIds.deliveryReceiptOption),
                getString(StringIds.readReceiptOption),
        };

        final boolean[] checkedItems;
        Bundle args = getArguments();
        // A missing bundle or missing key leaves the option unchecked.
        boolean requestDelivery = args != null && args.getBoolean("requestDelivery", false);
        boolean requestRead = args != null && args.getBoolean("requestRead", false);
        checkedItems = new boolean[] {
                requestDelivery,
                requestRead,
        };

        // Seeded so that pressing Apply without touching a checkbox reports the initial values,
        // not SparseBooleanArray's default of false.
        selectedOptions.put(0, checkedItems[0]);
        selectedOptions.put(1, checkedItems[1]);

        final TypedValue typedValue = new TypedValue();
        // The value resolved from the activity theme's dialogTheme attribute is taken from data
        // and used as the builder's theme id.
        getActivity().getTheme().resolveAttribute(android.R.attr.dialogTheme, typedValue, true);
        final int themeResId = typedValue.data;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), themeResId);
        // The back key does not close the dialog, so only the Apply and Clear buttons end it.
        builder.setCancelable(false);
        builder.setTitle(StringIds.messageTrackingTitle);
        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                selectedOptions.put(which, isChecked);
            }
        });
        builder.setPositiveButton(StringIds.applyButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((ReceiptOptionsListener) getActivity()).applyReceiptOptions(
                        selectedOptions.get(0), selectedOptions.get(1));
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(StringIds.clearButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((ReceiptOptionsListener) getActivity()).applyReceiptOptions(false, false);
                dialogInterface.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener gets an error logged and the dialog
        // dismissed.
        if (!(context instanceof ReceiptOptionsListener)) {
            Logger.error("MessageTrackingFrag", "Not attaching to a non OnTrackingChangedListener");
            dismiss();
        }
    }
}
