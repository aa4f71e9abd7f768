/*
 * Lets the user create or edit a rule that matches mail by account, folder, senders, recipients,
 * subject and flags, and stores it through a content provider. onCreate binds the views, reads the
 * mode from the launching intent, restores any saved state and starts a background account load.
 * When that load finishes it fills the account spinner, then either loads the stored rule (edit
 * mode) or attaches the change listeners, and replays any activity result that arrived early.
 * Every field change goes through updateSaveMenu, which keeps the dirty flag and the next menu
 * item in step. Saving runs validateAndSave, populateRuleFromViews and saveRule, which starts an
 * insert or update task; that task and the delete task both finish the activity when they are
 * done.
 */
package com.garrobex.hub.ui.rules;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.analytics.provider.NotificationValue;
import com.garrobex.analytics.provider.UserCreatedRuleValue;
import com.garrobex.hub.R;
import com.garrobex.hub.notifications.NotificationChannelHelper;
import com.garrobex.profile.ProfileManager;
import com.garrobex.widget.tags.TagListener;
import com.garrobex.widget.tags.contact.email.EmailContact;
import com.garrobex.widget.tags.contact.email.EmailTags;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.device.LogConfig;
import app.provider.CustomNotificationContract;
import app.provider.UserRuleContract;
import app.log.Logger;
import app.bootstrap.PermissionUtils;
import provider.AccountContract;
import provider.FolderContract;
import app.settings2.EnabledSettingMonitor;

/**
 * Activity that creates or edits a user-created rule.
 */

