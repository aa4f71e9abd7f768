/*
 * Replaces the spinner's own dropdown with a dialog of checkboxes whose labels and states come
 * from a MultiSelectAdapter. performClick copies the adapter's names and checks into two arrays
 * and opens the dialog; each tap is forwarded to the adapter, OK makes it apply its changes and
 * cancel makes it reset. The soft keyboard is hidden while the dialog opens and toggled again on
 * OK or cancel. While the dialog shows, the arrays and the adapter's state are parcelled in
 * SavedState so the dialog can be reopened after a restore.
 */
package com.garrobex.hub.ui.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import app.log.Logger;

/**
 * A spinner that supports the ability to pick multiple selections. The display
 * names along with their checked state is fetched from the attached adapter.
 * Upon pressing a spinner dropdown, a list of checkboxes are displayed
 * along with their checked state.When the dialog closes, the adapter is
 * notified.
 */
public class MultiSelectSpinner extends Spinner implements
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    private static final String TAG = "MultiSelectSpinner";
    /**
     * Set only through setAdapter, which refuses any other adapter type.
     */
    MultiSelectAdapter adapter;
    /**
     * Copy of the adapter's labels, taken in performClick and used by index as the dialog's rows,
     * alongside the matching checked array.
     */
    String[] items;
    boolean[] checked;
    private AlertDialog dialog;

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showDialog() {

        InputMethodManager inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // This spinner is both the OK listener, the two-argument onClick, and the per-row
        // listener, the three-argument onClick.
        builder.setPositiveButton(android.R.string.ok, this)
                .setOnCancelListener(this)
                .setTitle(adapter.getTitle()).setMultiChoiceItems(items,
                checked, this);
        dialog = builder.create();
        dialog.show();
    }

    private void toggleKeyboardIfAccepting() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        // Toggles only while some editor is taking text; with none, the keyboard is left alone.
        if (inputMethodManager.isAcceptingText()) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    private void toggleKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public void dismissDialog() {
        // dismiss does not fire the cancel listener, so the adapter is neither reset nor told to
        // apply its changes.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (adapter != null) {
            adapter.reset();
        }
        toggleKeyboard();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (adapter != null) {
            // Reached from the OK button, the only button set on the dialog; a cancel goes to
            // onCancel and reset instead.
            adapter.applyChanges();
        }
        toggleKeyboard();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // The arrays and adapter state are restored only if a dialog was showing, and then the
        // dialog is reopened. The adapter may still be unset at this point; the dialog needs it
        // for its title and its choices, so it is reopened only with an adapter.
        if (ss.dialogShowing) {
            items = ss.items;
            checked = ss.checked;
            if (adapter != null) {
                adapter.restoreState(ss.adapterState);
                showDialog();
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Fields keep their defaults when no dialog was ever built; a dismissed dialog saves
        // dialogShowing as false, and the restore side then skips the arrays.
        if (dialog != null) {
            ss.dialogShowing = dialog.isShowing();
            if (adapter != null) {
                ss.adapterState = adapter.saveState();
            }
            ss.items = items;
            ss.checked = checked;
        }
        return ss;
    }

    @Override
    public boolean performClick() {
        toggleKeyboardIfAccepting();
        // Needs an adapter already set; the arrays are refreshed on every click so the dialog
        // shows the adapter's current state.
        items = adapter.getDisplayNames();
        checked = adapter.getCheckedStates();

        showDialog();
        // Returns without calling the superclass, so the standard dropdown never opens.
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {

        if (adapter instanceof MultiSelectAdapter) {
            this.adapter = (MultiSelectAdapter) adapter;
        } else {
            // Any adapter that is not a MultiSelectAdapter, null included, is refused before it
            // reaches the base Spinner.
            throw new ClassCastException("The adapter is not of " +
                    "MultiSelectSpinnerBaseAdapter type");
        }
        super.setAdapter(this.adapter);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (adapter != null) {
            // Passes the same checked array the dialog was built with, plus the row index and its
            // new state.
            adapter.onItemChecked(dialog, checked, which, isChecked);
        }
    }

    static class SavedState extends View.BaseSavedState {

        // string array of options
        String[] items;
        // boolean array indicating which options are selected
        boolean[] checked;
        // whether the dialog is showing
        boolean dialogShowing;
        Bundle adapterState;
        boolean acceptingText;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Fields are read in exactly the order writeToParcel writes them; changing one side
            // without the other misreads the parcel.
            dialogShowing = (in.readByte() != 0);
            adapterState = in.readBundle();
            acceptingText = (in.readByte() != 0);

            items = in.createStringArray();
            checked = in.createBooleanArray();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (dialogShowing ? 1 : 0));
            out.writeBundle(adapterState);
            out.writeByte((byte) (acceptingText ? 1 : 0));

            // Null arrays, as when no dialog was built, are written so that createStringArray and
            // createBooleanArray read them back as null.
            out.writeStringArray(items);
            out.writeBooleanArray(checked);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                Logger.debug(TAG, "creating SavedData from parcel");
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
