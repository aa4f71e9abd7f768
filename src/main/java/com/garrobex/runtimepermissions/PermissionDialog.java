package com.garrobex.runtimepermissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Keep;

import res.AttrIds;
import res.LayoutIds;
import res.ViewIds;

/**
 * A class to display a permission dialog fragment.
 *
 * <p>
 * The dialog settings are kept in the fragment arguments. The dialog can
 * show a message, a positive and/or negative button, and optionally a
 * "don't ask again" check box, a "learn more" button or an inline rationale.
 * </p>
 *
 * @see    PermissionRequest
 */

public class PermissionDialog extends DialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * The types of available dialogs.
     */
    @Keep
    public enum Type {
        Rationale,
        SkullAndCrossbones,
        ProtectionOverride
    }

    /**
     * Set in onAttach and cleared in onDetach. Every callback checks it for null, so events
     * arriving while detached are dropped.
     */
    private PermissionListener listener;

    /**
     * A helper to create a PermissionDialog instance.
     *
     * @param type     Type of the dialog to be created.
     * @return A PermissionDialog instance
     */
    public static PermissionDialog newInstance(final Type type) {
        // All settings live in the arguments bundle so they survive fragment re-creation. The
        // setters write into that bundle, so they need an instance made here and must run before
        // show().
        PermissionDialog dialog = new PermissionDialog();
        final Bundle args = new Bundle();
        args.putSerializable("type", type);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Get dialog type.
     *
     * @return The dialog type set in {@link #newInstance(Type)}
     * @see Type
     */
    public Type getType() {
        return (Type) getArguments().getSerializable("type");
    }

    public boolean getDontAskAgain() {
        // The default true matches the check box, which starts ticked. The key is only written
        // when the user toggles the box.
        return getArguments().getBoolean("dontAskAgain", true);
    }

    public void setInlineRationale(String rationale) {
        getArguments().putString("inlineRationale", rationale);
    }

    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setNegativeButtonStringId(int buttonStringId) {
        getArguments().putInt("negativeButtonStringId", buttonStringId);
    }

    /**
     * Set the String resource identifier of the positive button text.
     *
     * @param buttonStringId String resource identifier.
     */
    public void setPositiveButtonStringId(int buttonStringId) {
        getArguments().putInt("positiveButtonStringId", buttonStringId);
    }

    /**
     * Set whether dialog should show the check box for not asking again.
     *
     * @param showDontAskAgain Whether dialog should show "Don't ask me again" or not.
     */
    public void setShowDontAskAgain(boolean showDontAskAgain) {
        getArguments().putBoolean("showDontAskAgain", showDontAskAgain);
    }

    public void setShowLearnMore(boolean showLearnMore) {
        getArguments().putBoolean("showLearnMore", showLearnMore);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // The context is the host activity, which must implement PermissionListener.
            listener = (PermissionListener) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement this interface. Rethrow
            throw new ClassCastException("hosting activity must implement PermissionDialogListener interface");
        }
        return;
    }

    /**
     * Because the dialog is made non-cancelable, back and outside touches do not get here. Only an
     * explicit cancel(), such as the host's, does.
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null)
            listener.onCancelled(dialog);
    }

    /**
     * button is the AlertDialog's BUTTON_POSITIVE or BUTTON_NEGATIVE, passed on unchanged.
     */
    public void onClick(DialogInterface dialog, int button) {
        if (listener != null)
            listener.onButtonClicked(dialog, button, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean dontAskAgainTick = true;

        // The message is parsed as HTML. A missing or empty message, or two zero button ids, stops
        // creation with IllegalStateException.
        final Spanned message = Html.fromHtml(getArguments().getString("message", ""));
        final int positiveButtonResourceId = getArguments().getInt("positiveButtonStringId");
        final int negativeButtonResourceId = getArguments().getInt("negativeButtonStringId");

        if (TextUtils.isEmpty(message)) {
            throw  new IllegalStateException("message cannot be empty for permission dialog");
        }
        if (positiveButtonResourceId == 0 && negativeButtonResourceId == 0) {
            throw  new IllegalStateException(
                    "button resource IDs cannot both be 0 for permission dialog: " +
                            "mPositiveButtonStringId == " + String.valueOf(positiveButtonResourceId) + ", " +
                            "mNegativeButtonStringId == " + String.valueOf(negativeButtonResourceId));
        }

        TypedValue typedValue = new TypedValue ();
        // When the theme attribute resolves, the builder takes the resolved dialog theme.
        getActivity().getTheme().resolveAttribute(AttrIds.permission_dialog_theme, typedValue, true);

        AlertDialog.Builder builder;
        if (typedValue.resourceId == 0) {
            // the attribute is not defined in the activity theme, so fall back to the
            // Material Light dialog theme for the AlertDialog
            builder = new AlertDialog.Builder(
                    getActivity(),
                    android.R.style.Theme_Material_Light_Dialog);
        }
        else {
            builder = new AlertDialog.Builder(getActivity(), typedValue.resourceId);
        }

        builder.setMessage(message);
        // A zero id leaves that button out, so a dialog may have just one button.
        if (positiveButtonResourceId != 0) {
            builder.setPositiveButton(positiveButtonResourceId, this);
        }
        if (negativeButtonResourceId != 0) {
            builder.setNegativeButton(negativeButtonResourceId, this);
        }

        final AlertDialog dialog = builder.create();

        String inlineRationale = getArguments().getString("inlineRationale");
        // At most one custom view is shown. The check box takes priority over "learn more", and
        // "learn more" over the inline rationale.
        if (getArguments().getBoolean("showDontAskAgain")) {
            // if showing the "don't ask again" checkbox, don't show the "learn more" button
            View v = LayoutInflater.from(dialog.getContext())
                    .inflate(LayoutIds.dialog_dont_ask_again, null);
            CheckBox checkBox = v.findViewById(ViewIds.dont_ask_again_checkbox);
            checkBox.setChecked(dontAskAgainTick);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stored in the arguments so getDontAskAgain reads the user's choice even
                    // after re-creation.
                    getArguments().putBoolean("dontAskAgain", isChecked);
                }
            });
            dialog.setView(v);
        } else if (getArguments().getBoolean("showLearnMore")) {
            // if showing the "learn more" button, don't show the reason text
            View v = LayoutInflater.from(dialog.getContext())
                    .inflate(LayoutIds.dialog_learn_more, null);
            Button button = v.findViewById(ViewIds.learn_more_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null)
                        listener.onLearnMoreClicked();
                }
            });
            dialog.setView(v);
        } else if (!TextUtils.isEmpty(inlineRationale)) {
            View v = LayoutInflater.from(dialog.getContext())
                    .inflate(LayoutIds.dialog_inline_rationale, null);

            // set text for the rationale (reason for the grant)
            TextView textView = v.findViewById(ViewIds.inline_rationale_text);
            textView.setText(inlineRationale);
            dialog.setView(v);
        }

        // Only the buttons, or an explicit cancel(), can end the dialog.
        this.setCancelable(false);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the reference so a detached fragment does not hold the activity.
        listener = null;
    }

    /**
     * A callback interface that all permission listeners must implement.
     * <p>
     * The activity hosting the dialog must implement this interface in
     * order to respond to the user pressing one of the buttons in the dialog.
     */

    public interface PermissionListener {
        /**
         * A callback that provides the dialog associated with the event
         * for reference purposes.
         * <p>
         * Clients will receive the following callbacks from the dialog:
         * </p>
         * <ul>
         *     <li>
         *         If the user taps the positive button, the which argument is set to
         *         {@link DialogInterface#BUTTON_POSITIVE} {@value DialogInterface#BUTTON_POSITIVE}.
         *     </li>
         *     <li>
         *         If the user taps the negative button, then the which argument
         *         is set to {@link DialogInterface#BUTTON_NEGATIVE} {@value DialogInterface#BUTTON_NEGATIVE}.
         *     </li>
         * </ul>
         *
         * @param dialog  The dialog in which one of the buttons was pressed.
         * @param which   Not strictly IDs of the buttons, since custom button
         *                text can be supplied in the dialog, but common IDs for
         *                common buttons, which can be {@link DialogInterface#BUTTON_POSITIVE} or
         *                {@link DialogInterface#BUTTON_NEGATIVE}.
         * @param fragment The dialog fragment that was created.
         */
        void onButtonClicked(DialogInterface dialog, int which, PermissionDialog fragment);

        /**
         * A callback invoked when the dialog is cancelled.
         *
         * @param dialog The dialog that was cancelled.
         */
        void onCancelled(DialogInterface dialog);

        /**
         * Called from the "learn more" button, which exists only when showLearnMore is set and
         * showDontAskAgain is not.
         */
        void onLearnMoreClicked();
    }
}