public class RuleActivity extends AppCompatActivity implements TextWatcher,
        OkCancelDialogFragment.OkCancelDialogListener,
        CompoundButton.OnCheckedChangeListener, TagListener<EmailContact>, AdapterView.OnItemSelectedListener {

    /**
     * Spinner entry that pairs an account row map (keys "_id", "name", "display_name", "type")
     * with its visible label. A null map marks the leading all-accounts entry, and callers test
     * for that before reading "_id".
     */
    private class AccountItem {
        final HashMap<String, Object> data;
        final String label;

        AccountItem(final HashMap<String, Object> data, final String label) {
            this.data = data;
            this.label = label;
        }

        /**
         * ArrayAdapter renders each item through toString, so this label is the text the spinner
         * shows.
         */
        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Chosen folder plus the account that owns it. The fields are boxed Longs, so
     * setFolderSelection compares folder ids with equals. accountId can be -1 when the folder
     * picker returned no account or when the selection is rebuilt from saved state before any
     * account is known.
     */
    private class FolderSelection {
        Long accountId;
        Long folderId;
        String folderName;

        FolderSelection(final Long accountId, final Long folderId, final String folderName) {
            (this).accountId = accountId;
            (this).folderId = folderId;
            (this).folderName = folderName;
        }

    }

    /**
     * Deletes the stored rule and its custom alert notification channel off the main thread. It
     * returns the rule name on success and null if the provider throws SQLiteException. It reads
     * the outer rule field, and the delete menu item that starts it is shown only in edit mode.
     */
    private class DeleteRuleTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(final Void... params) {
            ContentResolver resolver = getContentResolver();
            String ruleName = null;
            try {

                // The rule row is matched by name, not by id. The alert channel id, by contrast,
                // is built from rule.rowId.
                resolver.delete(UserRuleContract.userRuleUri,
                        UserRuleContract.name_selection,
                        new String[]{rule.name});


                final NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel id is derived by the helper from the rule's row id. A missing
                // NotificationManager only logs a warning, and the task still reports success.
                final String notificationChannelId =
                        NotificationChannelHelper.getCustomAlertChannelId(
                                getApplicationContext(), rule.rowId, 2);
                if (notificationManager != null) {
                    notificationManager.deleteNotificationChannel(notificationChannelId);
                } else {
                    Logger.warn(LogConfig.logTag, "Unable to delete custom alert channel, mgr was null");
                }
                // The name is set only after both steps have run, so a SQLiteException leaves it
                // null and suppresses the toast.
                ruleName = rule.name;
            } catch (SQLiteException ex) {
                Logger.error(LogConfig.logTag, RuleActivity.class.getCanonicalName() +
                        ex.getLocalizedMessage());
            }

            return ruleName;

        }

        @Override
        protected void onPostExecute(final String ruleName) {
            if (ruleName != null) {
                String message = String.format(getString(
                        R.string.analytics_rule_deleted_toast), ruleName);
                Context ctx = getApplicationContext();
                Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
                toast.show();
            }
            // The activity finishes whether or not the delete worked. finishWithResult passes only
            // RESULT_FIRST_USER + 1 to setResult, so this code is not returned to the caller.
            finishWithResult(Activity.RESULT_FIRST_USER + 3);
        }
    }

    /**
     * Inserts a new rule and its notification settings as a single provider batch. It returns the
     * rule name, or null when there is no rule or when the batch throws one of the caught
     * exceptions.
     */
    private class InsertRuleTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(final Void... params) {
            ContentResolver contentResolver = getContentResolver();

            String ruleName = null;
            // Make sure we have a current rule
            if (rule == null) {
                return null;
            }
            // If the user never opened alert settings, a default NotificationValue named after the
            // rule is created, so each inserted rule also gets a notification row.
            if (notificationValue == null) {
                notificationValue = new NotificationValue(rule.name);
            }
            try {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                ops.add(ContentProviderOperation.
                        newInsert(UserRuleContract.userRuleUri).
                        withValues(rule.toContentValues(true)).
                        build());
                // withValueBackReference fills rule_id from the result of operation 0, the rule
                // insert, so the notification row points at the id the provider just assigned.
                ops.add(ContentProviderOperation.
                        newInsert(CustomNotificationContract.customNotificationUri).
                        withValues(notificationValue.toContentValues(true)).
                        withValueBackReference("rule_id", 0).
                        build());

                // The batch's first operation inserts the rule; it is not inserted again.
                contentResolver.applyBatch("com.garrobex.analytics", ops);

                ruleName = rule.name;

            } catch (SQLiteConstraintException | RemoteException | OperationApplicationException ex) {
                Logger.error(LogConfig.logTag, RuleActivity.class.getCanonicalName() +
                        ex.getLocalizedMessage());
            }
            return ruleName;
        }

        @Override
        protected void onPostExecute(final String ruleName) {
            if (ruleName != null) {
                String message = String.format(getString(R.string.analytics_rule_saved_toast), ruleName);
                Context ctx = getApplicationContext();
                Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
                toast.show();
            }
            // finishWithResult only calls setResult for RESULT_FIRST_USER + 1, so this path
            // finishes without setting a result.
            finishWithResult(Activity.RESULT_FIRST_USER);
        }
    }

    /**
     * Collects provider rows for the device accounts of one account type, then builds the spinner
     * and continues the startup sequence on the main thread.
     */
    private class LoadAccountsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Allocates count + 1 slots, with the all-accounts entry fixed at index 0. For example,
         * two stored accounts give three items: all-accounts, then the two accounts in HashSet
         * iteration order, which is unspecified.
         */
        private AccountItem[] buildAccountItems(final int count) {
            AccountItem[] items = new AccountItem[count + 1];
            items[0] = new AccountItem(null, getString(R.string.analytics_rule_all_accounts_label));
            int i = 1;
            for (HashMap<String, Object> item : accountNames) {
                items[i++] = new AccountItem(item, (String)item.get("name"));
            }
            return items;
        }

        @Override
        public Void doInBackground(final Void... params) {
            Account[] accounts = AccountManager.get(RuleActivity.this).getAccounts();
            // A fresh set is created on each run, so the entries never carry over from a previous
            // load.
            accountNames = Sets.newHashSet();

            for (final Account account : accounts) {
                // Only accounts of this one type are looked up. Each one is queried by name and
                // type, and only the first matching row is used.
                if (account.type.equalsIgnoreCase("com.garrobex.email.unified")) {
                    // Only get the info for Unified Accounts
                    final Cursor c = getContentResolver().query(
                            AccountContract.AccountColumns.CONTENT_URI, ACCOUNT_QUERY_COLUMNS,
                            "name=? AND type=?", new String[]{
                                    account.name, account.type}, null);

                    if (c != null) {
                        try {
                            if (c.moveToNext()) {
                                HashMap<String, Object> accountInfo = new HashMap<>();
                                accountInfo.put("_id", c.getLong(c
                                        .getColumnIndex("_id")));
                                accountInfo.put("name",
                                        c.getString(c.getColumnIndex("name")));
                                accountInfo.put("display_name",
                                        c.getString(c.getColumnIndex("display_name")));
                                accountInfo.put("type",
                                        c.getString(c.getColumnIndex("type")));
                                accountNames.add(accountInfo);
                                Logger.info(LogConfig.logTag, RuleActivity.class.getName()
                                        + ".enableAccountSpinner() added " + accountInfo.get("name"));
                            }
                        } finally {
                            c.close();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // If no account matched, the spinner gets no adapter. getSelectedItem then stays null,
            // and populateRuleFromViews falls back to the restored accountId and accountName.
            int size = accountNames.size();
            if (size >= 1) {
                AccountItem[] items = buildAccountItems(size);

                ArrayAdapter<AccountItem> adapter = new ArrayAdapter<>(RuleActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, items);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                accountSpinner.setAdapter(adapter);
                // accountId is above 0 only when restoreState read it from saved state, which puts
                // the spinner back on the account chosen before recreation.
                if (accountId > 0) {
                    selectAccountById(accountId);
                }
            }

            // In create mode the listeners are attached straight away. In edit mode the rule is
            // loaded unless state was restored, because restored views already hold the user's
            // edits. Any other mode value, such as the default -1, attaches nothing.
            switch (mode) {
                case MODE_CREATE:
                    attachListeners();
                    break;
            case MODE_EDIT:
                if (!loaded) {
                    loadRule();
                } else {
                    attachListeners();
                }
                }

            // This is where buffered activity results are released.
            synchronized(resultLock) {
                resultsReady = true;
                if (pendingResultData != null) {
                    handleActivityResult(pendingRequestCode, pendingResultCode, pendingResultData);
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                    pendingResultData = null;
                }
            }
        }
    }

    /**
     * Loads the rule named by the intent's ruleName extra. If state was not restored, it also
     * resolves the rule's folder so the folder label can be shown.
     */
    private class LoadRuleTask extends AsyncTask<String, Void, UserCreatedRuleValue> {
        /** The rule's folder found in the background, shown on the main thread. */
        private FolderSelection folder;

        /**
         * Matches the rule by name and keeps only the first row. It returns null when there is no
         * match or when the query throws SQLiteConstraintException.
         */
        private UserCreatedRuleValue queryRule(final ContentResolver contentResolver,
                final String[] params) {

            UserCreatedRuleValue value = null;
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(
                        UserRuleContract.userRuleUri,
                        UserRuleContract.columns,
                        UserRuleContract.name_selection,
                        params, null);
                if (cursor != null && cursor.moveToNext()) {
                    value = new UserCreatedRuleValue(cursor);
                }
            } catch (SQLiteConstraintException ex) {
                Logger.error(LogConfig.logTag, RuleActivity.class.getCanonicalName() +
                        ex.getLocalizedMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return value;
        }

        @Override
        public UserCreatedRuleValue doInBackground(final String... params) {
            UserCreatedRuleValue value;
            ContentResolver contentResolver = getContentResolver();
            value = queryRule(contentResolver, params);

            // The folder lookup is skipped after a restore or when the rule has no folder
            // (folderId -1).
            if (!loaded && value != null && value.folderId > -1) {
                Cursor cursor = null;
                try {
                    final String[] selectionArgs = new String[]{Long.toString(value.folderId)};
                    String[] projection = new String[]{
                            "name",
                            "account_id"
                    };
                    cursor = contentResolver.query(FolderContract.Folder.CONTENT_URI, projection,
                            "_id=?", selectionArgs, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        long accountKey = cursor.getLong(cursor.getColumnIndex(
                                "account_id"));
                        // The folder is kept only if it belongs to the rule's account. For
                        // example, if the rule has account 5 but the folder row has account_id 7,
                        // folderId is reset to -1 and no folder is shown.
                        if (accountKey == value.accountId) {
                            String folderName = cursor.getString(cursor.getColumnIndex(
                                    "name"));
                            folder = new FolderSelection(accountKey, value.folderId,
                                    folderName);
                        } else {
                            value.folderId = -1;
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return value;
        }

        @Override
        protected void onPostExecute(final UserCreatedRuleValue value) {
            // If no rule was found, nothing is bound and no listeners are attached, so later edits
            // do not update the save menu.
            if (value == null) {
                return;
            }
            // The folder is set before binding so that bindRuleToViews finds folderSelection and
            // writes its name. Listeners are attached last, so filling the views from the rule
            // does not go through updateSaveMenu.
            rule = value;
            if (folder != null) {
                setFolderSelection(folder);
            }
            bindRuleToViews();
            attachListeners();
        }
    }

    /**
     * Updates the stored rule by row id and then syncs its notification row. It returns the rule
     * name, or null when there is no persisted rule or the update throws
     * SQLiteConstraintException.
     */
    private class UpdateRuleTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(final Void... params) {
            ContentResolver contentResolver = getContentResolver();

            // A negative rowId means no stored row is known, for example after a restore without a
            // saved rule. The task then returns null and no toast is shown.
            if (rule == null || rule.rowId < 0) {
                return null;
            }
            String ruleName = null;
            String[] selectionArgs = new String[]{Long.toString(rule.rowId)};
            try {
                contentResolver.update(
                        UserRuleContract.userRuleUri,
                        rule.toContentValues(true),
                        "_id=?", selectionArgs);
                // When alert settings came back this session, their row is updated by rule_id with
                // the rule's current name. If no row matched, a new one is inserted, so the
                // notification row is created on demand.
                if (notificationValue != null) {
                    // Ensure names are in sync
                    notificationValue.name = rule.name;
                    selectionArgs = new String[]{Long.toString(rule.rowId)};
                    Uri uri = CustomNotificationContract.customNotificationUri;

                    int rows = contentResolver.update(uri, notificationValue.toContentValues(true),
                            "rule_id=?", selectionArgs);
                    if (rows < 1) {
                        contentResolver.insert(uri, notificationValue.toContentValues(true));
                    }
                } else if (nameChanged) {
                    ContentValues cv = new ContentValues();
                    cv.put("name", rule.name);
                    contentResolver.update(CustomNotificationContract.customNotificationUri,
                            cv, "rule_id=?",
                            new String[]{Long.toString(rule.rowId)});
                }
                ruleName = rule.name;
            } catch (SQLiteConstraintException ex) {
                Logger.error(LogConfig.logTag, RuleActivity.class.getCanonicalName() +
                        ex.getLocalizedMessage());
            }
            return ruleName;
        }

        @Override
        protected void onPostExecute(final String ruleName) {
            if (ruleName != null) {
                String message = String.format(getString(
                        R.string.analytics_rule_saved_toast), ruleName);
                Context ctx = getApplicationContext();
                Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_LONG);
                toast.show();
            }
            // Like the insert path, this finishes without calling setResult.
            finishWithResult(Activity.RESULT_FIRST_USER + 2);
        }
    }

    /**
     * Mode values come from the intent's "mode" extra. Code that switches on mode ignores any
     * other value.
     */
    private static final int MODE_CREATE = 0;
    private static final int MODE_EDIT = 2;

    /**
     * Holds one activity result that arrived before the account load finished. It is guarded by
     * resultLock, and only the latest result is kept. A code of -1 and null data mean nothing is
     * pending.
     */
    private int pendingRequestCode;
    private int pendingResultCode;
    private Intent pendingResultData;
    private final Object resultLock = new Object();
    /**
     * Set to false in onCreate and to true when LoadAccountsTask finishes. It decides whether a
     * result is handled at once or buffered.
     */
    private boolean resultsReady;

    private Intent intent;
    private Spinner accountSpinner;
    private TextView folderText;
    private ImageButton inFolderButton;
    private ImageButton inFolderDeleteButton;
    /**
     * Stays -1 until bindViews reads the intent extra.
     */
    private int mode = -1;
    /**
     * Becomes true only in restoreState. It means the views were refilled from saved state, so the
     * rule binding and the folder lookup are skipped.
     */
    private boolean loaded = false;

    /**
     * Account id from saved state. The spinner uses it to reselect the account, and it is the
     * fallback when the spinner has no items.
     */
    private long accountId = -1;
    private String accountName = null;
    private EditText nameField;
    private CompoundButton treatAsPriorityCheck;
    private EmailTags senderTags;
    private EmailTags recipientTags;
    private EditText subjectField;

    private CompoundButton onlyToMeCheck;
    private CompoundButton ccToMeCheck;
    private CompoundButton sentToMeCheck;
    private CompoundButton importanceHighCheck;
    private CompoundButton importanceLowCheck;
    private CompoundButton hasAttachmentCheck;
    private ScrollView scrollView;

    private View advancedContainer;
    private UserCreatedRuleValue rule;
    private OkCancelDialogFragment existingRuleDialog;
    private OkCancelDialogFragment secondDialog;
    private ArrayList<String> existingRuleNames;
    private FolderSelection folderSelection;
    private Set<HashMap<String, Object>> accountNames;
    private MenuItem nextMenuItem;
    /**
     * Tracks whether the next menu item is enabled. It is forced to true while the menu does not
     * exist yet. onBackPressed uses it to decide between saving and a plain back.
     */
    private boolean dirty;
    /**
     * Notification settings returned by alert settings or restored from saved state. It stays null
     * when neither happened this session.
     */
    private NotificationValue notificationValue;

    private boolean hidingSoftInput = false;
    /**
     * Computed in populateRuleFromViews. It controls the duplicate-name check and the rename of
     * the notification row during an update.
     */
    private boolean nameChanged = false;
    /**
     * Lets the first onItemSelected callback pass without side effects. That callback comes from
     * the initial selection, not from the user.
     */
    private boolean spinnerReady = false;
    /**
     * One-shot flag. It keeps onResume from dismissing an existing-rule dialog that was shown
     * while an activity result was being handled.
     */
    private boolean skipDialogDismiss = false;

    /**
     * Projection for the account lookup. Its names match the keys LoadAccountsTask reads back with
     * getColumnIndex.
     */
    private static final String[] ACCOUNT_QUERY_COLUMNS = {"_id",
            "name", "display_name",
            "type", };

    /**
     * Runs once the form holds its initial contents, so filling the form earlier does not mark it
     * dirty. The name field is watched only in edit mode. In create mode, typing just a name does
     * not call updateSaveMenu.
     */
    private void attachListeners() {
        treatAsPriorityCheck.setOnCheckedChangeListener(this);
        onlyToMeCheck.setOnCheckedChangeListener(this);
        sentToMeCheck.setOnCheckedChangeListener(this);
        ccToMeCheck.setOnCheckedChangeListener(this);
        importanceHighCheck.setOnCheckedChangeListener(this);
        importanceLowCheck.setOnCheckedChangeListener(this);
        hasAttachmentCheck.setOnCheckedChangeListener(this);

        accountSpinner.setOnItemSelectedListener(this);
        senderTags.setOnTagListChanged(this);

        subjectField.addTextChangedListener(this);
        folderText.addTextChangedListener(this);
        recipientTags.setOnTagListChanged(this);
        if (mode == MODE_EDIT) {
            nameField.addTextChangedListener(this);
        }

        // Returning false lets the spinner still handle the touch and open. hidingSoftInput tells
        // onWindowFocusChanged to bring the keyboard back when the window regains focus.
        accountSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //Override the touch function of the spinner to hide keyboard.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    InputMethodManager inputManager = (InputMethodManager)
                            getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputManager != null && getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                0);
                    }
                    hidingSoftInput = true;
                }
                return false;
            }
        });
    }

    /**
     * Relies on mode being read already, which is why onCreate calls bindViews first. Any mode
     * other than create gets the edit title.
     */
    private void setupToolbar() {
        Toolbar editToolbar = findViewById(R.id.edit_toolbar);
        setSupportActionBar(editToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mode == MODE_CREATE ? R.string.analytics_create_rule_title :
                    R.string.analytics_edit_rule_title);
        }
    }

    /**
     * True when any criterion differs from a blank form. Because of the grouping, the name counts
     * only together with at least one sender; a name of "Boss" alone with everything else empty
     * gives false. The folder counts when its label is no longer the placeholder text.
     */
    private boolean hasUnsavedChanges() {
        return (!TextUtils.isEmpty(nameField.getText()) && !senderTags.getTags(1).isEmpty()) ||
                !recipientTags.getTags(1).isEmpty() ||
                !TextUtils.isEmpty(subjectField.getText()) ||
                ccToMeCheck.isChecked() || onlyToMeCheck.isChecked() ||
                sentToMeCheck.isChecked() || importanceHighCheck.isChecked()
                || importanceLowCheck.isChecked()
                || hasAttachmentCheck.isChecked()
                || !(folderText.getText().toString().equals(
                        getResources().getString(R.string.analytics_rule_in_folder_description)));
    }

    /**
     * Before onCreateOptionsMenu has run there is no item to enable, so dirty is forced to true
     * and a back press goes through validateAndSave.
     */
    private void updateSaveMenu() {
        if (nextMenuItem != null) {
            nextMenuItem.setEnabled(hasUnsavedChanges());
            dirty = (nextMenuItem.isEnabled());
        } else {
            dirty = true;
        }
    }

    /**
     * Only RESULT_FIRST_USER + 1, the existing-rule path, calls setResult, with an intent that
     * carries the trimmed name and the current profile serial. Every other code finishes without
     * setting a result.
     */
    private void finishWithResult(final int resultCode) {
        if (existingRuleDialog != null) {
            existingRuleDialog = null;
        }

        if (secondDialog != null) {
            secondDialog = null;
        }

        if (resultCode == Activity.RESULT_FIRST_USER + 1) {
            Intent i = new Intent();
            i.putExtra("ruleName", nameField.getText().toString().trim());
            i.putExtra("ruleProfile", ProfileManager.getCurrentProfile(getApplicationContext()).serialNumber);
            setResult(Activity.RESULT_FIRST_USER + 1, i);
        }
        finish();
    }

    /**
     * Puts back the placeholder label that hasUnsavedChanges compares against and hides the delete
     * button. The save menu is updated only if a selection actually existed.
     */
    private void clearFolder() {
        if (folderSelection != null) {
            folderSelection = null;
            updateSaveMenu();
        }
        if (folderText != null) {
            folderText.setText(getResources().getString(R.string.analytics_rule_in_folder_description));
            inFolderDeleteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null list gives an empty array. A contact with no selected address gets address 0 selected
     * first, which changes the contact object.
     */
    private static String[] toAddressArray(final List<EmailContact> contacts) {
        int count = 0;

        if (contacts != null) {
            count = contacts.size();
        }

        String[] addresses = new String[count];

        for (int i = 0; i < count; ++i) {
            EmailContact contact = contacts.get(i);

            if (contact.getSelectedIndex() == -1) {
                contact.selectAddress(0);
            }

            addresses[i] = contact.getSelectedAddress().getData();
        }

        return addresses;
    }

    /**
     * Starts at position 1 because the all-accounts entry at 0 has null data. The Long unboxes for
     * the comparison, and setSelection is called with animation off. For example, id 42 at
     * position 2 selects position 2 and returns true; returns false if there is no match.
     */
    private boolean selectAccountById(final long id) {
        final int count = accountSpinner.getCount();

        for (int i = 1; i < count; ++i) {
            final AccountItem item = (AccountItem) accountSpinner.getItemAtPosition(i);
            final Long itemId = (Long) item.data.get("_id");
            if (itemId == id) {
                accountSpinner.setSelection(i, false);
                return true;
            }
        }

        return false;
    }

    /**
     * Passes the account of the selected spinner entry. For the all-accounts entry, or when the
     * spinner has no adapter, no account_id extra is added.
     */
    private Intent createFolderPickerIntent() {
        Intent intent = new Intent("com.garrobex.intent.action.SELECT_FOLDER");
        long id = -1;
        if (accountSpinner != null && accountSpinner.getSelectedItem() != null) {
            final HashMap<String, Object> data = ((AccountItem) accountSpinner.getSelectedItem()).data;
            if (data != null) {
                id = (Long) data.get("_id");
            }
        }
        intent.putExtra("use_current_profile", true);
        if (id != -1) {
            intent.putExtra("account_id", id);
        }
        return intent;
    }

    /**
     * If the picker returned an account other than the selected one, the old folder is cleared and
     * the spinner moves to the new account. For example, with the spinner on account 3 and a
     * result of account 8, folder 20, the folder is cleared, position 8 is selected and
     * FolderSelection(8, 20) is stored. If the spinner has no selection, the id goes to accountId
     * instead.
     */
    private void handleFolderResult(final Intent data) {
        long newId = data.getLongExtra("account_id", -1);
        if (newId != -1) {
            if (accountSpinner != null && accountSpinner.getSelectedItem() != null) {
                final HashMap<String, Object> item = ((AccountItem) accountSpinner.getSelectedItem()).data;
                if (item == null || ((Long) item.get("_id") != newId)) {
                    clearFolder();
                }

                if (selectAccountById(newId)) {
                    updateSaveMenu();
                }
            } else {
                accountId = newId;
                updateSaveMenu();
            }
        }

        final long folderId = data.getLongExtra("dst_folder_id", -1);
        if (folderId != -1) {
            final String folderName = data.getStringExtra("folder_name");
            // newId can still be -1 here when the picker returned a folder without an account.
            setFolderSelection(new FolderSelection(newId, folderId, folderName));
        }
    }

    /**
     * Stores the returned alert settings, then saves at once in edit mode or when the form is
     * dirty. skipDialogDismiss is set because onResume runs after the result is delivered and
     * would otherwise dismiss an existing-rule dialog that validateRuleName just showed.
     */
    private void handleNotificationResult(final Intent data) {
        if (data != null && data.hasExtra("notificationBundle")) {
            notificationValue = data.getParcelableExtra("notificationBundle");
        }
        if (mode == MODE_EDIT || dirty) {
            skipDialogDismiss = true;
            validateAndSave();
        }
    }

    /**
     * Request code 0 comes from the folder picker and 1 from alert settings. Results other than
     * RESULT_OK are ignored.
     */
    private void handleActivityResult(final int requestCode, final int resultCode,
                                      final Intent data) {
        if (requestCode == 0) {
            // Select Folder
            if (resultCode == Activity.RESULT_OK) {
                handleFolderResult(data);
            }
        } else if (requestCode == 1) {
            // Notification results
            if (resultCode == Activity.RESULT_OK) {
                handleNotificationResult(data);
            }
        }
    }

    /**
     * A duplicate name stops the save and shows the existing-rule dialog. In any mode other than
     * create or edit, nothing is saved.
     */
    private void saveRule() {
        if (!validateRuleName()) {
            return;
        }
        switch (mode) {
            case MODE_CREATE:
                new InsertRuleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case MODE_EDIT:
                new UpdateRuleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    /**
     * Checks only a changed, non-blank name, so an edited rule that keeps its own name does not
     * clash with itself. The comparison against existing_rule_names is exact and case-sensitive on
     * the trimmed text.
     */
    private boolean validateRuleName() {
        if (nameChanged && nameField.getText().toString().trim().length() > 0) {
            if (existingRuleNames != null && existingRuleNames.contains(nameField.getText().toString().trim())) {
                existingRuleDialog.show(getFragmentManager(), "existingRule");
                return false;
            }
        }
        return true;
    }

    /**
     * Populate the rule with the information from the views.
     */
    private void populateRuleFromViews() {
        // False only in edit mode when the intent carries ruleName and the trimmed field equals
        // it.
        nameChanged = mode != MODE_EDIT || !intent.hasExtra("ruleName") ||
                nameField == null || !isSameRuleName(nameField, intent);
        if (nameField != null) {
            rule.name = nameField.getText().toString().trim();
        }
        rule.treatAsPriority = treatAsPriorityCheck.isChecked();

        // The all-accounts entry stores account -1 and the label text. With no spinner selection,
        // the restored values are used only after a restore; otherwise the rule keeps the account
        // it already had.
        if (accountSpinner != null && accountSpinner.getSelectedItem() != null) {
            final HashMap<String, Object> item = ((AccountItem) accountSpinner.getSelectedItem()).data;
            if (item != null) {
                rule.accountId = (Long) item.get("_id");
                rule.accountName = (String) item.get("name");
            } else {
                rule.accountId = -1;
                rule.accountName = getString(
                        R.string.analytics_rule_all_accounts_label);
            }
        } else if (loaded) {
            rule.accountId = accountId;
            rule.accountName = accountName;
        }

        rule.senders = toAddressArray(senderTags.getTags(1));
        rule.recipients = toAddressArray(recipientTags.getTags(1));
        rule.subject = subjectField.getText().toString().trim();
        rule.sentOnlyToMe = onlyToMeCheck.isChecked();
        rule.sentDirectlyToMe = sentToMeCheck.isChecked();
        rule.ccToMe = ccToMeCheck.isChecked();
        rule.hasAttachment = hasAttachmentCheck.isChecked();
        // Each checkbox sets or clears only its own bit and leaves the other bits alone. For
        // example, importance 0x400 with high checked and low unchecked becomes 0xC00, then 0x800.
        rule.importance = importanceHighCheck.isChecked() ?
                rule.importance | 0x800L :
                rule.importance & ~0x800L;
        rule.importance = importanceLowCheck.isChecked() ?
                rule.importance | 0x400L :
                rule.importance & ~0x400L;
        // -1 means the rule has no folder, which LoadRuleTask checks with folderId > -1.
        rule.folderId = folderSelection != null ? folderSelection.folderId : -1;
    }

    /**
     * Skipped after a restore because saved state has already filled the views. The tag fields are
     * cleared before addresses are added, so binding again does not duplicate tags.
     */
    private void bindRuleToViews() {
        if (loaded) {
            return;
        }
        nameField.setText(rule.name);
        treatAsPriorityCheck.setChecked(rule.treatAsPriority);

        if (rule.accountId != -1) {
            selectAccountById(rule.accountId);
        }

        if (rule.senders != null) {
            senderTags.clearTags();
            senderTags.addAddresses(rule.senders);
        }
        subjectField.setText(rule.subject);
        if (rule.recipients != null) {
            recipientTags.clearTags();
            recipientTags.addAddresses(rule.recipients);
        }
        onlyToMeCheck.setChecked(rule.sentOnlyToMe);
        ccToMeCheck.setChecked(rule.ccToMe);
        sentToMeCheck.setChecked(rule.sentDirectlyToMe);
        onlyToMeCheck.setChecked(rule.sentOnlyToMe);
        // A checkbox is checked when its bit is set in the stored value, which mirrors the
        // encoding in populateRuleFromViews.
        importanceHighCheck.setChecked((rule.importance &
                0x800L) > 0);
        importanceLowCheck.setChecked((rule.importance &
                0x400L) > 0);
        hasAttachmentCheck.setChecked(rule.hasAttachment);
        if (folderSelection != null && folderText != null) {
            folderText.setText(folderSelection.folderName);
        }
    }

    /**
     * The save menu is updated only when an existing selection is replaced by a different folder
     * id. Setting the first selection does not update it here.
     */
    private void setFolderSelection(final FolderSelection selection) {
        if (folderText != null) {
            folderText.setText(selection.folderName);
        }

        if (folderSelection != null && !folderSelection.folderId.equals(selection.folderId)) {
            updateSaveMenu();
        }
        folderSelection = selection;
        if (selection != null && inFolderDeleteButton != null) {
            inFolderDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    private void loadAccounts() {
        new LoadAccountsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passes the ruleName extra as the single selection argument for LoadRuleTask.
     */
    private void loadRule() {
        new LoadRuleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                intent.getStringExtra("ruleName"));
    }

    /**
     * A missing key leaves the view as it is. The same holds in restoreCheckBox.
     */
    private void restoreText(final EditText view, final String key, final Bundle bundle) {
        if (bundle.containsKey(key)) {
            view.setText(bundle.getString(key));
        }
    }

    private void restoreCheckBox(final CompoundButton button, final String key,
                                 final Bundle bundle) {
        if (bundle.containsKey(key)) {
            button.setChecked(bundle.getBoolean(key));
        }
    }

    /**
     * Needs both keys. The account id comes from the accountId field, which restoreState sets
     * before calling this method.
     */
    private void restoreFolder(final Bundle bundle) {
        if (bundle.containsKey("saveStateFolderId") &&
                bundle.containsKey("saveStateFolderName")) {
            // We assume we have the relevant account id key.
            final Long id = bundle.getLong("saveStateFolderId");
            final String name = bundle.getString("saveStateFolderName");
            setFolderSelection(new FolderSelection(accountId, id, name));
        }
    }

    /**
     * loaded is set first so that later steps and the account load skip binding the rule over the
     * restored edits.
     */
    private void restoreState(final Bundle bundle) {
        loaded = true;
        restoreText(subjectField, "saveStateSubject", bundle);
        restoreText(nameField, "saveStateName", bundle);
        restoreCheckBox(treatAsPriorityCheck, "saveStateTreatPriority", bundle);
        restoreCheckBox(onlyToMeCheck, "saveStateOnlyMe", bundle);
        restoreCheckBox(sentToMeCheck, "saveStateToMe", bundle);
        restoreCheckBox(ccToMeCheck, "saveStateCcTo", bundle);
        restoreCheckBox(importanceHighCheck, "saveStateImportanceHigh", bundle);
        restoreCheckBox(importanceLowCheck, "saveStateImportanceLow", bundle);
        if (bundle.containsKey("saveStateAdvVisible")) {
            final int visibility = bundle.getInt("saveStateAdvVisible");
            // Any saved value other than GONE, including INVISIBLE, restores as VISIBLE.
            advancedContainer.setVisibility(visibility == View.GONE ? View.GONE : View.VISIBLE);
        }
        if (bundle.containsKey("saveStateKeyFolder")) {
            inFolderButton.setTag(bundle.getLong("saveStateKeyFolder"));
        }
        if (bundle.containsKey("saveStateAccount")) {
            accountId = bundle.getLong("saveStateAccount");
        }

        if (bundle.containsKey("saveStateAccountName")) {
            accountName = bundle.getString("saveStateAccountName");
        }

        restoreFolder(bundle);

        if (bundle.containsKey("saveNotificationValue")) {
            notificationValue = bundle.getParcelable("saveNotificationValue");
        }
        // The menu does not exist yet at this point, so this call only sets dirty to true.
        if (bundle.containsKey("saveStateDirty") && bundle.getBoolean("saveStateDirty")) {
            updateSaveMenu();
        }
        // In edit mode the saved rule is reused. Without one, an empty rule is created so that the
        // save path has an object to fill.
        if (mode == MODE_EDIT) {
            if (bundle.containsKey("saveStateRule")) {
                rule = bundle.getParcelable("saveStateRule");
            } else {
                rule = new UserCreatedRuleValue();
            }
        }
    }

    /**
     * Besides finding the views, reads the mode and the existing rule names from the intent and
     * builds the existing-rule dialog. The priority checkbox is made visible only when the setting
     * monitor reports enabled; otherwise it keeps the layout's visibility.
     */
    private void bindViews() {
        nameField = findViewById(R.id.rule_name);
        boolean isActivationEnabled = new EnabledSettingMonitor(this).isEnabled();
        treatAsPriorityCheck = findViewById(R.id.rule_treat_as_priority);
        if (isActivationEnabled) {
            treatAsPriorityCheck.setVisibility(View.VISIBLE);
        }
        accountSpinner = findViewById(R.id.rule_email_accounts);
        folderText = findViewById(R.id.in_folder);
        senderTags = findViewById(R.id.rule_sender);
        recipientTags = findViewById(R.id.rule_recipient);
        subjectField = findViewById(R.id.rule_subject);
        advancedContainer = findViewById(R.id.rule_advanced_container);
        onlyToMeCheck = findViewById(R.id.only_to_me);
        sentToMeCheck = findViewById(R.id.sent_to_me);
        ccToMeCheck = findViewById(R.id.cc_to_me);
        importanceHighCheck = findViewById(R.id.importance_high);
        importanceLowCheck = findViewById(R.id.importance_low);
        hasAttachmentCheck = findViewById(R.id.has_attachment);
        inFolderButton = findViewById(R.id.in_folder_button);
        inFolderDeleteButton = findViewById(R.id.in_folder_delete_button);
        scrollView = findViewById(R.id.rule_scroll);
        mode = intent.getIntExtra("mode", -1);
        existingRuleDialog = OkCancelDialogFragment.newInstance(
                getResources().getString(R.string.analytics_existing_rule_error),
                                                    OkCancelDialogFragment.OkCancelDialogType.EXISTING_RULE_DIALOG);
        existingRuleNames = intent.getStringArrayListExtra("existing_rule_names");
    }

    /**
     * Compares the trimmed field text with the raw extra, so extra spaces in the extra make the
     * names differ.
     */
    private static boolean isSameRuleName(final EditText nameField, final Intent intent) {
        return nameField.getText().toString().trim().equals(intent.getStringExtra("ruleName"));
    }

    /**
     * Create mode builds a fresh rule on every attempt. Edit mode fills the loaded or restored
     * rule. If that rule is null, filling is skipped, and UpdateRuleTask then returns null.
     */
    private void validateAndSave() {

        String name = nameField.getText().toString().trim();
        // No name entered: prompt the user. Discard finishes without saving.
        if (name.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.analytics_msg_name_required)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nameField.setFocusableInTouchMode(true);
                            nameField.requestFocus();
                        }
                    })
                    .setNegativeButton(R.string.analytics_button_discard,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog,
                                                               int which) {
                                               // Discard leaves without saving. finishWithResult
                                               // does not call setResult for RESULT_OK.
                                               finishWithResult(Activity.RESULT_OK);
                                           }
                                       });
            builder.create().show();
        } else {
            if (mode == MODE_CREATE) {
                rule = new UserCreatedRuleValue();
            }
            if (rule != null) {
                populateRuleFromViews();
            }
            saveRule();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Results that arrive before the account load finishes are buffered and replayed by
     * LoadAccountsTask. A second early result replaces the first.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        synchronized(resultLock) {
            if (resultsReady) {
                pendingRequestCode = -1;
                pendingResultCode = -1;
                pendingResultData = null;
                handleActivityResult(requestCode, resultCode, data);
            } else {
                pendingRequestCode = requestCode;
                pendingResultCode = resultCode;
                pendingResultData = data;
            }
        }
    }

    /**
     * Every tag change in the sender or recipient field refreshes the save menu, the same as the
     * two callbacks below.
     */
    @Override
    public void onTagSelected(EmailContact contact) {
        updateSaveMenu();
    }

    @Override
    public void onTagRemoved(EmailContact contact) {
        updateSaveMenu();
    }

    @Override
    public void onTagUpdated(EmailContact contact) {
        updateSaveMenu();
    }

    /**
     * The dialog type is read from the fragment's arguments. Cancelling the existing-rule dialog
     * focuses the name field so the user can rename the rule.
     */
    @Override
    public void onNegativeClick(DialogFragment dialog) {
        OkCancelDialogFragment.OkCancelDialogType type =
                (OkCancelDialogFragment.OkCancelDialogType)
                        dialog.getArguments().getSerializable("type");
        if (type != null) {
            switch (type) {
                case EXISTING_RULE_DIALOG:
                    nameField.setFocusableInTouchMode(true);
                    nameField.requestFocus();
                    break;
            }
        }
    }

    /**
     * Confirming the existing-rule dialog finishes without saving and returns the typed name and
     * the profile serial with RESULT_FIRST_USER + 1.
     */
    @Override
    public void onPositiveClick(DialogFragment dialog) {
        OkCancelDialogFragment.OkCancelDialogType type =
                (OkCancelDialogFragment.OkCancelDialogType)
                        dialog.getArguments().getSerializable("type");
        if (type != null) {
            switch (type) {
                case EXISTING_RULE_DIALOG:
                    finishWithResult(Activity.RESULT_FIRST_USER + 1);
                    break;
            }
        }
    }

    /**
     * The Up button also ends here, through onOptionsItemSelected. A dirty form goes through
     * saving, which may instead show the name or duplicate prompt.
     */
    @Override
    public void onBackPressed() {
        if (dirty) {
            validateAndSave();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateSaveMenu();
    }

    public void onClick(View v) {
        int id = v.getId();

        // The folder button and the folder label both open the picker with request code 0. If no
        // picker activity exists, the exception is only logged.
        if (id == R.id.in_folder_button || id == R.id.in_folder) {
            try {
                startActivityForResult(createFolderPickerIntent(), 0);
            } catch (ActivityNotFoundException ex) {
                Logger.warn(LogConfig.logTag, ex.toString());
            }
        } else if (id == R.id.in_folder_delete_button) {
            clearFolder();
        } else if (id == R.id.rule_advanced) {
            advancedContainer.setVisibility(
                    advancedContainer.getVisibility() == View.VISIBLE ?
                            View.GONE : View.VISIBLE);
            // The scroll is posted so it runs after the layout has applied the new visibility of
            // the advanced section.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the required permissions the activity finishes before any view or state is set
        // up.
        if (!PermissionUtils.ensurePermissions(this)) {
            finish();
            return;
        }

        intent = getIntent();

        Logger.debug(LogConfig.logTag, RuleActivity.class.getName() + ".onCreateView()");
        setContentView(R.layout.custom_rule_create_edit_activity);

        bindViews();
        setupToolbar();

        // An empty bundle is treated as having no saved state.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            restoreState(savedInstanceState);
        }

        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // The flag is reset and the load started under the lock, so onActivityResult buffers until
        // LoadAccountsTask marks results ready.
        synchronized(resultLock) {
            resultsReady = false;
            loadAccounts();
        }
    }

    /**
     * The next item is always enabled in edit mode. In create mode it is enabled only after a
     * restore of a dirty form, and later calls to updateSaveMenu take over. The delete item is
     * visible only in edit mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.analytics_menu_priortization_rule, menu);
        if (menu != null) {
            nextMenuItem = menu.findItem(R.id.menu_next);
            nextMenuItem.setEnabled(mode == MODE_EDIT || (loaded && dirty));
            MenuItem deleteItem = menu.findItem(R.id.menu_delete);
            if (deleteItem != null) {
                deleteItem.setVisible(mode == MODE_EDIT);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In create mode, and in edit mode after a restore, the first callback only sets spinnerReady
     * because it comes from the initial selection. Later selections clear the folder when it
     * belongs to another account or when all-accounts is chosen, then refresh the save menu.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if ((mode != MODE_CREATE && !loaded) || spinnerReady) {
            if (folderSelection != null) {
                final HashMap<String, Object> item = ((AccountItem) accountSpinner.getItemAtPosition(position)).data;
                if (item != null) {
                    long itemId = (Long) item.get("_id");
                    if (folderSelection.accountId != itemId) {
                        clearFolder();
                    }
                } else {
                    clearFolder();
                }
            }
            if (position >= 0) {
                updateSaveMenu();
            }
            return;
        }
        spinnerReady = true;
    }

    /**
     * Next opens alert settings with request code 1, passing the trimmed name and the profile
     * serial, plus the row id when editing a stored rule with rowId above 0.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.menu_next) {
            Intent intent = new Intent(this, AlertSettings.class);
            intent.putExtra("ruleName", nameField.getText().toString().trim());
            intent.putExtra("ruleProfile", ProfileManager.getCurrentProfile(getApplicationContext()).serialNumber);
            if ((mode == MODE_EDIT) && (rule != null) && (rule.rowId > 0)) {
                intent.putExtra("ruleId", rule.rowId);
            }
            startActivityForResult(intent, 1);
            return true;
        } else if (id == R.id.menu_delete) {
            new DeleteRuleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses dialogs left over from before the pause, except when skipDialogDismiss protects
     * one that was just shown. The flag is reset on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (existingRuleDialog != null && existingRuleDialog.isAdded() && !skipDialogDismiss) {
            existingRuleDialog.dismiss();
        }

        if (secondDialog != null && secondDialog.isAdded()) {
            secondDialog.dismiss();
        }
        skipDialogDismiss = false;
    }

    /**
     * The account is saved only for a real account, with an id above 0 and a name. With
     * all-accounts selected it is not saved, so after a restore accountId stays -1.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("saveStateSubject", subjectField.getText().toString());
        outState.putString("saveStateName", nameField.getText().toString());
        outState.putBoolean("saveStateTreatPriority", treatAsPriorityCheck.isChecked());
        outState.putBoolean("saveStateOnlyMe", onlyToMeCheck.isChecked());
        outState.putBoolean("saveStateToMe", sentToMeCheck.isChecked());
        outState.putBoolean("saveStateCcTo", ccToMeCheck.isChecked());
        outState.putBoolean("saveStateImportanceHigh", importanceHighCheck.isChecked());
        outState.putBoolean("saveStateImportanceLow", importanceLowCheck.isChecked());
        outState.putBoolean("saveStateHasAttachment", hasAttachmentCheck.isChecked());
        outState.putInt("saveStateAdvVisible", advancedContainer.getVisibility());
        final Object selected = accountSpinner.getSelectedItem();
        final HashMap<String, Object> item = selected != null ? ((AccountItem) selected).data : null;
        if (item != null) {
            final long accountId = (Long) item.get("_id");
            final String accountName = (String) item.get("name");
            if (accountId > 0 && accountName != null) {
                outState.putLong("saveStateAccount", accountId);
                outState.putString("saveStateAccountName", accountName);
            }
        }
        if (inFolderButton.getTag() != null) {
            outState.putLong("saveStateKeyFolder", (Long) inFolderButton.getTag());
        }
        if (folderSelection != null) {
            outState.putLong("saveStateFolderId", folderSelection.folderId);
            outState.putString("saveStateFolderName", folderSelection.folderName);
        }
        if (notificationValue != null) {
            outState.putParcelable("saveNotificationValue", notificationValue);
        }
        outState.putBoolean("saveStateDirty", dirty);
        if (rule != null) {
            outState.putParcelable("saveStateRule", rule);
        }
    }

    /**
     * One watcher serves the subject, the folder label and, in edit mode, the name. A programmatic
     * change to the folder label also refreshes the menu.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateSaveMenu();
    }

    /**
     * Completes the spinner touch handling: the keyboard hidden on ACTION_DOWN is requested again
     * once, when the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && hidingSoftInput) {
            hidingSoftInput = false;

            // Show the soft keyboard again.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Required by TextWatcher. Only onTextChanged does any work.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
