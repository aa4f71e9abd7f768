/*
 * Shows a multi-choice dialog that lets the user share a sender and/or a conversation or message,
 * then broadcasts the chosen intents. newInstance stores the source intent as an argument.
 * onCreate turns it into a RequestedItem, asks MenuService for matching menu items, and
 * buildChoices turns the share items into at most two checkbox rows on the builder. Ticking a row
 * toggles its intent in selectedIntents, and the send button broadcasts each selected intent under
 * the internal permission for the intent's profile. If no share item is found the fragment
 * dismisses itself; onCreateDialog only creates the dialog from the builder prepared in onCreate.
 */
package com.garrobex.emailviews.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.List;

import menu.MenuService;
import app.resources.StringIds;

public class ShareChooserDialog extends DialogFragment {
    /**
     * Intents in the order the menu items listed them; the checkbox listener looks up the clicked
     * row's position in this list.
     */
    private final List<Intent> intents = new ArrayList<>();
    private AlertDialog.Builder builder;
    private List<Intent> selectedIntents = new ArrayList<Intent>();

    public ShareChooserDialog() {
    }

    private boolean buildChoices(AlertDialog.Builder builder, List<MenuItemDetails> menuItems) {
        String senderStr = null;
        String threadStr = null;
        boolean senderSelected = false;
        boolean threadSelected = false;

        for (MenuItemDetails menuItem : menuItems) {
            Intent intent = menuItem.getIntent();
            String intentType = intent.getType();
            int action = menuItem.getAction();
            // Only actions 4 and 5 are share items; 4 adds the row unchecked and 5 adds it
            // checked.
            if (action == 4 || action == 5) {
                if ("vnd.android.cursor.item/vnd.bb.email-sender".equals(intentType)) {
                    String senderName = intent.getStringExtra("com.garrobex.intent.extra.SENDER_NAME");
                    senderStr = getString(StringIds.share_sender_choice, senderName);
                    intents.add(intent);
                    if (action == 4) {
                        senderSelected = false;
                    } else {
                        senderSelected = true;
                    }
                } else if ("vnd.android.cursor.item/vnd.bb.email-conversation"
                        .equals(intentType) ||
                        "vnd.android.cursor.item/vnd.bb.email-message"
                        .equals(intentType) ||
                        "vnd.android.cursor.item/vnd.bb.meeting-message"
                        .equals(intentType)) {
                    intents.add(intent);

                    // A conversation gets the conversation label, and a single email or meeting
                    // message gets the message label; whichever matching item comes last sets the
                    // thread row.
                    if ("vnd.android.cursor.item/vnd.bb.email-conversation"
                            .equals(intentType)) {
                        threadStr = getString(StringIds.share_conversation_choice);
                    } else {
                        threadStr = getString(StringIds.share_message_choice);
                    }

                    if (action == 4) {
                        threadSelected = false;
                    } else {
                        threadSelected = true;
                    }
                }
            }
        }

        // Rows are laid out sender first, then thread, leaving out a missing one; for example, a
        // lone conversation item gives a single row at index 0.
        if (senderStr != null || threadStr != null) {
            CharSequence[] choices;
            boolean[] checked;
            if (threadStr == null) {
                choices = new CharSequence[] { senderStr };
                checked = new boolean[] { senderSelected };
            } else if (senderStr == null) {
                choices = new CharSequence[] { threadStr };
                checked = new boolean[] { threadSelected };
            } else {
                choices = new CharSequence[] { senderStr, threadStr };
                checked = new boolean[] { senderSelected, threadSelected };
            }

            builder.setMultiChoiceItems(choices, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    Intent intent = intents.get(which);
                    // remove returns false when the intent was not selected, so the first click
                    // adds it and a second click removes it again.
                    if (!selectedIntents.remove(intent)) {
                        selectedIntents.add(intent);
                    }
                }
            });
            return true;

        }
        return false;
    }

    public static ShareChooserDialog newInstance(Intent intent, final ProfileValue profile) {
        ShareChooserDialog frag = new ShareChooserDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable(Intent.EXTRA_INTENT, intent);
        frag.setArguments(arguments);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getActivity();
        // The intent given to newInstance; without it no builder is set up.
        final Intent intent = getArguments().getParcelable(Intent.EXTRA_INTENT);

        if (intent != null) {
            // Account and profile ids default to 0 when the extras are absent.
            final long accountId = intent.getLongExtra("account_id", 0);
            final ProfileValue profile = ProfileValue.of(intent.getLongExtra("com.garrobex.extras.profile.id", 0));
            final RequestedItem item = new RequestedItem(intent.getData(), intent.getType(), 0, accountId, profile);
            item.setExtras(intent.getExtras());

            TypedValue outValue = new TypedValue();
            // Resolves the dialogTheme attribute of the activity theme so the dialog is built with
            // that theme.
            getActivity().getTheme().resolveAttribute(android.R.attr.dialogTheme, outValue, true);
            int dialogTheme = outValue.data;

            builder = new AlertDialog.Builder(getActivity(), dialogTheme);
            MenuService ms = new MenuService();
            ms.addRequestedItem(item);
            List<MenuItemDetails> menuItems = ms.getMenuItemsWithFlags(context, 256);
            if (buildChoices(builder, menuItems)) {
                builder.setTitle(StringIds.share_dialog_title);
                builder.setPositiveButton(StringIds.share_send_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Each selected intent is broadcast with the internal permission
                                // for the profile read from the intent; pressing send with nothing
                                // selected just closes the dialog.
                                if (selectedIntents.size() > 0) {
                                    for (Intent intent : selectedIntents) {
                                        ProfileManager.sendBroadcastWithPermission(context, profile, intent,
                                                "com.garrobex.pim.permission.INTERNAL");
                                    }
                                }
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(StringIds.cancel_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
            } else {
                // No share rows were built, so the fragment closes instead of showing an empty
                // dialog.
                dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return builder.create();
    }
}
