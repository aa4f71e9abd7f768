/*
 * Runs the screen for creating or editing one user prioritization rule, whose fields are a name,
 * an account, sender and recipient addresses, a subject, several check boxes and an optional
 * folder. onCreate finds the views, restores any saved form state and starts AccountLoader; when
 * the accounts have loaded, onAccountsLoaded fills the account spinner, calls init (which loads
 * the rule in edit mode or attaches the change listeners) and then replays any activity result
 * that arrived early. Changes mark the form dirty, which enables the Next item that opens the
 * notification settings screen. When that screen returns OK, saveRule copies the views into
 * `rule`, checks for a duplicate name and starts the insert or update task, and that task finishes
 * the activity. The `rule`, `notification`, `selectedFolder` and `dirty` fields are shared across
 * these steps, and `ready` together with the pending result fields is guarded by `lock`.
 */
package com.garrobex.hub.ui.rules;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.analytics.provider.NotificationValue;
import com.garrobex.analytics.provider.UserCreatedRuleValue;
import app.device.LogConfig;
import app.provider.CustomNotificationContract;
import app.provider.UserRuleContract;
import app.log.Logger;
import provider.AccountContract;
import provider.FolderContract;
import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.tags.TagListener;
import com.garrobex.widget.tags.contact.email.EmailContact;
import com.garrobex.widget.tags.contact.email.EmailTags;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The activity is the listener for the check boxes, spinner, text fields, tag views and OK/Cancel
 * dialogs. The view listeners are registered only in attachListeners, so values that are set while
 * restoring or loading do not mark the form dirty.
 */
