/*
 * Runs one folder operation (create, edit or delete) chosen by the launching intent's action, by
 * showing the matching dialog, and then waits for a broadcast that reports the result. onCreate
 * builds a package-scoped PendingIntent that tags the broadcast with the action and mimeType.
 * Between onResume and onPause a receiver listens for that same action and type, so results are
 * handled only while the activity is resumed. A result code of 0 finishes the activity, and any
 * other code opens an error dialog. mimeType, messageResId and detailResId are read here but never
 * assigned in this class.
 */
package app.folder;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.common.content.query.ContentQuery;

import app.account2.AccountRecord;
import app.log.Logger;
import app.log.PendingIntentFlags;
import app.res2.BackgroundResources;
import app.res2.StringIds;

import app.query.QueryClauses;
import data.query.ContentQueryBuilder;

import provider.AccountContract;
import provider.AccountUris;

public abstract class FolderCrudDialog extends AppCompatActivity {

    private static final String TAG = "CommonFolderCrudDialogActivity";

    /**
     * Serves as the type of the result broadcast and as the data type of the receiver's filter, so
     * the two stay in step.
     */
    protected String mimeType;
    protected int messageResId;
    protected int detailResId;
    protected FolderDialogs dialogs;
    /**
     * Stays -1 when the intent lacks the extra, and is passed on to the dialogs unchanged.
     */
    private long folderId = -1;
    private long accountId = -1;
    private String action = null;

    private BroadcastReceiver resultReceiver;

    /**
     * The Long is unboxed for loadAccount, so a null argument throws NullPointerException.
     */
    public AccountRecord getAccount(final Long accountId) {
        return loadAccount(accountId);
    }

    public void cancelAndFinish() {
        // Reports RESULT_CANCELED to the caller before closing.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before the intent is read or dialogs is created when finishIfUnavailable reports
        // true.
        if (FolderDialogs.finishIfUnavailable(this)) {
            return;
        }

        dialogs = new FolderDialogs();

        final Intent intent = getIntent();
        action = intent.getAction();
        accountId = intent.getLongExtra("account_id", -1);

        folderId = intent.getLongExtra("folder_id", -1);
        final String folderName = intent.getStringExtra("folder_name");
        final String srcUriString =
                intent.getStringExtra("folder_entity_uri");
        final String parentName = intent.getStringExtra("parent_folder_name");
        final String parentUri = intent.getStringExtra("parent_folder_uri");

        // The entity URI is optional; a missing extra yields a null Uri for the edit and delete
        // dialogs.
        final Uri uri = (srcUriString != null) ? Uri.parse(srcUriString) : null;

        // Create the Intent used to report the result of the operation
        final Intent broadcastIntent = new Intent();
        // Keeping the broadcast in this package and carrying the original action lets showError
        // name the failed operation.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setType(mimeType);
        broadcastIntent.setAction("com.garrobex.intent.action.PIM_FOLDER_ACTION_HANDLE_ERROR");
        broadcastIntent.putExtra("action", action);
        // Request code 0 with FLAG_UPDATE_CURRENT updates any matching PendingIntent with these
        // extras. FLAG_MUTABLE lets the sender fill in the result intent, since showError reads
        // folder_name, which this intent never carries.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, 0, broadcastIntent, PendingIntentFlags.withPendingIntentFlags(
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

        getWindow().setBackgroundDrawableResource(BackgroundResources.dialog_window_background);

        // Runs only on first creation, so recreating the activity after a configuration change
        // does not dispatch the operation again.
        if (savedInstanceState == null) {
            dispatchOperation(uri, folderName, parentName, parentUri, pendingIntent);
        }
    }

    private void dispatchOperation(
            final Uri folderUri, final String folderName, final String parentName,
            final String parentUri, final PendingIntent pendingIntent) {

        // The three checks compare against distinct action strings, so at most one dialog opens;
        // any other action opens none.
        if (this.isCreateAction()) {
            dialogs.showCreateFolderDialog(getSupportFragmentManager(), accountId,
                    StringIds.create_folder_title,
                    folderId, folderName, mimeType, messageResId,
                    detailResId, pendingIntent);

        } else if (this.isEditAction()) {
            dialogs.showEditFolderDialog(getSupportFragmentManager(), accountId,
                    StringIds.edit_folder_title,
                    folderId, folderName, folderUri, parentName,
                    parentUri, mimeType, messageResId, detailResId,
                    pendingIntent);

        } else if (this.isDeleteAction()) {
            dialogs.showDeleteFolderDialog(getSupportFragmentManager(), accountId,
                    StringIds.delete_folder_title,
                    folderId, folderName, folderUri, mimeType, pendingIntent);
        }
    }

