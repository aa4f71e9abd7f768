/*
 * Shows the folder create, edit and delete dialogs and an error dialog, and turns a confirmed
 * dialog into a request to the folder service. Each show method packs its inputs into an argument
 * Bundle and shows a DialogFragment. In onCreateDialog the fragment reads that Bundle back. On the
 * positive button it builds an Intent for an explicit service component and starts it through
 * ProfileManager with the account's profile. Every fragment casts its host activity to
 * FolderCrudDialog for getAccount and cancelAndFinish. The keys written by the show methods must
 * match the keys the fragments read.
 */
package app.folder;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.profile.ProfileManager;

import app.account2.AccountRecord;
import app.log.AccountUtils;
import app.log.Logger;
import app.res2.IdResources;
import app.res2.LayoutResources;
import app.res2.StringIds;

public class FolderDialogs {
    /**
     * Returns true after showing a long toast and finishing the activity when AccountUtils reports
     * the account layer unavailable. Callers return at once on true, so no service intent is
     * built.
     */
    protected static boolean finishIfUnavailable(Activity parent) {
        if (!AccountUtils.isAvailable(parent.getApplicationContext())) {
            Toast.makeText(parent.getApplicationContext(), StringIds.unavailableMessage, Toast.LENGTH_LONG).show();
            parent.finish();
            return true;
        }
        return false;
    }
    /**
     * A parentId of -1 makes the edit dialog send a complete FolderValue instead of a parent id.
     * Any other value is forwarded as parent_folder_id. Create sets no folder_name, so the name
     * field starts empty.
     */
    void showCreateFolderDialog(androidx.fragment.app.FragmentManager fm, long accountId, int title, long parentId, String parentName, String mimeType, int folderType,final int capabilities, PendingIntent messageToSend) {
        FolderEditDialog dlg = new FolderEditDialog();
        Bundle args = new Bundle();
        args.putString("folder_action", "com.garrobex.intent.action.PIM_FOLDER_ACTION_CREATE_FOLDER");
        args.putLong("parent_folder_id", parentId);
        args.putLong("account_id", accountId);
        args.putInt("dialog_title", title);
        args.putString("parent_folder_name", parentName);
        args.putString("mime_type",  mimeType);
        args.putInt("folder_type", folderType);
        args.putInt("capabilities", capabilities);
        // The PendingIntent is not used here; it is forwarded unchanged into the service intent
        // under the same key.
        args.putParcelable("folder_crud_response", messageToSend);

        dlg.setArguments(args);
        // With the fragment not cancelable, back presses do not close the dialog, so the user must
        // choose a button.
        dlg.setCancelable(false);
        dlg.show(fm, "create folder");

    }

    /**
     * Delete asks for confirmation; the service intent is built only when the positive button is
     * pressed.
     */
    protected void showDeleteFolderDialog(androidx.fragment.app.FragmentManager fm, long accountId, int title, long folderId, String folderName, final Uri uri, final String mimeType, PendingIntent messageToSend) {
        FolderDeleteDialog dlg = new FolderDeleteDialog();
        Bundle args = new Bundle();
        args.putString("folder_action", "com.garrobex.intent.action.PIM_FOLDER_ACTION_DELETE_FOLDER");
        args.putLong("folder_id", folderId);
        args.putLong("account_id", accountId);
        args.putInt("dialog_title", title);
        args.putString("folder_name", folderName);
        Logger.info("FolderDelete", "Delete folder for account " + accountId + " folder " + folderId);
        // A null uri is stored as an empty string, so the delete intent's data later comes from
        // Uri.parse("") rather than being absent.
        args.putString("folder_entity_uri", uri == null ? "" : uri.toString());
        args.putString("mime_type", mimeType);
        args.putParcelable("folder_crud_response", messageToSend);

        dlg.setArguments(args);
        dlg.setCancelable(false);
        dlg.show(fm, "delete folder");
    }