public class PrioritizationRuleActivity extends AppCompatActivity
        implements TextWatcher, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        OkCancelDialogFragment.OkCancelDialogListener, TagListener<EmailContact> {
    /**
     * These values are used both as the mode read from MODE_EXTRA and as result codes for
     * finishWithResult. Only ACTION_EDIT makes finishWithResult set a result; the other codes
     * simply finish.
     */
    public static final int ACTION_CREATE = 0;
    public static final int ACTION_CREATED = 1;
    public static final int ACTION_EDIT = 3;
    public static final int ACTION_UPDATED = 4;
    public static final int ACTION_SAVED = 5;
    public static final int ACTION_DELETED = 6;
    /**
     * Sentinel for an unset id, for the "all accounts" choice (account id -1), and for cleared
     * request and result codes.
     */
    public static final int NO_VALUE = -1;
    public static final String MODE_EXTRA = "mode";
    public static final String EXISTING_RULE_NAMES_EXTRA = "existing_rule_names";
    public static final String RULE_PROFILE_EXTRA = "ruleProfile";
    /**
     * These are really the numbers 0 and 1. They serve as the folder picker (0) and notification
     * settings (1) request codes, as spinner slot indexes and as numeric bounds. MODE_NEW equals
     * ACTION_CREATE, so `mode == MODE_NEW` tests for create mode.
     */
    private static final int MODE_NEW = 0;
    private static final int MODE_ONE = 1;
    /**
     * Bundle keys written by onSaveInstanceState; onCreate reads each key back only if it is
     * present.
     */
    private static final String SAVE_STATE_ID = "saveStateId";
    private static final String SAVE_STATE_SUBJECT = "saveStateSubject";
    private static final String SAVE_STATE_NAME = "saveStateName";
    private static final String SAVE_STATE_ACCOUNT = "saveStateAccount";
    private static final String KEY_ACCOUNT_NAME = "saveStateAccountName";
    private static final String SAVE_STATE_ONLY_ME = "saveStateOnlyMe";
    private static final String SAVE_STATE_TO_ME = "saveStateToMe";
    private static final String SAVE_STATE_CC_TO = "saveStateCcTo";
    private static final String SAVE_STATE_IMPORTANCE_HIGH = "saveStateImportanceHigh";
    private static final String SAVE_STATE_IMPORTANCE_LOW = "saveStateImportanceLow";
    private static final String SAVE_STATE_HAS_ATTACHMENT = "saveStateHasAttachment";
    private static final String SAVE_STATE_ADV_VISIBLE = "saveStateAdvVisible";
    private static final String SAVE_STATE_FOLDER_ID = "saveStateFolderId";
    private static final String SAVE_STATE_KEY_FOLDER = "saveStateKeyFolder";
    private static final String SAVE_STATE_FOLDER_NAME = "saveStateFolderName";
    private static final String SAVE_NOTIFICATION_VALUE = "saveNotificationValue";
    private static final String SAVE_STATE_DIRTY = "saveStateDirty";

    /**
     * The launching intent carries the rule name under NAME. In edit mode it is the lookup key for
     * RuleLoader and the baseline for rename detection, and the same key returns the current name
     * in finishWithResult.
     */
    public static final String NAME = "ruleName";
    public static final String RULE_ID_EXTRA = "ruleId";
    private Intent mIntent;
    private EditText subjectEdit;
    private TextView folderText;
    private View advancedContainer;
    private CompoundButton importanceHighCheck;
    private CompoundButton importanceLowCheck;
    private CompoundButton hasAttachmentCheck;
    private ImageButton folderButton;
    private CompoundButton onlyToMeCheck;
    private CompoundButton sentToMeCheck;
    private CompoundButton ccToMeCheck;
    private ImageButton folderDeleteButton;
    /**
     * The chosen folder restriction. A null value means no folder, which saveRule stores as
     * folderId NO_VALUE.
     */
    private RuleFolder selectedFolder;
    /**
     * In edit mode this is filled by RuleLoader, or rebuilt from the saved id after a restore; in
     * create mode saveRule builds a new one. The background tasks read it off the main thread.
     */
    private UserCreatedRuleValue rule;
    /**
     * Each map has the keys _id, name, display_name and type. Because it is a hash set, the
     * spinner shows the accounts in set iteration order rather than in query order.
     */
    private Set<HashMap<String, Object>> accounts;
    private ArrayList<String> existingRuleNames;
    /**
     * Each task instance is created once in onCreate, and an AsyncTask can execute only once, so
     * every one of them can run at most once per activity instance.
     */
    private AsyncTask<Void, Void, Void> accountLoader;
    private AsyncTask<Void, Void, String> ruleInserter;
    private AsyncTask<Void, Void, String> ruleUpdater;
    private AsyncTask<Void, Void, String> ruleDeleter;
    private RuleLoader ruleLoader;
    private OkCancelDialogFragment existingRuleDialog;
    private OkCancelDialogFragment discardDialog;
    private MenuItem nextMenuItem;
    private ScrollView mScrollView;
    /**
     * Notification settings returned by the NotificationSettings screen. They survive a restore as
     * a Parcelable, and RuleInserter creates a default value when this is null.
     */
    private NotificationValue notification;
    private EditText nameEdit;
    private Spinner accountSpinner;
    private EmailTags senderTags;
    private EmailTags recipientTags;
    private com.garrobex.widget.tags.CoupledTags tagsHelper;
    /**
     * Guards `ready` and the pending result fields, which are shared by onActivityResult and
     * onAccountsLoaded.
     */
    private Object lock;
    /**
     * Records the request code supplied to onActivityResult when we're not ready. Reset to -1 once
     * the result has been handled.
     */
    private int pendingRequestCode;
    /**
     * Records the result code supplied to onActivityResult when we're not ready. Reset to -1 once
     * the result has been handled.
     */
    private int pendingResultCode;
    /**
     * Records the data supplied to onActivityResult when we're not ready. Will be null if
     * the activity is ready.
     */
    private Intent pendingData;
    /**
     * Read from MODE_EXTRA. With the NO_VALUE default, neither init nor the save dispatch runs a
     * branch.
     */
    private int mode = NO_VALUE;
    /**
     * Set to true when onCreate receives a non-empty bundle. It suppresses reloading the rule,
     * skips loadRuleIntoViews, changes how the first spinner selection is treated, and enables
     * Next when combined with dirty.
     */
    private boolean restored = false;
    /**
     * Holds the account id from the bundle, or from a folder pick made before the spinner had
     * items. onAccountsLoaded selects it only when it is greater than 0.
     */
    private long savedAccountId = NO_VALUE;
    private String savedAccountName = null;
    private long savedRuleId = NO_VALUE;
    private boolean dirty = false;
    /**
     * Computed by saveRule. It is true for a new rule, or when the trimmed name differs from the
     * NAME extra, and it gates both the duplicate-name check and the renaming of the notification
     * row in RuleSaver.
     */
    private boolean nameChanged = false;
    /**
     * The spinner reports a selection once after its adapter is set. In create mode, and after a
     * restore, that first callback only sets this flag.
     */
    private boolean firstSelectionIgnored = false;
    /**
     * Stays false until the accounts have loaded and init has run; activity results that arrive
     * before that are queued.
     */
    private boolean ready = false;

    /**
     * Each of the three tag callbacks forwards to a handler that only calls markDirty, so adding,
     * updating or removing any sender or recipient tag marks the form dirty whichever handler it
     * reaches.
     */
    @Override
    public void onTagSelected(EmailContact o) {
        onTagChangedContact((EmailContact) o);
    }

    @Override
    public void onTagUpdated(EmailContact o) {
        onTagRemovedContact((EmailContact) o);
    }

    @Override
    public void onTagRemoved(EmailContact o) {
        onTagAddedContact((EmailContact) o);
    }

    /**
     * The order matters here. The views and tasks must exist before the restore block writes into
     * them, and the account load starts last because its completion handler calls init and uses
     * the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIntent = getIntent();
        Logger.info(LogConfig.logTag, PrioritizationRuleActivity.class.getName() + ".onCreateView()");
        this.setContentView(R.layout.analytics_prioritization_rule_activity);

        nameEdit = (EditText) findViewById(R.id.rule_name);
        accountSpinner = (Spinner) findViewById(R.id.rule_email_accounts);
        folderText = (TextView) findViewById(R.id.in_folder);
        senderTags = (EmailTags) findViewById(R.id.rule_sender);
        recipientTags = (EmailTags) findViewById(R.id.rule_recipient);
        tagsHelper = new com.garrobex.widget.tags.CoupledTags(senderTags, recipientTags);
        subjectEdit = (EditText) findViewById(R.id.rule_subject);
        advancedContainer = findViewById(R.id.rule_advanced_container);

        onlyToMeCheck = (CompoundButton) findViewById(R.id.only_to_me);
        sentToMeCheck = (CompoundButton) findViewById(R.id.sent_to_me);
        ccToMeCheck = (CompoundButton) findViewById(R.id.cc_to_me);
        importanceHighCheck = (CompoundButton) findViewById(R.id.importance_high);
        importanceLowCheck = (CompoundButton) findViewById(R.id.importance_low);
        hasAttachmentCheck = (CompoundButton) findViewById(R.id.has_attachment);
        folderButton = (ImageButton) findViewById(R.id.in_folder_button);
        folderDeleteButton = (ImageButton) findViewById(R.id.in_folder_delete_button);
        mScrollView = (ScrollView) findViewById(R.id.rule_scroll);

        // Each task is created once here, so its single allowed execution belongs to this activity
        // instance.
        accountLoader = new AccountLoader();
        ruleInserter = new RuleInserter();
        ruleLoader = new RuleLoader();
        ruleUpdater = new RuleSaver();
        ruleDeleter = new RuleDeleter();

        mode = mIntent.getIntExtra(MODE_EXTRA, NO_VALUE);
        // The duplicate-name dialog is prepared up front because saveRule and checkNameUnique can
        // show it at any time.
        existingRuleDialog = OkCancelDialogFragment.newInstance(getResources().getString(R.string.analytics_existing_rule_error),
                OkCancelDialogFragment.OkCancelDialogType.EXISTING_RULE_DIALOG);

        String titleText;

        // MODE_NEW equals ACTION_CREATE. Every other mode, including NO_VALUE, gets the edit
        // title.
        if (mode == MODE_NEW) {
            titleText = getResources().getString(R.string.analytics_create_rule_title);
        } else {
            titleText = getResources().getString(R.string.analytics_edit_rule_title);
        }

        setSupportActionBar((Toolbar) this.findViewById(R.id.edit_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            if (titleText != null) {
                actionBar.setTitle(titleText);
            }
        }

        // The values are pushed into the views before attachListeners runs, so restoring them does
        // not call markDirty itself; the dirty flag comes back separately from SAVE_STATE_DIRTY.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            restored = true;
            if (savedInstanceState.containsKey(SAVE_STATE_ID)) {
                // containsKey has already been checked, so the MODE_ONE default is never the value
                // used here.
                savedRuleId = savedInstanceState.getLong(SAVE_STATE_ID, MODE_ONE);
            }
            if (savedInstanceState.containsKey(SAVE_STATE_SUBJECT)) {
                subjectEdit.setText(savedInstanceState.getString(SAVE_STATE_SUBJECT));
            }
            if (savedInstanceState.containsKey(SAVE_STATE_NAME)) {
                nameEdit.setText(savedInstanceState.getString(SAVE_STATE_NAME));
            }

            if (savedInstanceState.containsKey(SAVE_STATE_ONLY_ME)) {
                onlyToMeCheck.setChecked(savedInstanceState.getBoolean(SAVE_STATE_ONLY_ME));
            }
            if (savedInstanceState.containsKey(SAVE_STATE_TO_ME)) {
                sentToMeCheck.setChecked(savedInstanceState.getBoolean(SAVE_STATE_TO_ME));
            }
            if (savedInstanceState.containsKey(SAVE_STATE_CC_TO)) {
                ccToMeCheck.setChecked(savedInstanceState.getBoolean(SAVE_STATE_CC_TO));
            }
            if (savedInstanceState.containsKey(SAVE_STATE_IMPORTANCE_HIGH)) {
                importanceHighCheck.setChecked(savedInstanceState.getBoolean(SAVE_STATE_IMPORTANCE_HIGH));
            }
            if (savedInstanceState.containsKey(SAVE_STATE_IMPORTANCE_LOW)) {
                importanceLowCheck.setChecked(savedInstanceState.getBoolean(SAVE_STATE_IMPORTANCE_LOW));
            }
            if (savedInstanceState.containsKey(SAVE_STATE_ADV_VISIBLE)) {
                int advVisibility = savedInstanceState.getInt(SAVE_STATE_ADV_VISIBLE);
                // Any stored value other than GONE, INVISIBLE included, shows the advanced
                // section.
                advancedContainer.setVisibility(advVisibility == View.GONE ? View.GONE : View.VISIBLE);
            }
            if (savedInstanceState.containsKey(SAVE_STATE_KEY_FOLDER)) {
                // The folder button's tag holds a long, and onSaveInstanceState casts it back to
                // long.
                folderButton.setTag(savedInstanceState.getLong(SAVE_STATE_KEY_FOLDER));
            }
            if (savedInstanceState.containsKey(SAVE_STATE_ACCOUNT)) {
                savedAccountId = savedInstanceState.getLong(SAVE_STATE_ACCOUNT);
            }
            if (savedInstanceState.containsKey(KEY_ACCOUNT_NAME)) {
                savedAccountName = savedInstanceState.getString(KEY_ACCOUNT_NAME);
            }
            // The folder is restored only when both its id and its name were saved. It takes
            // savedAccountId, which stays NO_VALUE if no real account was saved, and because
            // selectedFolder is still null, setSelectedFolder does not mark the form dirty.
            if (savedInstanceState.containsKey(SAVE_STATE_FOLDER_ID) && savedInstanceState.containsKey(SAVE_STATE_FOLDER_NAME)) {
                Long savedFolderId = savedInstanceState.getLong(SAVE_STATE_FOLDER_ID);
                String savedFolderName = savedInstanceState.getString(SAVE_STATE_FOLDER_NAME);
                setSelectedFolder(new RuleFolder(savedAccountId, savedFolderId, savedFolderName));
            }
            if (savedInstanceState.containsKey(SAVE_NOTIFICATION_VALUE)) {
                notification = savedInstanceState.getParcelable(SAVE_NOTIFICATION_VALUE);
            }
            if (savedInstanceState.containsKey(SAVE_STATE_DIRTY) && savedInstanceState.getBoolean(SAVE_STATE_DIRTY)) {
                // The menu does not exist yet, so only the flag is set here; onCreateOptionsMenu
                // later enables Next from restored && dirty.
                markDirty();
            }
            // After a restore only the rule id, and the stored name the rule was opened with, are
            // carried over. The other fields are taken from the views when saving, and init does
            // not reload the rule.
            if (mode == ACTION_EDIT) {
                // The rule is rebuilt so that RuleSaver can update by _id. If no id was saved,
                // rowId stays -1, RuleSaver's rowId >= 0 check fails, nothing is written and no
                // toast appears.
                rule = new UserCreatedRuleValue();
                rule.rowId = savedRuleId;
                rule.name = mIntent.getStringExtra(NAME);
            }
        }
        // The lock is created before any activity result can be delivered, and the platform
        // delivers those only after onCreate.
        lock = new Object();
        synchronized (lock) {
            ready = false;
            accountLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Saves the form. The rule id is saved only when a rule object exists, so a new rule that has
     * never been saved stores no id.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SAVE_STATE_SUBJECT, subjectEdit.getText().toString());
        outState.putString(SAVE_STATE_NAME, nameEdit.getText().toString());
        outState.putBoolean(SAVE_STATE_ONLY_ME, onlyToMeCheck.isChecked());
        outState.putBoolean(SAVE_STATE_TO_ME, sentToMeCheck.isChecked());
        outState.putBoolean(SAVE_STATE_CC_TO, ccToMeCheck.isChecked());
        outState.putBoolean(SAVE_STATE_IMPORTANCE_HIGH, importanceHighCheck.isChecked());
        outState.putBoolean(SAVE_STATE_IMPORTANCE_LOW, importanceLowCheck.isChecked());
        outState.putBoolean(SAVE_STATE_HAS_ATTACHMENT, hasAttachmentCheck.isChecked());
        outState.putInt(SAVE_STATE_ADV_VISIBLE, advancedContainer.getVisibility());

        // The spinner has no items until the accounts have been loaded
        Object selectedItem = accountSpinner.getSelectedItem();
        // Spinner items are always AccountSpinnerItem values built in onAccountsLoaded; the "all
        // accounts" item has a null map and saves no account.
        HashMap<String, Object> itemHashMap = selectedItem != null ? ((AccountSpinnerItem) selectedItem).accountMap : null;
        if (itemHashMap != null) {
            long accountId = (long) itemHashMap.get("_id");
            String accountName = (String) itemHashMap.get("name");
            // Only a real account with an id greater than 0 and a name is saved. If "all accounts"
            // is chosen, nothing is saved and the spinner comes back at its first item.
            if (accountId > MODE_NEW && accountName != null) {
                outState.putLong(SAVE_STATE_ACCOUNT, accountId);
                outState.putString(KEY_ACCOUNT_NAME, accountName);
            }
        }

        if (folderButton.getTag() != null) {
            outState.putLong(SAVE_STATE_KEY_FOLDER, (long) folderButton.getTag());
        }

        if (selectedFolder != null) {
            outState.putLong(SAVE_STATE_FOLDER_ID, selectedFolder.folderId);
            outState.putString(SAVE_STATE_FOLDER_NAME, selectedFolder.folderName);
        }

        if (notification != null) {
            outState.putParcelable(SAVE_NOTIFICATION_VALUE, notification);
        }

        outState.putBoolean(SAVE_STATE_DIRTY, dirty);

        if (rule != null) {
            outState.putLong(SAVE_STATE_ID, rule.rowId);
        }
    }

    /**
     * Applies the same toolbar setup that onCreate performs inline: it sets the action bar,
     * enables up navigation and sets the title when one is given.
     */
    private void setupToolbar(String title) {
        setSupportActionBar((Toolbar) this.findViewById(R.id.edit_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            if (title != null) {
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.analytics_menu_priortization_rule, menu);
        if (menu != null) {
            nextMenuItem = menu.findItem(R.id.menu_next);
            // Next is always enabled when editing. In create mode it starts enabled only after a
            // restore with unsaved changes, and otherwise it waits for markDirty, which uses the
            // nextMenuItem reference kept here.
            nextMenuItem.setEnabled(mode == ACTION_EDIT || restored && dirty);

            MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete);
            if (deleteMenuItem != null) {
                // Deletion is offered only in edit mode, because RuleDeleter deletes by the loaded
                // rule's name.
                deleteMenuItem.setVisible(mode == ACTION_EDIT);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called from onAccountsLoaded, so the spinner already has its items when the rule is applied
     * and selectAccount can find the rule's account.
     */
    private void init() {
        existingRuleNames = mIntent.getStringArrayListExtra(EXISTING_RULE_NAMES_EXTRA);

        switch (mode) {
            case ACTION_EDIT:
                if (!restored) {
                    // The listeners are attached once the rule has been loaded
                    ruleLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mIntent.getStringExtra(NAME));
                    // Without a restore, edit mode loads the rule, and RuleLoader attaches the
                    // listeners afterwards. After a restore, the case falls through to
                    // ACTION_CREATE and the listeners are attached at once. Any other mode
                    // attaches none.
                    break;
                }
            case ACTION_CREATE:
                attachListeners();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismisses either dialog if it is currently added to the activity.
        if (existingRuleDialog != null && existingRuleDialog.isAdded())
            existingRuleDialog.dismiss();
        if (discardDialog != null && discardDialog.isAdded())
            discardDialog.dismiss();
    }

    /**
     * Request code 0 is the folder picker launched from onClick, and request code 1 is the
     * NotificationSettings screen launched from the Next item.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MODE_NEW) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK reply to request 0 is expected to carry data, because it is read
                // without a null check.
                long dstAccountId = data.getLongExtra("account_id", NO_VALUE);
                if (dstAccountId != NO_VALUE) {
                    // With no spinner selection yet (the accounts are not loaded, or none were
                    // found), the id is stored in savedAccountId so that onAccountsLoaded can
                    // select it later.
                    if (accountSpinner != null && accountSpinner.getSelectedItem() != null) {
                        // Check whether the account has changed
                        HashMap<String, Object> accountItemMap = ((AccountSpinnerItem)accountSpinner.getSelectedItem()).accountMap;
                        // A null map means "all accounts", which also counts as a change of
                        // account and drops the folder.
                        if (accountItemMap == null || ((Long) accountItemMap.get("_id")).longValue() != dstAccountId) {
                            // If so, clear any folder data, it will be invalid for the new account
                            clearFolder();
                        }
                        // Select the account
                        if (selectAccount(dstAccountId, false)) {
                            // The form is marked dirty only if the account is found among spinner
                            // slots 1 and up; otherwise the selection and the dirty flag are left
                            // unchanged.
                            markDirty();
                        }
                    } else {
                        savedAccountId = dstAccountId;
                        markDirty();
                    }
                }

                // The folder is applied even when no account id came back. In that case RuleFolder
                // records account -1, and onItemSelected later compares that value with the
                // spinner's account.
                long dstFolderId = data.getLongExtra("dst_folder_id", NO_VALUE);
                if (dstFolderId != NO_VALUE) {
                    String dstFolderName = data.getStringExtra("folder_name");
                    // setSelectedFolder marks the form dirty only when it replaces a different
                    // folder, so a first pick into an empty slot leaves the dirty flag as it was.
                    setSelectedFolder(new RuleFolder(dstAccountId, dstFolderId, dstFolderName));
                }
            }
        } else if (requestCode == MODE_ONE) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("notificationBundle")) {
                    // The returned settings replace any earlier value, and the savers write them
                    // next to the rule.
                    notification = data.getParcelableExtra("notificationBundle");
                }
                // Save the rule once the notification settings have been chosen
                if (mode == ACTION_EDIT || dirty) {
                    // Edit mode always saves. Create mode saves only if something was changed,
                    // which in practice is already required to enable Next.
                    saveRule();
                }
            }

        }
    }

    /**
     * Only one result can be queued, so a second early result overwrites the first.
     * onAccountsLoaded replays the queued result only when pendingData is non-null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (lock) {
            if (ready) {
                // Clear any pending values in case this hasn't happened before
                pendingRequestCode = NO_VALUE;
                pendingResultCode = NO_VALUE;
                pendingData = null;
                // Do the work
                handleActivityResult(requestCode, resultCode, data);
            } else {
                // Record the input so that it can be acted on once the activity is ready
                pendingRequestCode = requestCode;
                // The input is kept until onAccountsLoaded sets ready and hands it to
                // handleActivityResult.
                pendingResultCode = resultCode;
                pendingData = data;
            }
        }
    }

    /**
     * Dispatches on view id for the folder delete button, the advanced toggle, and the folder
     * label and button.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.in_folder_delete_button:
                clearFolder();
                break;
            case R.id.rule_advanced:
                // Toggles the advanced section. The scroll is posted so that it runs after the
                // layout has taken in the new height, which brings the section into view.
                int visibility = advancedContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                advancedContainer.setVisibility(visibility);
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
                break;
            case R.id.in_folder_button:
            case R.id.in_folder:
                try {
                    // Opens the folder picker with request code 0. The intent is the same one that
                    // createFolderPickerIntent builds, and the account id is omitted for "all
                    // accounts".
                    Intent intent = new Intent("com.garrobex.intent.action.SELECT_FOLDER");
                    long accountId = NO_VALUE;
                    if (accountSpinner != null && accountSpinner.getSelectedItem() != null) {
                        HashMap<String, Object> accountItemMap = ((AccountSpinnerItem)accountSpinner.getSelectedItem()).accountMap;
                        if (accountItemMap != null) {
                            accountId = (long) accountItemMap.get("_id");
                        }
                    }
                    intent.putExtra("use_current_profile", true);
                    if (accountId != NO_VALUE) {
                        intent.putExtra("account_id", accountId);
                    }
                    startActivityForResult(intent, 0);

                } catch (ActivityNotFoundException e) {
                    // If no activity handles the action, the click is logged and nothing else
                    // happens.
                    Logger.warn(LogConfig.logTag, e.toString());
                }
                break;
        }
    }

    /**
     * Any registered check box change marks the form dirty, whether it was checked or unchecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        markDirty();
    }

    /**
     * Before the menu exists, only the flag is set; onCreateOptionsMenu then decides whether Next
     * starts enabled.
     */
    private void markDirty() {
        if (nextMenuItem != null)
            nextMenuItem.setEnabled(true);
        dirty = true;
    }

    /**
     * Requires a non-blank name, copies the views into `rule`, rejects a changed name that already
     * exists, and starts the update or insert task, which finishes the activity once it completes.
     */
    private void saveRule() {
        // uniqueName holds true when the trimmed name is blank; for example, "   " trims to "" and
        // opens the name-required dialog.
        boolean uniqueName = nameEdit.getText().toString().trim().isEmpty();

        // OK returns focus to the name field. Discard calls finishWithResult(NO_VALUE), which
        // finishes without setting a result.
        if (uniqueName) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PrioritizationRuleActivity.this);
            builder.setMessage(R.string.analytics_msg_name_required)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    nameEdit.setFocusableInTouchMode(true);
                    nameEdit.requestFocus();
                }
            })
            .setNegativeButton(R.string.analytics_button_discard, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(NO_VALUE);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            // In create mode every save builds a new rule object. In edit mode the loaded or
            // rebuilt rule is reused, so its rowId and any fields not shown on the form are kept.
            if (mode == MODE_NEW)
                rule = new UserCreatedRuleValue();

            // In edit mode `rule` can be null when RuleLoader found no row. The copy is then
            // skipped and nameChanged keeps its previous value.
            if (rule != null) {
                if (mode == ACTION_EDIT && mIntent.hasExtra(NAME)) {
                    // A rename is detected against the NAME extra: for example, editing "Boss" to
                    // " Boss " trims back to "Boss", so nameChanged is false.
                    nameChanged = nameEdit == null || !nameEdit.getText().toString().trim().equals(mIntent.getStringExtra(NAME));
                } else {
                    nameChanged = true;
                }

                if (nameEdit != null) {
                    rule.name = nameEdit.getText().toString().trim();
                }

                // The account comes from the spinner: a null map means "all accounts" with id -1
                // and the localized label. With no selection after a restore, the saved id and
                // name are used; otherwise the rule's existing account is left as it was.
                if (accountSpinner != null && accountSpinner.getSelectedItem() != null) {
                    HashMap<String, Object> accountItemMap = ((AccountSpinnerItem) accountSpinner.getSelectedItem()).accountMap;
                    if (accountItemMap != null) {
                        rule.accountId = (long) accountItemMap.get("_id");
                        rule.accountName = (String) accountItemMap.get("name");
                    } else {
                        rule.accountId = NO_VALUE;
                        rule.accountName = getString(R.string.analytics_rule_all_accounts_label);
                    }
                } else if (restored) {
                    rule.accountId = savedAccountId;
                    rule.accountName = savedAccountName;
                }

                // Senders and recipients are stored as plain address arrays. An empty tag list
                // gives an empty array, not null.
                rule.senders = extractAddresses(senderTags.getTags(1));
                rule.recipients = extractAddresses(recipientTags.getTags(1));
                rule.subject = subjectEdit.getText().toString().trim();

                rule.sentOnlyToMe = onlyToMeCheck.isChecked();
                rule.sentDirectlyToMe = sentToMeCheck.isChecked();
                rule.ccToMe = ccToMeCheck.isChecked();

                rule.hasAttachment = hasAttachmentCheck.isChecked();

                // The importance is a bit set that is changed one bit at a time. For example,
                // 0x000 with high checked and low unchecked becomes 0x800; unchecking high later
                // clears only 0x800, and any other bits are kept.
                if (importanceHighCheck.isChecked()) rule.importance |= 0x800L;
                else rule.importance &= ~0x800L;

                if (importanceLowCheck.isChecked()) rule.importance |= 0x400L;
                else rule.importance &= ~0x400L;

                // With no folder chosen, the rule stores NO_VALUE.
                if (selectedFolder != null)
                    rule.folderId = selectedFolder.folderId;
                else
                    rule.folderId = NO_VALUE;
            }

            boolean performAction = true;
            // The duplicate check runs only for a changed, non-empty name and a non-null list from
            // the intent. For example, an unchanged name "Boss" is accepted even if "Boss" is in
            // the list.
            if (nameChanged && nameEdit.getText().toString().trim().length() > MODE_NEW &&
                    existingRuleNames != null && existingRuleNames.contains(nameEdit.getText().toString().trim())) {
                existingRuleDialog.show(getFragmentManager(), "existingRule");
                performAction = false;
            }

            if (performAction) {
                // Only the edit and create modes start a task; any other mode does nothing, and
                // the activity stays open.
                switch (mode) {
                    case ACTION_EDIT:
                        ruleUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case ACTION_CREATE:
                        ruleInserter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            }

        }
    }

    /**
     * With unsaved changes, back means save, and the save task finishes the activity; otherwise it
     * is normal back navigation. The Up button also comes here.
     */
    @Override
    public void onBackPressed() {
        if (dirty) {
            saveRule();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The dialog references are dropped first. Only ACTION_EDIT sets a result, carrying the
     * trimmed name and the current profile's serial number; any other code finishes with whatever
     * result was set before, which is RESULT_CANCELED by default.
     */
    private void finishWithResult(int resultCode) {
        if (existingRuleDialog != null)
            existingRuleDialog = null;
        if (discardDialog != null)
            discardDialog = null;

        switch (resultCode) {
            case ACTION_EDIT:
                Intent returnIntent = new Intent();
                returnIntent.putExtra(NAME, nameEdit.getText().toString().trim());
                returnIntent.putExtra(RULE_PROFILE_EXTRA, ProfileManager.getCurrentProfile(getApplicationContext()).serialNumber);
                setResult(ACTION_EDIT, returnIntent);
                break;
        }
        finish();
    }

    /**
     * Skipped after a restore, because the views already hold the bundle's values. RuleLoader
     * calls it before attachListeners so that filling the views does not mark the form dirty.
     */
    private void loadRuleIntoViews() {
        if (rule != null && !restored) {
            nameEdit.setText(rule.name);

            // A rule for all accounts (id -1) leaves the spinner on slot 0, the "all accounts"
            // item.
            if (rule.accountId != NO_VALUE)
                selectAccount(rule.accountId, false);

            if (rule.senders != null) {
                senderTags.clearTags();
                senderTags.addAddresses(rule.senders);
            }

            subjectEdit.setText(rule.subject);

            if (rule.recipients != null) {
                recipientTags.clearTags();
                recipientTags.addAddresses(rule.recipients);
            }

            onlyToMeCheck.setChecked(rule.sentOnlyToMe);
            ccToMeCheck.setChecked(rule.ccToMe);
            sentToMeCheck.setChecked(rule.sentDirectlyToMe);
            onlyToMeCheck.setChecked(rule.sentOnlyToMe);

            // Each check box is set from its own importance bit: importance 0xC00 checks both
            // boxes, and 0x400 checks only low.
            importanceHighCheck.setChecked((rule.importance & 0x800L) > 0);
            importanceLowCheck.setChecked((rule.importance & 0x400L) > 0);

            hasAttachmentCheck.setChecked(rule.hasAttachment);

            // applyRule sets selectedFolder before calling this method, so the folder label shows
            // the loaded folder's name.
            if (selectedFolder != null && folderText != null)
                folderText.setText(selectedFolder.folderName);
        }
    }

    /**
     * Performs the same copy of the views into `rule` that saveRule does. The parameter shadows
     * the field, so the create test uses the argument while the rename test reads this.mode.
     */
    private void collectRuleFromViews(int mode) {
        if (mode == MODE_NEW)
            rule = new UserCreatedRuleValue();

        if (rule != null) {
            if (this.mode == ACTION_EDIT && mIntent.hasExtra(NAME)) {
                nameChanged = nameEdit == null || !nameEdit.getText().toString().trim().equals(mIntent.getStringExtra(NAME));
            } else {
                nameChanged = true;
            }

            if (nameEdit != null) {
                rule.name = nameEdit.getText().toString().trim();
            }

            if (accountSpinner != null && accountSpinner.getSelectedItem() != null) {
                HashMap<String, Object> accountItemMap = ((AccountSpinnerItem) accountSpinner.getSelectedItem()).accountMap;
                if (accountItemMap != null) {
                    rule.accountId = (long) accountItemMap.get("_id");
                    rule.accountName = (String) accountItemMap.get("name");
                } else {
                    rule.accountId = NO_VALUE;
                    rule.accountName = getString(R.string.analytics_rule_all_accounts_label);
                }
            } else if (restored) {
                rule.accountId = savedAccountId;
                rule.accountName = savedAccountName;
            }

            rule.senders = extractAddresses(senderTags.getTags(1));
            rule.recipients = extractAddresses(recipientTags.getTags(1));
            rule.subject = subjectEdit.getText().toString().trim();

            rule.sentOnlyToMe = onlyToMeCheck.isChecked();
            rule.sentDirectlyToMe = sentToMeCheck.isChecked();
            rule.ccToMe = ccToMeCheck.isChecked();

            rule.hasAttachment = hasAttachmentCheck.isChecked();

            if (importanceHighCheck.isChecked()) rule.importance |= 0x800L;
            else rule.importance &= ~0x800L;

            if (importanceLowCheck.isChecked()) rule.importance |= 0x400L;
            else rule.importance &= ~0x400L;

            if (selectedFolder != null)
                rule.folderId = selectedFolder.folderId;
            else
                rule.folderId = NO_VALUE;
        }
    }

    /**
     * Check the rule name is not a duplicate, then insert or update the rule in the background.
     */
    private void validateAndSave() {
        // This is the same duplicate check and dispatch that saveRule performs, and it relies on
        // nameChanged having been computed already, for example by collectRuleFromViews.
        boolean performAction = true;
        if (nameChanged && nameEdit.getText().toString().trim().length() > MODE_NEW &&
                existingRuleNames != null && existingRuleNames.contains(nameEdit.getText().toString().trim())) {
            existingRuleDialog.show(getFragmentManager(), "existingRule");
            performAction = false;
        }

        if (performAction) {
            switch (mode) {
                case ACTION_EDIT:
                    ruleUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case ACTION_CREATE:
                    ruleInserter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        }
    }

    private void startAccountLoad() {
        // The loader instance can execute only once, so a second call on the same activity throws
        // IllegalStateException.
        accountLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startRuleLoad() {
        // Looks the rule up by the NAME extra. The same one-run limit applies to this task.
        ruleLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mIntent.getStringExtra(NAME));
    }

    public void onTagAddedContact(EmailContact tag) {
        markDirty();
    }

    public void onTagRemovedContact(EmailContact tag) {
        markDirty();
    }

    public void onTagChangedContact(EmailContact tag) {
        markDirty();
    }

    /**
     * The condition reads as (mode != MODE_NEW && !restored) || firstSelectionIgnored. In create
     * mode, or after a restore, the first callback only sets the flag and later ones are handled.
     * In edit mode without a restore, every callback is handled, the first one included.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mode != MODE_NEW && !restored || firstSelectionIgnored) {
            if (selectedFolder != null) {
                // Check whether the account has changed
                HashMap<String, Object> accountItemMap = ((AccountSpinnerItem) accountSpinner.getItemAtPosition(position)).accountMap;
                // A folder belongs to one account, so choosing a different account, or "all
                // accounts" with its null map, clears the folder.
                if (accountItemMap != null) {
                    long selectedAccountId = (long) accountItemMap.get("_id");
                    if (selectedFolder.accountId != selectedAccountId) {
                        // Clear any folder data, it will be invalid for the new account
                        clearFolder();
                    }
                } else {
                    clearFolder();
                }
            }
            if (position >= 0) {
                markDirty();
            }
        } else {
            firstSelectionIgnored = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if ((TextUtils.isEmpty(nameEdit.getText()) || senderTags.getTags(1).isEmpty())
                && recipientTags.getTags(1).isEmpty()
                && TextUtils.isEmpty(subjectEdit.getText())
                && !ccToMeCheck.isChecked() && !onlyToMeCheck.isChecked()) {
            sentToMeCheck.isChecked();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Every edit of the subject, and in edit mode of the name, marks the form dirty; the name
     * field has no watcher in create mode.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        markDirty();
    }

    /**
     * Returns false after showing the duplicate-name dialog, under the same conditions as the
     * check in saveRule.
     */
    private boolean checkNameUnique() {
        boolean performAction = true;
        if (nameChanged && nameEdit.getText().toString().trim().length() > MODE_NEW &&
                existingRuleNames != null && existingRuleNames.contains(nameEdit.getText().toString().trim())) {
            existingRuleDialog.show(getFragmentManager(), "existingRule");
            performAction = false;
        }
        return performAction;
    }

    private boolean hasUnsavedChanges() {
        // Because && binds tighter than ||, the name counts only together with a non-empty sender
        // list. For example, a name with no senders, nothing else filled in and dirty false
        // returns false.
        return !TextUtils.isEmpty(nameEdit.getText()) && !senderTags.getTags(1).isEmpty() ||
                !recipientTags.getTags(1).isEmpty() ||
                !TextUtils.isEmpty(subjectEdit.getText()) ||
                ccToMeCheck.isChecked() || onlyToMeCheck.isChecked() || sentToMeCheck.isChecked() ||
                dirty;
    }

    private void discardAndFinish() {
        // Finishes with the ACTION_EDIT result, which returns the current trimmed name and the
        // current profile.
        finishWithResult(ACTION_EDIT);
    }

    @Override
    public void onNegativeClick(DialogFragment dialog) {
        // The dialog type is read from the fragment's "type" argument. A negative answer to the
        // duplicate-name dialog puts focus back on the name so that the user can rename the rule.
        OkCancelDialogFragment.OkCancelDialogType type = (OkCancelDialogFragment.OkCancelDialogType) dialog.getArguments().getSerializable("type");
        if (type != null) {
            switch (type) {
                case EXISTING_RULE_DIALOG:
                    nameEdit.setFocusableInTouchMode(true);
                    nameEdit.requestFocus();
                    break;
            }
        }
    }

    @Override
    public void onPositiveClick(DialogFragment dialog) {
        // A positive answer to the duplicate-name dialog finishes with the ACTION_EDIT result
        // without saving anything.
        OkCancelDialogFragment.OkCancelDialogType type = (OkCancelDialogFragment.OkCancelDialogType) dialog.getArguments().getSerializable("type");
        if (type != null) {
            switch (type) {
                case EXISTING_RULE_DIALOG:
                    finishWithResult(ACTION_EDIT);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else if (id == R.id.menu_next) {
            // Opens the notification settings with the trimmed name and the profile serial number.
            // The result comes back as request code 1, and an OK result then calls saveRule.
            Intent intent = new Intent(this, NotificationSettings.class);
            intent.putExtra(NAME, nameEdit.getText().toString().trim());
            intent.putExtra(RULE_PROFILE_EXTRA, ProfileManager.getCurrentProfile(getApplicationContext()).serialNumber);
            // The rule id is passed only for an edited rule with a stored row id greater than 0.
            if (mode == ACTION_EDIT && rule != null && rule.rowId > MODE_NEW) {
                intent.putExtra(RULE_ID_EXTRA, rule.rowId);
            }
            startActivityForResult(intent, MODE_ONE);
            handled = true;
        } else if (id == R.id.menu_delete) {
            // Deletes the rule in the background; the task then shows a toast and finishes the
            // activity.
            ruleDeleter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * A null or empty list gives an empty array. A tag with no selected address gets its first
     * address selected, so the tag itself is changed; for example, two tags where the second has
     * index -1 still give two addresses.
     */
    private static String[] extractAddresses(List<EmailContact> tags) {
        int tagCount = tags == null ? 0 : tags.size();

        String[] addresses = new String[tagCount];

        for (int i = 0; i < tagCount; i++) {
            EmailContact tag = tags.get(i);
            if (tag.getSelectedIndex() == -1)
                tag.selectAddress(0);
            addresses[i] = tag.getSelectedAddress().getData();
        }

        return addresses;
    }

    /**
     * Builds the same folder picker intent that onClick creates inline, adding the account id only
     * when a real account is selected.
     */
    private Intent createFolderPickerIntent() {
        Intent intent = new Intent("com.garrobex.intent.action.SELECT_FOLDER");
        long accountId = NO_VALUE;
        if (accountSpinner != null && accountSpinner.getSelectedItem() != null) {
            HashMap<String, Object> accountItemMap = ((AccountSpinnerItem) accountSpinner.getSelectedItem()).accountMap;
            if (accountItemMap != null) {
                accountId = (long) accountItemMap.get("_id");
            }
        }
        intent.putExtra("use_current_profile", true);
        if (accountId != NO_VALUE) {
            intent.putExtra("account_id", accountId);
        }
        return intent;
    }

    /**
     * Select a spinner item that contains the account identified by accountId
     *
     * @param accountId the ID of account we want to select
     * @param loading unused
     * @return true if and only if the required account is found
     */
    private boolean selectAccount(long accountId, boolean loading) {
        boolean found = false;
        int count = accountSpinner.getCount();
        // The loop starts at slot 1 because slot 0 is "all accounts", whose map is null.
        // setSelection with false selects the item without animation, and when nothing matches,
        // the current selection stays.
        for (int i = MODE_ONE; i < count; i++) {
            if (((Long) ((AccountSpinnerItem) accountSpinner.getItemAtPosition(i)).accountMap
                    .get("_id")).longValue() == accountId) {
                accountSpinner.setSelection(i, false);
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Registered only after the views hold their loaded or restored values. The name watcher is
     * added in edit mode only.
     */
    private void attachListeners() {
        onlyToMeCheck.setOnCheckedChangeListener(this);
        sentToMeCheck.setOnCheckedChangeListener(this);
        ccToMeCheck.setOnCheckedChangeListener(this);
        importanceHighCheck.setOnCheckedChangeListener(this);
        importanceLowCheck.setOnCheckedChangeListener(this);
        hasAttachmentCheck.setOnCheckedChangeListener(this);
        accountSpinner.setOnItemSelectedListener(this);
        senderTags.setOnTagListChanged(this);
        subjectEdit.addTextChangedListener(this);
        recipientTags.setOnTagListChanged(this);
        if (mode == ACTION_EDIT) {
            nameEdit.addTextChangedListener(this);
        }
    }

    /**
     * ruleFolder is dereferenced first, so it must not be null. The form is marked dirty only when
     * an existing folder is replaced by one with a different id: changing from folder 7 to folder
     * 9 marks it, while a first pick into an empty slot does not. The delete button is shown
     * whenever a folder is set.
     */
    private void setSelectedFolder(RuleFolder ruleFolder) {
        if (folderText != null)
            folderText.setText(ruleFolder.folderName);
        if (selectedFolder != null && !selectedFolder.folderId.equals(ruleFolder.folderId)) {
            markDirty(); // Only mark dirty if the folder has changed
        }
        selectedFolder = ruleFolder;
        if (selectedFolder != null && folderDeleteButton != null) {
            folderDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The form is marked dirty only if a folder was actually removed. The label is reset and the
     * delete button is hidden, but with INVISIBLE it keeps its space in the layout.
     */
    private void clearFolder() {
        if (selectedFolder != null) {
            selectedFolder = null;
            markDirty();
        }
        if (folderText != null) {
            folderText.setText(getResources().getString(R.string.analytics_rule_in_folder_description));
            folderDeleteButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads the device accounts of one account type in the background, looks each one up in the
     * account provider, and on the main thread fills the spinner and continues startup.
     */
    private class AccountLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return loadAccountsInBackground(params);
        }

        /**
         * Collects all unified accounts for the spinner
         *
         * @param params unused
         */
        public Void loadAccountsInBackground(Void... params) {
            Account[] accounts = AccountManager.get(PrioritizationRuleActivity.this).getAccounts();
            HashMap<String, Object> itemHashMap;
            PrioritizationRuleActivity.this.accounts = Sets.newHashSet();
            for (Account account : accounts)
                if (account.type.equalsIgnoreCase("com.garrobex.email.unified")) {
                    String[] projection = { "_id", "name", "display_name", "type" };
                    String selection = "name=? AND type=?";
                    String[] selectionArgs = new String[] { account.name, account.type };
                    // A null cursor skips the account, and each opened cursor is closed in the
                    // finally block.
                    Cursor cursor = getContentResolver().query(AccountContract.AccountColumns.CONTENT_URI, projection, selection, selectionArgs, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToNext()) {
                                itemHashMap = new HashMap<>();
                                itemHashMap.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
                                itemHashMap.put("name", cursor.getString(cursor.getColumnIndex("name")));
                                itemHashMap.put("display_name", cursor.getString(cursor.getColumnIndex("display_name")));
                                itemHashMap.put("type", cursor.getString(cursor.getColumnIndex("type")));
                                PrioritizationRuleActivity.this.accounts.add(itemHashMap);
                                Logger.info(LogConfig.logTag, PrioritizationRuleActivity.class.getName() + ".enableAccountSpinner() added " + itemHashMap.get("name"));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onAccountsLoaded(result);
        }

        protected void onAccountsLoaded(Void result) {
            // Runs on the main thread and reads the set that doInBackground filled.
            int size = PrioritizationRuleActivity.this.accounts.size();
            // When no unified account is found, the spinner stays empty, and init and the queued
            // activity result still run below.
            if (size >= MODE_ONE) {
                // The array has one extra slot for "all accounts" at index 0, which has a null
                // map. For example, two accounts give three items, at indexes 0, 1 and 2.
                AccountSpinnerItem[] spinnerItems = new AccountSpinnerItem[size + MODE_ONE];
                spinnerItems[MODE_NEW] = new AccountSpinnerItem(null, PrioritizationRuleActivity.this.getString(R.string.analytics_rule_all_accounts_label));
                int i = MODE_ONE;
                for (HashMap<String, Object> map : PrioritizationRuleActivity.this.accounts) {
                    spinnerItems[i] = new AccountSpinnerItem(map, (String) map.get("name"));
                    i++;
                }
                ArrayAdapter<AccountSpinnerItem> adapter = new ArrayAdapter<AccountSpinnerItem>(PrioritizationRuleActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, spinnerItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Setting the adapter triggers the first selection callback that onItemSelected
                // may ignore. Next, a saved account id greater than 0 is selected if the account
                // is still present.
                PrioritizationRuleActivity.this.accountSpinner.setAdapter(adapter);
                // If we've previously set a save state account, attempt to find it and select it.
                if (PrioritizationRuleActivity.this.savedAccountId > MODE_NEW)
                    PrioritizationRuleActivity.this.selectAccount(PrioritizationRuleActivity.this.savedAccountId, false);
            }
            // init runs after the spinner is filled, so that RuleLoader's selectAccount call can
            // find the rule's account.
            PrioritizationRuleActivity.this.init();
            // Handle any pending startActivityForResult data.
            synchronized (PrioritizationRuleActivity.this.lock) {
                // Setting ready to true and replaying the queued result happen under the lock, so
                // onActivityResult sees either the queue or the ready state, never a state halfway
                // between them.
                PrioritizationRuleActivity.this.ready = true;
                if (PrioritizationRuleActivity.this.pendingData != null) {
                    PrioritizationRuleActivity.this.handleActivityResult(PrioritizationRuleActivity.this.pendingRequestCode,
                            PrioritizationRuleActivity.this.pendingResultCode, PrioritizationRuleActivity.this.pendingData);
                    pendingRequestCode = NO_VALUE;
                    pendingResultCode = NO_VALUE;
                    pendingData = null;
                }
            }
        }
    }

    /**
     * Deletes the loaded rule by its name, and then shows a toast and finishes. This relies on
     * `rule` being non-null, which holds in edit mode once the rule has loaded or been rebuilt.
     */
    private class RuleDeleter extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return deleteInBackground(params);
        }

        @Override
        protected void onPostExecute(String name) {
            onDeleteDone(name);
        }

        protected String deleteInBackground(Void... params) {
            ContentResolver cr = PrioritizationRuleActivity.this.getContentResolver();
            String name = null;

            try {
                // If the delete throws SQLiteException, name stays null, so no toast is shown, but
                // the activity still finishes.
                cr.delete(UserRuleContract.userRuleUri, UserRuleContract.name_selection,
                        new String[] { PrioritizationRuleActivity.this.rule.name });
                name = PrioritizationRuleActivity.this.rule.name;
            } catch (SQLiteException e) {
                Logger.error(LogConfig.logTag, PrioritizationRuleActivity.class.getCanonicalName() + e.getLocalizedMessage());
            }

            return name;
        }

        protected void onDeleteDone(String name) {
            if (name != null) {
                String message = String.format(getString(R.string.analytics_rule_deleted_toast), name);
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.show();
            }
            // ACTION_DELETED sets no result in finishWithResult; the activity just finishes.
            finishWithResult(ACTION_DELETED);
        }
    }

    /**
     * Looks up the rule by the name passed as its single parameter, and then the rule's folder, in
     * the background; on the main thread it applies both and attaches the listeners.
     */
    private class RuleLoader extends AsyncTask<String, Void, UserCreatedRuleValue> {
        /** The rule's folder found in the background, shown on the main thread. */
        private RuleFolder folder;

        @Override
        protected UserCreatedRuleValue doInBackground(String... params) {
            return queryRule(params);
        }

        @Override
        protected void onPostExecute(UserCreatedRuleValue result) {
            applyRule(result);
        }

        public UserCreatedRuleValue queryRule(String... params) {
            UserCreatedRuleValue rvb = null;

            ContentResolver cr = PrioritizationRuleActivity.this.getContentResolver();

            Cursor cursor = null;

            try {
                cursor = cr.query(UserRuleContract.userRuleUri, UserRuleContract.columns,
                        UserRuleContract.name_selection, params, null);
                // Only the first matching row becomes the rule, and if no row matches, the result
                // is null.
                if (cursor != null && cursor.moveToNext()) {
                    rvb = new UserCreatedRuleValue(cursor);
                }
            } catch (SQLiteConstraintException e) {
                Logger.error(LogConfig.logTag, PrioritizationRuleActivity.class.getCanonicalName() + e.getLocalizedMessage());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // The folder is looked up only for a fresh load whose rule has a folder id of 0 or
            // more.
            if (!PrioritizationRuleActivity.this.restored && rvb != null && rvb.folderId > NO_VALUE) {
                try {
                    String[] selectionArgs = new String[] { Long.toString(rvb.folderId) };
                    String[] projection = new String[] {
                            "name",
                            "account_id"
                    };
                    cursor = cr.query(FolderContract.Folder.CONTENT_URI, projection, "_id=?",
                            selectionArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        long folderAccountId = cursor.getLong(cursor.getColumnIndex("account_id"));
                        // The folder is kept only if it belongs to the rule's account. Otherwise
                        // the rule's folderId is reset to -1, so the next save drops the folder.
                        if (folderAccountId == rvb.accountId) {
                            String dstFolderName = cursor.getString(cursor.getColumnIndex("name"));
                            folder = new RuleFolder(folderAccountId, rvb.folderId, dstFolderName);
                        } else {
                            rvb.folderId = NO_VALUE;
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            return rvb;
        }

        /**
         * With a null result, nothing is applied and the listeners are never attached, so later
         * edits do not mark the form dirty.
         */
        protected void applyRule(UserCreatedRuleValue result) {
            if (result != null) {
                PrioritizationRuleActivity.this.rule = result;
                if (folder != null) {
                    PrioritizationRuleActivity.this.setSelectedFolder(folder);
                }
                PrioritizationRuleActivity.this.loadRuleIntoViews();
                PrioritizationRuleActivity.this.attachListeners();
            }
        }

    }

    /**
     * Updates the stored rule by its _id, and then either writes the notification settings, or
     * carries a rename over to the notification row; it finishes in either case.
     */
    private class RuleSaver extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return saveInBackground(params);
        }

        @Override
        protected void onPostExecute(String name) {
            onSaveDone(name);
        }

        protected String saveInBackground(Void... params) {
            ContentResolver cr = PrioritizationRuleActivity.this.getContentResolver();
            String name = null;

            // A rule without a stored row id (rowId -1) is not written, name stays null, and only
            // the finish follows.
            if (PrioritizationRuleActivity.this.rule != null && PrioritizationRuleActivity.this.rule.rowId >= MODE_NEW) {
                String[] selection = new String[] { Long.toString(PrioritizationRuleActivity.this.rule.rowId) };
                try {
                    cr.update(UserRuleContract.userRuleUri, PrioritizationRuleActivity.this.rule.toContentValues(true), "_id=?", selection);
                    if (PrioritizationRuleActivity.this.notification != null) {
                        // The notification's name is kept in step with the rule's name before it
                        // is written.
                        PrioritizationRuleActivity.this.notification.name = PrioritizationRuleActivity.this.rule.name;
                        selection = new String[] { Long.toString(PrioritizationRuleActivity.this.rule.rowId) };
                        int updated = cr.update(CustomNotificationContract.customNotificationUri, PrioritizationRuleActivity.this.notification.toContentValues(true), "rule_id=?", selection);
                        // If no notification row matched the rule id, a new one is inserted
                        // instead.
                        if (updated < MODE_ONE) {
                            ContentValues values = PrioritizationRuleActivity.this.notification.toContentValues(true);
                            cr.insert(CustomNotificationContract.customNotificationUri, values);
                        }
                    } else {
                        // With no new notification settings, only the name on the existing
                        // notification row follows a rename.
                        if (PrioritizationRuleActivity.this.nameChanged) {
                            ContentValues values = new ContentValues();
                            values.put("name", PrioritizationRuleActivity.this.rule.name);
                            cr.update(CustomNotificationContract.customNotificationUri, values, "rule_id=?",
                                    new String[] { Long.toString(PrioritizationRuleActivity.this.rule.rowId) });
                        }
                    }
                    name = PrioritizationRuleActivity.this.rule.name;
                } catch (SQLiteConstraintException e) {
                    Logger.error(LogConfig.logTag, PrioritizationRuleActivity.class.getCanonicalName() + e.getLocalizedMessage());
                }
            }

            return name;
        }

        protected void onSaveDone(String name) {
            if (name != null) {
                String message = String.format(getString(R.string.analytics_rule_saved_toast), name);
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.show();
            }
            // ACTION_SAVED sets no result in finishWithResult; the activity just finishes.
            finishWithResult(ACTION_SAVED);
        }
    }

    /**
     * Inserts the rule and its notification row together in one provider batch, then shows a toast
     * and finishes.
     */
    private class RuleInserter extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            return insertInBackground(params);
        }

        @Override
        protected void onPostExecute(String name) {
            onInsertDone(name);
        }

        protected String insertInBackground(Void... params) {
            ContentResolver cr = PrioritizationRuleActivity.this.getContentResolver();
            String name = null;

            if (PrioritizationRuleActivity.this.rule != null) {
                // Without notification settings from the Next screen, a default one named after
                // the rule is inserted.
                if (PrioritizationRuleActivity.this.notification == null)
                    PrioritizationRuleActivity.this.notification = new NotificationValue(PrioritizationRuleActivity.this.rule.name);
                try {
                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    // Operation 0 inserts the rule, and the notification insert back-references
                    // index MODE_NEW, which is 0, for its rule_id.
                    ops.add(ContentProviderOperation.newInsert(UserRuleContract.userRuleUri)
                            .withValues(PrioritizationRuleActivity.this.rule.toContentValues(true)).build());

                    // The notification row refers to the id of the rule inserted by the first operation
                    ops.add(ContentProviderOperation.newInsert(CustomNotificationContract.customNotificationUri)
                            .withValues(PrioritizationRuleActivity.this.notification.toContentValues(true))
                            .withValueBackReference("rule_id", MODE_NEW).build());

                    // The batch's first operation inserts the rule; it is not inserted again.
                    cr.applyBatch("com.garrobex.analytics", ops);

                    name = PrioritizationRuleActivity.this.rule.name;
                } catch (SQLiteConstraintException e) {
                    Logger.error(LogConfig.logTag, PrioritizationRuleActivity.class.getCanonicalName() + e.getLocalizedMessage());
                } catch (OperationApplicationException e) {
                    Logger.error(LogConfig.logTag, PrioritizationRuleActivity.class.getCanonicalName() + e.getLocalizedMessage());
                } catch (RemoteException e) {
                    Logger.error(LogConfig.logTag, PrioritizationRuleActivity.class.getCanonicalName() + e.getLocalizedMessage());
                }
            }
            return name;
        }

        protected void onInsertDone(String name) {
            if (name != null) {
                String message = String.format(getString(R.string.analytics_rule_saved_toast), name);
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.show();
            }
            // ACTION_CREATED sets no result in finishWithResult; the activity just finishes.
            finishWithResult(ACTION_CREATED);
        }
    }

    /**
     * The ids are boxed Longs: setSelectedFolder compares folderId with equals, and onItemSelected
     * unboxes accountId to compare it with the spinner's account id.
     */
    private class RuleFolder {
        public Long accountId;
        public Long folderId;
        public String folderName;

        public RuleFolder(Long accountId, Long folderId, String folderName) {
            this.accountId = accountId;
            this.folderId = folderId;
            this.folderName = folderName;
        }
    }
}