    /**
     * Register the broadcast receiver for the result of the folder operation.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A new receiver is made on each resume and dropped in onPause.
        resultReceiver = new BroadcastReceiver() {
            /**
             * Finishes on success, otherwise displays the error of the operation.
             */
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The result code is the one the sender supplied when it sent the PendingIntent.
                final int errorCode = getResultCode();

                // A result code of 0 means the operation succeeded
                if (errorCode == 0) {
                    finishWithSuccess();

                } else {
                    showError(errorCode, intent);
                }
            }

        };

        final IntentFilter errorFilter = new IntentFilter();
        errorFilter.addAction("com.garrobex.intent.action.PIM_FOLDER_ACTION_HANDLE_ERROR");
        try {
            // A malformed type is only logged, and the receiver is still registered with the
            // action alone.
            errorFilter.addDataType(mimeType);
        } catch (final IntentFilter.MalformedMimeTypeException e) {
            Logger.debug(TAG, e.getMessage());
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside this app, matching
        // setPackage in onCreate.
        registerReceiver(resultReceiver, errorFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Allow the activity to properly handle the success result.
     */
    protected void finishWithSuccess() {
        finish();
    }

    public void showError(final int errorResult, final Intent resultIntent) {
        // Display the error message
        Logger.error(TAG, "Operation failed: %d", errorResult);

        final String actionExtra = resultIntent.getStringExtra("action");
        // Maps the echoed action to a localized verb, with a generic label for anything else. For
        // example, the delete action gives action_delete_folder, which is then formatted into
        // error_title_format.
        final String actionName = "com.garrobex.intent.action.PIM_FOLDER_ACTION_CREATE_FOLDER".equals(actionExtra)
                ? getString(StringIds.action_create_folder)
                : "com.garrobex.intent.action.PIM_FOLDER_ACTION_EDIT_FOLDER".equals(actionExtra)
                        ? getString(StringIds.action_edit_folder)
                        : "com.garrobex.intent.action.PIM_FOLDER_ACTION_DELETE_FOLDER".equals(actionExtra)
                                ? getString(StringIds.action_delete_folder)
                                : getString(StringIds.action_folder_operation);
        final String errorTitle = getString(StringIds.error_title_format, actionName);
        final String errorDetail;

        // Code 2 formats the duplicate-name message with the folder_name extra from the result
        // intent. Any other nonzero code, such as 1, gets the generic failure text.
        switch (errorResult) {
            // Error code 2 carries the folder name in the result
            case 2:
                final String folderName = resultIntent.getStringExtra("folder_name");
                errorDetail = String.format(getResources().getString(StringIds.error_duplicate_folder_name_format), folderName);
                break;

            default:
                errorDetail = getString(StringIds.error_operation_failed);
                break;
        }

        dialogs.showFolderErrorDialog(getSupportFragmentManager(), errorTitle, errorDetail);
    }

    /**
     * Unregister the broadcast receiver while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The null check makes a pause without a matching registration, or a second pause, skip
        // unregistering.
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    public boolean isCreateAction() {
        return "com.garrobex.intent.action.PIM_FOLDER_ACTION_CREATE_FOLDER".equals(action);
    }

    public boolean isDeleteAction() {
        return "com.garrobex.intent.action.PIM_FOLDER_ACTION_DELETE_FOLDER".equals(action);
    }

    public boolean isEditAction() {
        return "com.garrobex.intent.action.PIM_FOLDER_ACTION_EDIT_FOLDER".equals(action);
    }

    /**
     * Queries the account table for the row whose _id equals accountId and builds a record from
     * the first row only. It returns null when the resolver gives no cursor or no row matches, and
     * the finally block closes the cursor even if the constructor throws.
     */
    private AccountRecord loadAccount(final long accountId) {
        final ContentQueryBuilder cursorBuilder = new ContentQueryBuilder();
        cursorBuilder.setProjection(AccountRecord.PROJECTION)
                .setUri(AccountUris.withAccountAuthority(AccountContract.AccountColumns.CONTENT_URI));
        cursorBuilder.where(QueryClauses.equalTo("_id", accountId));
        final ContentQuery cursorData = cursorBuilder.build();

        AccountRecord rv = null;
        final Cursor cursor = getContentResolver()
                .query(cursorData.getUri(), cursorData.getProjection(), cursorData.getSelection(),
                        cursorData.getSelectionArgs(), cursorData.getSortOrder());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rv = new AccountRecord(cursor, this);
                }
            } finally {
                cursor.close();
            }
        }

        return rv;
    }

}
