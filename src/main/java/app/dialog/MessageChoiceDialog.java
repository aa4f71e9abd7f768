/*
 * Asks the user to pick one of four radio options, each labelled with a count, and reports the
 * chosen index together with the compose mode to a ComposeActivity host when the positive button
 * is pressed. newInstance stores the default selection and compose mode in the arguments bundle
 * before calling setCounts, so setCounts can add the four counts to the same bundle.
 * onCreateDialog reads all six values back from the bundle, inflates the layout, checks the
 * default option and fills in the labels. Indexes 0 to 3 map to the four buttons in the same order
 * in checkOption and selectedIndex.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garrobex.attachmentviews.ui.attachment.AttachmentUtils;
import com.garrobex.emailviews.ui.compose.controllers.ComposeActivity;

import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.resources.StringIds;

public class MessageChoiceDialog
    extends DialogFragment
{
    /**
     * Passed back to the host unchanged; stays -1 until newInstance or the arguments set it, and
     * it also picks the positive button text.
     */
    private int m_composeMode = -1;
    /**
     * The four buttons stay null until onCreateDialog inflates the layout, which is why
     * selectedIndex and updateCounts test each one for null.
     */
    private RadioButton m_allOriginalSenders = null;
    private RadioButton m_allOriginalSendersExceptOthers = null;
    private RadioButton m_requestedSender = null;
    private RadioButton m_sendersNotInMessage = null;

    /**
     * Option index 0 to 3 that is checked when the dialog is built.
     */
    private int m_selectedOption = 0;

    /**
     * Counts shown inside the option labels; the first one is also used in the dialog message.
     */
    private int m_allOriginalSendersCount = 0;
    private int m_allOriginalSendersExceptOthersCount = 0;
    private int m_requestedSenderCount = 0;
    private int m_sendersNotInMessageCount = 0;

    private static final String ARG_SELECTED_OPTION = "selected_option";
    private static final String ARG_COMPOSE_MODE = "compose_mode";
    private static final String ARG_ALL_ORIGINAL_SENDERS_COUNT = "all_original_senders_count";
    private static final String ARG_ALL_ORIGINAL_SENDERS_EXCEPT_OTHERS_COUNT = "all_original_senders_except_others_count";
    private static final String ARG_REQUESTED_SENDER_COUNT = "requested_sender_count";
    private static final String ARG_SENDERS_NOT_IN_MESSAGE_COUNT = "senders_not_in_message_count";

    /**
     * Tests options 1, 2 and 3 in turn and falls back to 0, so the first option is reported when
     * it is checked, when nothing is checked, or when the views do not exist yet.
     */
    private int selectedIndex() {
        if(m_allOriginalSendersExceptOthers != null && m_allOriginalSendersExceptOthers.isChecked()) {
            return 1;
        }
        else if(m_requestedSender != null && m_requestedSender.isChecked()) {
            return 2;
        }
        else if(m_sendersNotInMessage != null && m_sendersNotInMessage.isChecked()) {
            return 3;
        }

        return 0;
    }

    /**
     * The four count parameters are handed to setCounts in the order they are declared.
     */
    public static MessageChoiceDialog newInstance(int defaultSelection, int composeMode, int originalRecipients,
                                                  int requestedRecipient, int withoutPatriarch, int newRecipients) {
        MessageChoiceDialog dialog = new MessageChoiceDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_SELECTED_OPTION, defaultSelection);
        args.putInt(ARG_COMPOSE_MODE, composeMode);
        // Must come before setCounts, which writes the counts only when getArguments is non-null;
        // without it the counts would not be restored when the fragment is re-created.
        dialog.setArguments(args);
        dialog.m_selectedOption = defaultSelection;
        dialog.m_composeMode = composeMode;

        // The fragment is not attached yet, so the updateCounts call inside setCounts returns
        // early and the labels are filled later in onCreateDialog.
        dialog.setCounts(originalRecipients, requestedRecipient, withoutPatriarch, newRecipients);

        return dialog;
    }

    /**
     * Dereferences the buttons without null checks, so it must run after inflation; a value
     * outside 0 to 3 leaves every button unchecked.
     */
    private void checkOption(int defaultSelection) {
        switch(defaultSelection) {
            case 0:
                m_allOriginalSenders.setChecked(true);
                break;
            case 1:
                m_allOriginalSendersExceptOthers.setChecked(true);
                break;
            case 2:
                m_requestedSender.setChecked(true);
                break;
            case 3:
                m_sendersNotInMessage.setChecked(true);
                break;
        }
    }

    /**
     * Builds each label from its string resource with the count formatted by
     * AttachmentUtils.formatCount, and does nothing while no activity is attached.
     */
    private void updateCounts() {
        Context a = getActivity();

        if(a == null)
            return;

        if(m_allOriginalSenders != null)
            m_allOriginalSenders.setText(a.getString(StringIds.all_original_senders_label,
                                                     AttachmentUtils.formatCount(a, m_allOriginalSendersCount)));

        if(m_allOriginalSendersExceptOthers != null)
            m_allOriginalSendersExceptOthers.setText(a.getString(StringIds.all_original_senders_except_others_label,
                                                     AttachmentUtils.formatCount(a, m_allOriginalSendersExceptOthersCount)));

        if(m_requestedSender != null)
            m_requestedSender.setText(a.getString(StringIds.requested_sender_label,
                                                  AttachmentUtils.formatCount(a, m_requestedSenderCount)));

        if(m_sendersNotInMessage != null)
            m_sendersNotInMessage.setText(a.getString(StringIds.senders_not_in_message_label,
                                                      AttachmentUtils.formatCount(a, m_sendersNotInMessageCount)));

    }

    /**
     * Can be called while the dialog is showing to refresh the labels; the dialog message, built
     * once in onCreateDialog, is not changed.
     */
    public void setCounts(int allOriginalSenders, int allOriginalSendersExceptOthers, int requestedSender, int sendersNotInMessage) {
        m_sendersNotInMessageCount = sendersNotInMessage;
        m_requestedSenderCount = requestedSender;
        m_allOriginalSendersExceptOthersCount = allOriginalSendersExceptOthers;
        m_allOriginalSendersCount = allOriginalSenders;

        Bundle args = getArguments();
        if(args != null) {
            args.putInt(ARG_ALL_ORIGINAL_SENDERS_COUNT, allOriginalSenders);
            args.putInt(ARG_ALL_ORIGINAL_SENDERS_EXCEPT_OTHERS_COUNT, allOriginalSendersExceptOthers);
            args.putInt(ARG_REQUESTED_SENDER_COUNT, requestedSender);
            args.putInt(ARG_SENDERS_NOT_IN_MESSAGE_COUNT, sendersNotInMessage);
        }

        updateCounts();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("inflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each field is passed as the default, so a key missing from the bundle keeps the value
        // newInstance assigned.
        Bundle args = getArguments();
        if(args != null) {
            m_selectedOption = args.getInt(ARG_SELECTED_OPTION, m_selectedOption);
            m_composeMode = args.getInt(ARG_COMPOSE_MODE, m_composeMode);
            m_allOriginalSendersCount = args.getInt(ARG_ALL_ORIGINAL_SENDERS_COUNT, m_allOriginalSendersCount);
            m_allOriginalSendersExceptOthersCount = args.getInt(ARG_ALL_ORIGINAL_SENDERS_EXCEPT_OTHERS_COUNT, m_allOriginalSendersExceptOthersCount);
            m_requestedSenderCount = args.getInt(ARG_REQUESTED_SENDER_COUNT, m_requestedSenderCount);
            m_sendersNotInMessageCount = args.getInt(ARG_SENDERS_NOT_IN_MESSAGE_COUNT, m_sendersNotInMessageCount);
        }

        LayoutInflater factory = LayoutInflater.from(getActivity());

        // Inflated with no parent because AlertDialog supplies the container through setView.
        final View textEntryView = factory.inflate(LayoutIds.recipient_choice_dialog,
                null);

        m_allOriginalSenders = (RadioButton) textEntryView.findViewById(IdsMain.all_original_senders);
        m_allOriginalSendersExceptOthers = (RadioButton) textEntryView.findViewById(IdsMain.all_original_senders_except_others);
        m_requestedSender = (RadioButton) textEntryView.findViewById(IdsMain.requested_sender);
        m_sendersNotInMessage = (RadioButton) textEntryView.findViewById(IdsMain.senders_not_in_message);

        // Runs after the buttons are found, which checkOption needs.
        checkOption(m_selectedOption);

        String title = getActivity().getString(StringIds.recipient_choice_message, AttachmentUtils.formatCount(getActivity(),
                                                                                m_allOriginalSendersCount));
        // Both the activity and the buttons exist at this point, so every label is set.
        updateCounts();

        int positiveButton;
        // The alternate mode gets its own button text; any other value, including -1, uses the
        // default text.
        if(m_composeMode == IdsMain.alternate_compose_mode) {
            positiveButton = StringIds.alternate_compose_mode_button;
        }
        else {
            positiveButton = StringIds.default_compose_mode_button;
        }

        return new AlertDialog.Builder(getActivity())
            .setTitle(StringIds.recipient_choice_title)
            .setMessage(title)
            .setView(textEntryView)
            .setPositiveButton(positiveButton,
                               new DialogInterface.OnClickListener() {
                                   // selectedIndex is read at click time, so it reflects the
                                   // user's final choice; a host that is not a ComposeActivity
                                   // receives nothing.
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                       if (getActivity() instanceof ComposeActivity) {
                                           ComposeActivity activity = (ComposeActivity) getActivity();
                                           activity.onRecipientsChanged(selectedIndex(), m_composeMode);
                                       }
                                   }
                               })
            .setNegativeButton(StringIds.cancel,
                               new DialogInterface.OnClickListener() {
                                   // Dismisses the dialog without reporting a choice.
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                   }
                               })
            .create();
    }

}
