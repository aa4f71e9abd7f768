/*
 * Shows a themed dialog asking whether to send a read receipt, with a checkbox that also makes the
 * choice the account's setting. newInstance and fromMessage store the account id, message uri,
 * sender and subject as arguments, and onCreateDialog reads them back. Both buttons report the
 * choice to the hosting activity, which must implement ReadReceiptListener; when the box is ticked
 * they also start the email service with value 1 for send or 0 for don't send. The checkbox state
 * survives re-creation through onSaveInstanceState, and cancelling calls onReceiptDismissed.
 */
package com.garrobex.emailviews.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.log.Logger;
import app.log.NotificationHelper;
import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.StyleIds;
import app.theme.ThemeManager;

import com.garrobex.message.service.MessageValue;

/**
 * class to show a dialog prompting the user for whether they want to send a read receipt to the original sender.
 */
public class ReadReceiptsConfirmationDialog extends DialogFragment {
    /**
     * Mirrors the checkbox; restored from the saved state in onCreateDialog.
     */
    private boolean updateAccountSettings = false;

    public interface ReadReceiptListener {
        /**
         * shouldSendReceipt is the button chosen; sendReceiptsAlways is the checkbox state.
         */
        void onReceiptConfirmed(String messageUri, boolean shouldSendReceipt, boolean sendReceiptsAlways);
        default void onReceiptDismissed() {
        }
    }

    /**
     * Targets an explicit service component in another package. action carries the value passed by
     * the buttons: 1 from send, 0 from don't send.
     */
    private static Intent buildReceiptIntent(long accountId, int action) {
        Intent receiptIntent = new Intent();
        receiptIntent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.email.service.EmailIntentService"));
        receiptIntent.setAction("com.garrobex.intent.action.PIM_ACTION_ACCOUNT_UPDATE_RECEIPTS_RESPOND");
        receiptIntent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", accountId);
        receiptIntent.putExtra("com.garrobex.intent.extra.PIM_EXTRA_ACCOUNT_UPDATE_RECEIPTS_VALUE", action);
        return receiptIntent;
    }

    public static ReadReceiptsConfirmationDialog newInstance(long accountId, String messageUri, String subject, String sender) {
        // The initial capacity matches the four arguments stored.
        Bundle args = new Bundle(4);
        args.putLong("com.garrobex.intent.extra.ACCOUNT_ID", accountId);
        args.putString("messageUri", messageUri);
        args.putString("sender", sender);
        args.putString("subject", subject);
        ReadReceiptsConfirmationDialog frag = new ReadReceiptsConfirmationDialog();
        frag.setArguments(args);
        return frag;
    }

    public static ReadReceiptsConfirmationDialog fromMessage(MessageValue message) {
        return newInstance(message.accountId, message.entityUri.toString(), message.subject, message.sender);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        final String messageUri = bundle.getString("messageUri");
        final String sender = bundle.getString("sender");
        final String subject = bundle.getString("subject");
        final long accountId = bundle.getLong("com.garrobex.intent.extra.ACCOUNT_ID");

        Dialog dialog;
        int themeId;
        Context context;
        // The same theme id is used for the inflation context and the builder, so the custom view
        // and the dialog frame match.
        if (ThemeManager.getInstance(getActivity()).isLightFlavourActive(getActivity())) {
            themeId = StyleIds.LIGHT_THEME;
            context = new ContextThemeWrapper(getActivity(), themeId);
        } else {
            themeId = StyleIds.DARK_THEME;
            context = new ContextThemeWrapper(getActivity(), themeId);
        }

        View view = View.inflate(context, LayoutIds.readReceiptDialog, null);

        TextView text = (TextView) view.findViewById(IdsMain.readReceiptText);
        text.setText(getString(StringIds.readReceiptPrompt, sender, subject));

        // Restores the flag so a re-created dialog keeps the earlier choice.
        if(savedInstanceState != null) {
            updateAccountSettings =savedInstanceState.getBoolean("updateAccountSettings");
        }

        CheckBox updateSettingsCheckBox = (CheckBox) view.findViewById(IdsMain.updateSettingsCheckbox);
        updateSettingsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateAccountSettings = isChecked;
                }
            }
        );
        dialog = new AlertDialog.Builder(getActivity(), themeId)
            .setView(view)
            .setPositiveButton(StringIds.readReceiptSend, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((ReadReceiptListener) getActivity()).onReceiptConfirmed(messageUri, true, updateAccountSettings);
                    // The account setting is changed only when the box is ticked; the choice is
                    // reported to the activity either way.
                    if (updateAccountSettings) {
                        NotificationHelper.startForegroundServiceSafely(getActivity(), buildReceiptIntent(accountId, 1));
                    }
                    dialog.dismiss();
                }
            })
            .setNegativeButton(StringIds.readReceiptDontSend, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((ReadReceiptListener) getActivity()).onReceiptConfirmed(messageUri, false, updateAccountSettings);
                    if (updateAccountSettings) {
                        NotificationHelper.startForegroundServiceSafely(getActivity(), buildReceiptIntent(accountId,
                                0));
                    }
                    dialog.dismiss();
                }
            })
            .create();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("updateAccountSettings", updateAccountSettings);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The click and cancel handlers cast the host to ReadReceiptListener. A context that does
        // not implement it is logged, and the dialog is dismissed.
        if (!(context instanceof ReadReceiptListener)) {
            Logger.error("ReadReceiptsConfirmation", "Not attaching to a non OnReadReceiptConfirmationListener");
            dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back presses and outside touches cancel rather than click, and report dismissal; the
        // listener's default does nothing.
        super.onCancel(dialog);
        ((ReadReceiptListener) getActivity()).onReceiptDismissed();
    }
}