    /**
     * Unlike the other dialogs, the title here is a ready string rather than a string resource id.
     */
    void showFolderErrorDialog(androidx.fragment.app.FragmentManager fm, String title, String message) {
        FolderErrorDialog dlg = new FolderErrorDialog();
        Bundle args = new Bundle();
        args.putString("folder_action", "com.garrobex.intent.action.PIM_FOLDER_ACTION_HANDLE_ERROR");
        args.putString("dialog_title", title);
        args.putString("dialog_error_message", message);
        dlg.setArguments(args);
        dlg.show(fm, "folder error");
    }

    /**
     * Shows a title and message with a single dismiss button, and finishes the host activity
     * through cancelAndFinish.
     */
    public static class FolderErrorDialog extends DialogFragment {
        private AlertDialog dialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final String title = getArguments().getString("dialog_title");
            final String message = getArguments().getString("dialog_error_message");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);


            builder.setNegativeButton(StringIds.errorDismiss, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ((FolderCrudDialog) getActivity()).cancelAndFinish();
                }
            });

            // Dismissal is also routed to cancelAndFinish, not only the button press.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ((FolderCrudDialog) getActivity()).cancelAndFinish();
                }
            });

            dialog = builder.create();

            // Together with setCancelable(false), this leaves the button as the intended way out.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }



    /**
     * Confirms deletion of one folder and sends the delete action, folder id, account id and
     * entity URI to the folder service.
     */
    public static class FolderDeleteDialog extends DialogFragment {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(getArguments().getInt("dialog_title")));
                // The deleteFolderPrompt string is a format whose argument is the folder name from
                // the Bundle.
                builder.setMessage(String.format(getString(StringIds.deleteFolderPrompt), getArguments().getString("folder_name")));
                builder.setCancelable(false);

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ((FolderCrudDialog) getActivity()).cancelAndFinish();
                    }
                });

                builder.setPositiveButton(StringIds.deleteAction, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // The availability check comes first, so nothing is sent if the activity has
                    // just been finished.
                    if(FolderDialogs.finishIfUnavailable(getActivity()))
                        return;
                        long accountId = getArguments().getLong("account_id");
                        final String uri = getArguments().getString("folder_entity_uri");
                        Intent intent = new Intent();
                        // An explicit ComponentName in another package addresses the service
                        // directly, without intent resolution.
                        intent.setComponent(new ComponentName("com.garrobex.infrastructure",
                            "com.garrobex.pim.service.PIMFolderIntentService"));
                        intent.setAction(getArguments().getString("folder_action"));
                        intent.putExtra("folder_id", getArguments().getLong("folder_id"));
                        intent.putExtra("account_id", getArguments().getLong("account_id"));
                        // The data comes from folder_entity_uri and the type from mime_type.
                        intent.setDataAndType(Uri.parse(uri), getArguments().getString("mime_type"));
                        intent.putExtra("folder_crud_response", (PendingIntent)getArguments().getParcelable("folder_crud_response"));

                        // If the host cannot resolve the account, the error is only logged: no
                        // intent is sent, and the button still closes the dialog.
                        AccountRecord account = ((FolderCrudDialog) getActivity()).getAccount(accountId);
                        if (account != null) {
                            ProfileManager.startForegroundService(getActivity(), account.getProfile(), intent);
                        } else {
                            Logger.error("FolderCrudDialogMgr", "Error: account is not available");
                        }
                    }
                });

                return builder.create();
            }
        }

    /**
     * Edit reuses FolderEditDialog. It passes the current name, entity URI and parent details, but
     * no parent_folder_id.
     */
    void showEditFolderDialog(androidx.fragment.app.FragmentManager fm, long accountId, int title, long id, String folderName, Uri uri, String parentFolderName, String parentFolderUri, String mimeType, int folderType, final int capabilities, PendingIntent messageToSend) {
        FolderEditDialog dlg = new FolderEditDialog();
        Bundle args = new Bundle();
        args.putString("folder_action", "com.garrobex.intent.action.PIM_FOLDER_ACTION_EDIT_FOLDER");
        args.putLong("folder_id", id);
        args.putLong("account_id", accountId);
        args.putInt("dialog_title", title);
        args.putString("folder_name", folderName);
        args.putString("folder_entity_uri", uri == null ? "" : uri.toString());
        args.putString("mime_type",  mimeType);
        args.putInt("folder_type", folderType);
        args.putInt("capabilities", capabilities);
        args.putParcelable("folder_crud_response", messageToSend);
        // An empty parent name is shown as "/". parentFolderName must not be null, or isEmpty
        // throws.
        if (parentFolderName.isEmpty())
            args.putString("parent_folder_name", "/");
        else
            args.putString("parent_folder_name", parentFolderName);
        args.putString("parent_folder_uri", parentFolderUri);

        dlg.setArguments(args);
        dlg.setCancelable(false);
        dlg.show(fm, "rename folder");
    }

    /**
     * One dialog serves both create and rename. It has a name field, a read-only parent field and
     * a sync checkbox that is shown only for create.
     */
    public static class FolderEditDialog extends DialogFragment {
        private EditText nameField;
        private EditText parentNameField;
        /**
         * The name the dialog opened with. OK stays disabled while the text equals it. For create
         * it is null, so only the blank-name rule applies.
         */
        private String originalName;
        private AlertDialog dialog;
        private CheckBox enableSyncCheckBox;

        /**
         * Builds the standalone value sent for create when there is no parent id. parentId is the
         * string "-1", parentUri is null, and the sync flag becomes 1 or 0.
         */
        private FolderValue buildFolderValue(String name, long accountId, String mimeType, int folderType, final int capabilities, boolean enableSync) {
                FolderValue folderValue = new FolderValue();
                folderValue.name = name;
                folderValue.accountId = accountId;
                folderValue.mimeType = mimeType;
                folderValue.type = folderType;
                folderValue.capabilities = capabilities;
                folderValue.parentId = "-1";
                folderValue.syncEnabled = enableSync ? 1 : 0;;
                folderValue.parentUri  = null;
            return folderValue;
        }

        /**
         * contentView is captured by the click listener, so the name and checkbox are read when
         * the button is pressed, not when the dialog is built.
         */
        private void setupButtons(final boolean isCreateFolderAction, View contentView, AlertDialog.Builder builder) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ((FolderCrudDialog) getActivity()).cancelAndFinish();
                }
            });

            // The label follows the host activity's intent action, while the action sent to the
            // service comes from the Bundle's folder_action.
            builder.setPositiveButton(isCreateFolderAction ? StringIds.createAction : StringIds.renameAction, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    if(FolderDialogs.finishIfUnavailable(getActivity()))
                        return;

                    final Bundle arguments = getArguments();
                    final long accountId = arguments.getLong("account_id");
                    final String mimeType = arguments.getString("mime_type");
                    final int folderType = arguments.getInt("folder_type");
                    final int capabilityMask = arguments.getInt("capabilities");
                    final String newNameStr = ((EditText) contentView.findViewById(IdResources.folderNameField)).getText().toString();
                    final boolean enableSync = ((CheckBox)contentView.findViewById(IdResources.enableSyncCheckBox)).isChecked();

                    Intent intent = new Intent();
                    // Bundle.getLong returns 0 when the key is missing, as it is for edit. So only
                    // a create call passed -1 takes the FolderValue branch; edit sends
                    // parent_folder_id 0.
                    final long parentFolderId = arguments.getLong("parent_folder_id");
                    if (parentFolderId == -1) {
                        FolderValue folderValue = buildFolderValue(newNameStr, accountId, mimeType, folderType, capabilityMask, enableSync);
                        intent.putExtra("folder_value", folderValue);
                    } else {
                        intent.putExtra("parent_folder_id", parentFolderId);
                    }

                    intent.setAction(arguments.getString("folder_action"));
                    intent.putExtra("account_id", accountId);
                    // Only this extra is trimmed. For example, "  Work " is sent here as "Work",
                    // while a FolderValue built above keeps "  Work ".
                    intent.putExtra("folder_name", newNameStr.trim());
                    intent.putExtra("parent_folder_uri", arguments.getString("parent_folder_uri"));
                    intent.putExtra("folder_type", folderType);
                    intent.setType(mimeType);
                    intent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.service.PIMFolderIntentService"));
                    // Create adds the sync choice. Rename instead sets the entity URI as data;
                    // setDataAndType keeps the same MIME type set just above.
                    if (isCreateFolderAction) {
                        intent.putExtra("enable_sync", enableSync);
                    } else {
                        intent.setDataAndType(Uri.parse(arguments.getString("folder_entity_uri")), mimeType);
                    }
                    intent.putExtra("folder_crud_response", (PendingIntent) arguments.getParcelable("folder_crud_response"));

                    FolderCrudDialog containingDialog = ((FolderCrudDialog) getActivity());
                    // With no account, the request is only logged and nothing is started.
                    AccountRecord account = containingDialog.getAccount(accountId);
                    if (account != null) {
                        ProfileManager.startForegroundService(getActivity(), account.getProfile(), intent);
                    } else {
                        Logger.error("FolderCrudDialogMgr", "Error: account is not available");
                    }
                }
            });
        }

        /**
         * Stores the starting name for the OK rule. setText runs before the watcher is added, so
         * filling the field does not trigger it.
         */
        private void setupNameField(String folderName, View contentView) {
            originalName = folderName;
            nameField = contentView.findViewById(IdResources.folderNameField);
            nameField.setText(folderName);

            nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // The whole name is selected, so typing replaces it rather than appending.
            nameField.selectAll();

            nameField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

                // getDialog is the AlertDialog created in onCreateDialog, so its positive button
                // exists once the dialog is shown.
                void setOkEnabled(boolean enabled){
                    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
                }
                @Override
                public void afterTextChanged(Editable editable) {
                    // Examples with originalName "Inbox": "   " and "Inbox" disable OK, while
                    // "Inbox2" enables it. "Inbox " also enables it, because the comparison with
                    // the original is not trimmed.
                    if (editable.toString().trim().length() == 0 || editable.toString().equals(originalName))
                        setOkEnabled(false);
                    else
                        setOkEnabled(true);
                }
            });
        }
        /**
         * The parent is shown for context only; disabling the field stops the user from editing
         * it.
         */
        private void setupParentField(String parentFolderName, View contentView) {
            parentNameField = contentView.findViewById(IdResources.parentFolderField);
            parentNameField.setText(parentFolderName);
            parentNameField.setEnabled(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Create mode is decided from the host activity's intent action, not from the fragment
            // arguments.
            final boolean isCreateFolderAction = "com.garrobex.intent.action.PIM_FOLDER_ACTION_CREATE_FOLDER".equals(getActivity().getIntent().getAction());

            View contentView = getActivity().getLayoutInflater().inflate(LayoutResources.folderEditDialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(getArguments().getInt("dialog_title")));
            builder.setView(contentView);
            builder.setCancelable(false);

            // Buttons must be set on the builder before create(); the fields only need
            // contentView, which the builder shows as its view.
            setupButtons(isCreateFolderAction, contentView, builder);
            setupParentField(getArguments().getString("parent_folder_name"), contentView);

            setupNameField(getArguments().getString("folder_name"), contentView);

            enableSyncCheckBox = contentView.findViewById(IdResources.enableSyncCheckBox);
            // In rename mode the checkbox is hidden, and its value is still read on confirm but
            // not sent.
            enableSyncCheckBox.setVisibility(isCreateFolderAction ? View.VISIBLE : View.GONE);

            dialog = builder.create();
            // The watcher fires only on later edits, so this listener sets the initial OK state
            // once the buttons exist: disabled for a blank name or an unchanged one.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    AlertDialog dialog = (AlertDialog) dialogInterface;
                    EditText editText = dialog.findViewById(IdResources.folderNameField);
                    String name = nameField.getText().toString();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(name.trim().length() != 0 && !name.equals(originalName));
                }
            });

            return dialog;
        }
    }


}
