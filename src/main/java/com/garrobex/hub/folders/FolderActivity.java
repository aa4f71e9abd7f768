/*
 * Shows the folder tree for an account or a perspective and handles a tap in one of three ways,
 * chosen in onCreate from the launching intent: return the folder as the result, move messages
 * into it through an email service, or store it as the account's quick-file destination. The
 * quick-file destination is kept as two account-settings rows, one for the name and one for the
 * id, which are read and written through ProfileManager under a resolved profile. The banner above
 * the tree shows that destination and lets the user set it or clear it. Hub change events arrive
 * through onChange and update the FolderTreeAdapter in place. perspectiveManager is started in
 * onResume and stopped in onPause, and filter 101 is bound to this activity only while it is
 * resumed.
 */
package com.garrobex.hub.folders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.account.AccountChangeEvent;
import app.account2.AccountRecord;
import app.bootstrap.PermissionUtils;
import app.bootstrap.QuickFileUtils;
import app.folder.FolderActivity2;
import app.folder.FolderInfo;
import app.folder.FolderTreeAdapter;
import app.folders.query.FolderFlagFilter;
import app.hubitem.HubEventType;
import app.log.Logger;
import app.profile2.ChangeListener;
import app.query.Pair2;
import app.sentry.ChangeList;
import app.sentry.ChangeLogger;
import app.sentry.OwnerListener;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;

import provider.AccountContract;

/**
 * Folder list activity. Also used to pick a destination folder for moving or quick-filing
 * messages.
 */
public class FolderActivity extends FolderActivity2 implements View.OnClickListener, OwnerListener, ChangeListener {

    private static final String TAG = "FolderActivity";
    // These constants are used to compare actions passed into the intent of this activity.
    private static final String MULTISELECT_ACTION = "com.garrobex.intent.action" +
            ".PIM_BATCH_MULTISELECT_ACTION";
    /**
     * Filing action: when it is either the launch action or the batch-select action,
     * onFolderSelected moves messages instead of returning a result.
     */
    private static final String ACTION_FILE = "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE";
    private static final String ACTION_SELECT_FOLDER = "com.garrobex.intent.action.SELECT_FOLDER";
    /**
     * Result code reported after a move has been handed to the email service, which keeps it apart
     * from RESULT_OK and RESULT_CANCELED.
     */
    private static final int RESULT_MOVE = 3;
    /**
     * Boolean intent extra: when it is true, the activity opens directly in quick-file mode with
     * the selection hint in the banner.
     */
    public static final String QUICK_FILE_DEST_CONFIG = "quick_file_dest_config";

    private PerspectiveManager perspectiveManager;
    /**
     * -1 means no perspective. onCreate sets it from the launch intent or, for a batch select,
     * from the intent of the first menu item.
     */
    private long perspectiveId = -1;

    /**
     * True while the next folder tap picks the quick-file destination instead of returning a
     * folder or moving messages.
     */
    private boolean quickFileMode;
    /**
     * Set by loadQuickFileDestinationName when it finds a stored name and cleared by
     * clearQuickFileDestination. saveQuickFileDestination reads it to choose an update over an
     * insert.
     */
    private boolean quickFileDestSet;

    private TextView quickFileBannerView;
    private ClearQuickFileDialog clearDialog;

    private boolean isSpecialItem(FolderInfo folderInfo) {
        // Folders of type 3 cannot be selected here.
        return folderInfo.getFolderType() == 3;
    }

    /**
     * Switches into quick-file mode and shows the selection hint in red, so the next tap in
     * onFolderSelected goes to handleQuickFileSelection.
     */
    private void showQuickFileBanner() {

        quickFileMode = true;
        quickFileBannerView.setText(getResources().getString(R.string
                .folder_list_quick_file_banner_selection_hint));
        quickFileBannerView.setTextColor(Color.RED);
    }

    /**
     * Rows for this account are updated when loadQuickFileDestinationName finds one, earlier or
     * here; otherwise new rows are inserted.
     */
    private void saveQuickFileDestination(Context context, PimFolder folder) {
        // When the flag is false, the lookup runs and sets the flag itself if a stored name
        // exists, so an existing row is updated rather than duplicated.
        if (quickFileDestSet || loadQuickFileDestinationName(context) != null) {
            updateQuickFileDestination(context, folder);
        } else {
            saveQuickFileToProfile(context, folder);
        }
    }

    /**
     * Inserts two rows for this account under the same profile serial number: the folder's display
     * name, then its id. The values object is cleared between the two inserts and then refilled,
     * so the second row carries only its own keys.
     */
    private void saveQuickFileToProfile(Context context, PimFolder folder) {
        ProfileValue profile;
        //insert the account folder name:
        ContentValues values = new ContentValues();
        values.put("account_key", getAccountId());
        values.put("name", "QuickFileDestinationFolderName");
        values.put("value", folder.getDisplayName());
        values.put("pim_type", "Message");
        // The profile comes from the folder if it has one, otherwise from the intent extra,
        // otherwise from the current profile.
        profile = resolveProfileValue(context, folder);
        long serialNumber = profile.serialNumber;
        Uri uri = AccountContract.AccountSettingsUris.CONTENT_URI;
        ProfileManager.insert(context, serialNumber, uri, values);
        values.clear();
        // insert the account folder ID:
        values.put("account_key", getAccountId());
        values.put("name", "QuickFileDestinationFolderId");
        values.put("value", folder.getId());
        values.put("pim_type", "Message");
        ProfileManager.insert(context, profile.serialNumber, uri, values);
    }

    /**
     * Rewrites the value of the existing name row and the existing id row, each matched by
     * account_key and name, under the profile resolved from the folder.
     */
    private void updateQuickFileDestination(Context context, PimFolder folder) {
        String[] args = new String[]{String.valueOf(getAccountId()), "QuickFileDestinationFolderName"};
        ProfileValue profileValue;
        ContentValues values = new ContentValues();
        values.put("value", folder.getDisplayName());
        profileValue = resolveProfileValue(context, folder);
        long serialNumber = profileValue.serialNumber;
        Uri uri = AccountContract.AccountSettingsUris.CONTENT_URI;
        ProfileManager.update(context, serialNumber, uri, values, "account_key=? AND name=?", args);
        // update quick file folder ID
        args = new String[]{String.valueOf(getAccountId()), "QuickFileDestinationFolderId"};
        values = new ContentValues();
        values.put("value", folder.getId());
        ProfileManager.update(context, profileValue.serialNumber,
                AccountContract.AccountSettingsUris.CONTENT_URI, values,
                "account_key=? AND name=?",
                args);
    }

    /**
     * Accepts a folder only when it is not visible in the list and is deletable. Any other folder
     * shows a toast with its name and is refused.
     */
    private boolean canSelectFolder(PimFolder folder) {

        if (!folder.isVisibleInList() && folder.isDeletable()) {
            return true;
        } else {
            showToast(folder.getDisplayName());
            return false;
        }
    }

    /**
     * The checks run in order. A destination equal to the source cancels with no toast; after
     * that, a visible or non-deletable folder is refused with a toast. Example: source id 7 and
     * destination id 7 sets RESULT_CANCELED and returns false.
     */
    protected boolean canMoveToFolder(PimFolder destFolder) {

        if (getSourceFolderId() == destFolder.getId()) {
            setResult(RESULT_CANCELED);
            // If we are trying to move to the location that we are already in this will be
            // "handled" as nothing is needed.
            return false;
        } else if (destFolder.isVisibleInList()) {
            showToast(destFolder.getDisplayName());
            return false;
        } else if (!destFolder.isDeletable()) {
            showToast(destFolder.getDisplayName());
            return false;
        }
        return true;
    }

    public boolean isQuickFileMode() {
        return quickFileMode;
    }

    /**
     * Returns true if PIM_MESSAGE_ACTION_FILE exists either as the single selection action or a
     * batch select action
     */
    public boolean isFileMessageAction() {
        return ACTION_FILE.equals(intentAction) || ACTION_FILE.equals(multiSelectAction);
    }

    /**
     * -1 is the "no perspective" value.
     */
    public boolean hasPerspective() {
        return perspectiveId != -1;
    }

    public boolean isSourceFolder(long folderId) {
        return sourceFolderId == folderId;
    }

    @Override
    protected FolderTreeAdapter createModel(Bundle bundle, Intent intent) {
        FolderTreeAdapter model = new FolderTree(this, perspectiveManager, bundle);
        // With no saved state and no account id, the tree is scrolled to the first row. In any
        // other case no scroll is requested.
        if (bundle == null && hasAccountId() == false) {
            model.scrollToPosition(0);
        }
        return model;
    }

    @Override
    protected void initFragments() {
        super.initFragments();
    }

    @Override
    protected Intent createActionIntent() {
        // An explicit component, so the folder create, rename and delete actions open
        // FolderCrudDialogActivity.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.garrobex.hub",
                "com.garrobex.hub.folders.FolderCrudDialogActivity"));
        return intent;
    }

    @Override
    public void onChange(HubEventType eventType, Pair2<?, ?> eventObject) {
        // Each event is logged before it is dispatched to its handler.
        ChangeLogger.logChange(TAG, eventType, eventObject);
        switch (eventType) {
            case FOLDER_ADD:
                handleFolderAdded(eventObject);
                break;
            case FOLDER_UPDATE:
                handleFolderUpdated(eventObject);
                break;
            case FOLDER_REMOVE:
            // Switching the default perspective goes through the same path as a removed folder.
            case PERSPECTIVE_SWITCH_DEFAULT:
                handleFolderRemoved(eventObject);
                break;
            // There is no break here. After the header title is reloaded, control continues into
            // the account handling, so showError and refreshFolderUris may also run.
            case INITIALIZATION_FINISH:
                loadFolders();
            case ACCOUNT_ADD:
            case ACCOUNT_UPDATE:
                handleAccountAdded(eventObject);
                break;
            case ACCOUNT_REMOVE:
                handleAccountRemoved(eventObject);
                break;
            case PROFILE_COMMUNICATION_CHANGED:
                perspectiveManager.refreshAll();
                break;
            case FOLDERS_LOADED:
                // When applySearchFilter returns false, the fragment redisplays and the folder
                // URIs are refreshed.
                if (!applySearchFilter()) {
                    getFolderFragment().showError("onFoldersLoaded");
                    refreshFolderUris();
                }
                break;
            default:
                Logger.debug(TAG, "Unhandled change type");
        }
    }

    @Override
    public Collection<? extends FolderInfo>
    getFolderEntities(long accountId) {
        // The folders come from perspectiveManager for getAccountId(), limited by BIT_FILTER_ONE.
        return perspectiveManager.getFolders(getAccountId(), FolderFlagFilter.BIT_FILTER_ONE);
    }

    @Override
    protected int getTitleResId() {
        // The filing title is used whenever isFileMessageAction is true, including for a batch
        // select.
        return isFileMessageAction() ? R.string.commonui_file_message_title :
                R.string.commonui_folder_list_title;
    }

    // Called when a user selects a folder from the Folder List. Outside of file and quick-file
    // mode the selected folder is returned as the result; in quick-file mode it becomes the
    // quick-file destination; otherwise the message(s) are moved into it.
    @Override
    public void onFolderSelected(FolderInfo folderEntity) {
        // Read before handleQuickFileSelection ends the quick-file mode.
        final boolean quickFile = isQuickFileMode();

        // In file mode or quick-file mode, folders matched by isSpecialItem are refused with a
        // toast before any action is taken.
        if (isFileMessageAction() || isQuickFileMode()) {
            if (isSpecialItem(folderEntity)) {
                showToast(folderEntity.getDisplayName());
                return;
            }
            if (isQuickFileMode()) {
                handleQuickFileSelection(folderEntity);
            } else {
                handleFolderMove(folderEntity);
            }
        } else {
            // In plain select mode the folder goes back to the caller through buildFolderIntent.
            setResult(RESULT_OK, buildFolderIntent(folderEntity));
            finish();
        }

        // Runs only in plain select mode, after the result is set. Example: capabilities 5 has bit
        // 0 set, so if sync is off for that folder the on-demand sync screen is started.
        if (!isFileMessageAction() && !quickFile && !isSpecialItem(folderEntity)) {
            long capabilities = folderEntity.getCapabilities();
            // Bit 0 marks folders that support on-demand sync.
            if ((capabilities & 1) > 0
                    && !folderEntity.isSyncEnabled()) {
                startActivity(FolderOnDemandSyncActivity.createFolderSyncIntent(this,
                        (PimFolder) folderEntity));
            }
        }
    }


    @Override
    public void loadFolders() {
        // The title defaults to the hub string. An account found for the account id takes
        // precedence; otherwise a perspective found for the perspective id supplies its key.
        String accountTitle = getString(R.string.blackberry_hub);
        AccountRecord account;
        if (getAccountId() != -1) {
            account = ((FolderTreeAdapter) getPresenter().getAdapter()).loadAccount(getAccountId());
            if (account != null) {
                accountTitle = account.getDisplayName();
            }
        } else if (perspectiveId != -1) {
            AbstractPerspective perspective =
                    (AbstractPerspective) perspectiveManager.findPerspective(perspectiveId);
            if (perspective != null) {
                accountTitle = perspective.getKey();
            }
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The action bar title is blanked so that the account or perspective name appears only
            // in the header view.
            ab.setTitle("");
            // The title the user sees:
            getHeaderTitle().setText(accountTitle);
        }
    }

    @Override
    public void notifyChanges(ChangeList changeList) {
        // Any of these four change types in the batch becomes a single CACHE_DIRTY event with no
        // payload.
        if (changeList.hasChange(HubEventType.FOLDER_REMOVE,
                HubEventType.FOLDER_UPDATE,
                HubEventType.PERSPECTIVE_REMOVE,
                HubEventType.PERSPECTIVE_SWITCH_DEFAULT)) {
            onChange(HubEventType.CACHE_DIRTY, null);
        }
    }

    /**
     * Skip showing the first-use hint when the activity was started to select a folder
     *
     * @param sp           the shared preferences to check if it should show
     * @param hintShownKey the key to check to see if it should show
     */
    @Override
    protected boolean shouldShowHint(SharedPreferences sp, String hintShownKey) {
        // For any other launch action, the superclass decides.
        return !ACTION_SELECT_FOLDER.equals(intentAction) && super.shouldShowHint(sp,
                hintShownKey);
    }

    @Override
    public void onClick(View v) {

        // If a destination is already stored, a tap asks whether to clear it; otherwise it enters
        // quick-file mode straight away.
        if (!quickFileMode) { // only respond when not in quickfile mode
            String fnameQFFolder = loadQuickFileDestinationName(this);
            if (fnameQFFolder != null) {
                // The isAdded check stops repeated taps from showing the same fragment twice.
                if (!clearDialog.isAdded()) {
                    clearDialog.show(getFragmentManager(), "clearQuickFile");
                }
            } else {
                showQuickFileBanner();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Without permissions the activity finishes before its own state is set up, which leaves
        // perspectiveManager null.
        if (!PermissionUtils.ensurePermissions(this)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // Built before super.onCreate. createModel hands it to FolderTree, and onResume starts it.
        perspectiveManager = new PerspectiveManager(this, getLoaderManager());

        title = "vnd.android.cursor.item/vnd.bb.email-folder";
        super.onCreate(savedInstanceState);
        Intent input = getIntent();
        // Starts false. setupQuickFileBanner may set it through loadQuickFileDestinationName.
        quickFileDestSet = false;
        quickFileMode = input.getBooleanExtra(QUICK_FILE_DEST_CONFIG, false);
        intentAction = input.getAction();
        // For a batch select, the perspective id sits in the intent of the first menu item, so the
        // list must hold at least one entry. The extras class loader is set first so that the
        // MenuItemDetails extras can be unparcelled.
        if (MULTISELECT_ACTION.equals(intentAction)) {
            ArrayList<MenuItemDetails> menuItems = input
                    .getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
            MenuItemDetails itemDetails = menuItems.get(0);
            itemDetails.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
            Intent businessExtrasIntent = itemDetails.getIntent();
            perspectiveId = businessExtrasIntent.getLongExtra("perspective_id", -1);

        } else {
            perspectiveId = input.getLongExtra("perspective_id", -1);
        }

        // The dialog and its message are set up before setupQuickFileBanner wires the banner
        // clicks that show it.
        clearDialog = ClearQuickFileDialog.newInstance();
        clearDialog.setMessage(getResources().getString(R.string.confirm_clear_quickfile_folder));
        // Relies on intentAction and quickFileMode, which are both set above.
        setupQuickFileBanner();

        // Profile communication changes come back through onChange(int, Object).
        ProfileManager.registerCommunicationObserver(TAG, this, null);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // perspectiveManager is null when onCreate finished early because of missing permissions.
        if (perspectiveManager != null) {
            perspectiveManager.removeFilter(101);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping and removing the filter item here pairs with the setFilterItem and start calls
        // in onResume.
        perspectiveManager.stop();
        perspectiveManager.removeFilterItem(101, this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Filter 101 is bound to this activity only between onResume and onPause.
        perspectiveManager.setFilterItem(101, this);
        perspectiveManager.start(getLoaderManager());

    }

    public long getPerspectiveId() {
        return perspectiveId;
    }

    /**
     * Profile observer callback. Every call becomes PROFILE_COMMUNICATION_CHANGED, which refreshes
     * all perspectives.
     */
    @Override
    public void onChange(int id, Object object) {
        onChange(HubEventType.PROFILE_COMMUNICATION_CHANGED, null);
    }

    public void handleQuickFileSelection(FolderInfo folderInfo) {
        // A null folder leaves quick-file mode and restores the default banner text. A folder that
        // canSelectFolder refuses keeps the activity open in quick-file mode.
        if (folderInfo == null) {
            // no folder was selected, reset the folder name:
            quickFileBannerView.setText(getResources().getString(R.string
                    .folder_list_quick_file_banner_second_line));
            quickFileBannerView.setTextColor(Color.RED);
            quickFileMode = false;
        } else {
            PimFolder folderEntity = (PimFolder) folderInfo;
            if (canSelectFolder(folderEntity)) {
                // The destination is saved before the banner shows the new name, and the activity
                // finishes with RESULT_OK.
                saveQuickFileDestination(this, folderEntity);
                quickFileBannerView.setText(folderInfo.getDisplayName());
                quickFileBannerView.setTextAppearance(R.style.SecondaryTextStyle);
                //send an intent to execute a Quick File action
                if (getIntent().hasExtra("intent_key")) {
                    if (QuickFileUtils.hasQuickFileFolder(this, folderInfo.getAccountId())) {
                        QuickFileUtils.sendQuickFileIntent(getApplicationContext(),
                                (Intent) getIntent().getParcelableExtra("intent_key"), folderEntity);
                    }
                }
                setResult(RESULT_OK);
                quickFileMode = false;
                finish();
            }
        }
    }

    public void handleFolderMove(FolderInfo folderEntity) {
        // A refused destination leaves the activity open with no result set here, except for the
        // same-folder case, which canMoveToFolder cancels.
        if (!canMoveToFolder((PimFolder) folderEntity)) {
            return;
        }
        Intent receivedIntent = getIntent();
        Intent moveIntent = buildFolderIntent(folderEntity);
        // For a batch select, the selected items travel along with the move intent.
        if (MULTISELECT_ACTION.equals(receivedIntent.getAction())) {
            moveIntent.putParcelableArrayListExtra("com.garrobex.menu.service.multiselect",
                    receivedIntent.getParcelableArrayListExtra
                            ("com.garrobex.menu.service.multiselect"));
        }
        // The email service receives the source folder id and the destination folder from
        // buildFolderIntent.
        moveIntent.putExtra("src_folder_id", getSourceFolderId());
        moveIntent.setComponent(
                new ComponentName("com.garrobex.infrastructure",
                        "com.garrobex.email.service.EmailIntentService"));
        // The service is started under the destination folder's profile, and the caller sees
        // RESULT_MOVE.
        ProfileManager.startForegroundService(this, folderEntity
                .getProfile(), moveIntent);
        setResult(RESULT_MOVE);
        finish();
    }

    protected void setupQuickFileBanner() {
        // only show quick-file banner if the intent action is different than
        // select folder and if account exists:
        final LinearLayout v = findViewById(R.id.folder_tree_layout);
        // The banner layout is inserted at child index 1 of the tree layout.
        v.addView(View.inflate(this, R.layout.quick_file_layout, null), 1);

        TextView quickFileBannerTitleView = findViewById(R.id.folder_list_quick_file_banner_title);
        this.quickFileBannerView = findViewById(R.id
                .folder_list_quick_file_banner_destination);
        View quickFileBannerDivider = findViewById(R.id.folder_list_quick_file_banner_divider);

        // Hidden for a select-folder launch or when no account is selected (-1). In those cases no
        // click listeners are attached.
        if (ACTION_SELECT_FOLDER.equals(intentAction) || getAccountId() == -1) {
            // hide quick-file banner if the intent action is select folder or account doesn't
            // exist.
            quickFileBannerTitleView.setVisibility(View.GONE);
            quickFileBannerView.setVisibility(View.GONE);
            quickFileBannerDivider.setVisibility(View.GONE);
        } else {
            // When launched in quick-file mode, the banner shows only the hint and gets no click
            // listeners.
            if (quickFileMode) {
                quickFileBannerView.setText(getResources().getString(R.string
                        .folder_list_quick_file_banner_selection_hint));
            } else {
                // Shows the stored destination name, or the default second-line text when none is
                // stored.
                String fnameQFDest = loadQuickFileDestinationName(this);
                if (fnameQFDest != null) {
                    quickFileBannerView.setText(fnameQFDest);
                } else {
                    quickFileBannerView.setText(getResources().getString(R.string
                            .folder_list_quick_file_banner_second_line));
                }
                quickFileBannerTitleView.setOnClickListener(this);
                quickFileBannerDivider.setOnClickListener(this);
            }
        }
    }

    private void clearQuickFileDestination(Context context) {
        // The stored names are reset under the current profile rather than the folder's profile,
        // and the flag is cleared so that the next save checks the database again.
        ProfileValue profile = ProfileManager.getCurrentProfile(context);
        QuickFileUtils.saveQuickFileFolderNames(context, getAccountId(), profile);
        quickFileDestSet = false;
    }

    private ProfileValue resolveProfileValue(Context context, PimFolder folderEntity) {
        ProfileValue profileValue;
        // Lookup order: the folder's own profile, then the item_profile_value intent extra, then
        // the current profile.
        if (folderEntity != null && folderEntity.getProfile() != null) {
            profileValue = folderEntity.getProfile();
        } else {
            if (getIntent() != null && getIntent().hasExtra("item_profile_value")) {
                profileValue = getIntent().getParcelableExtra("item_profile_value");
            } else {
                profileValue = ProfileManager.getCurrentProfile(context);
            }
        }
        return profileValue;
    }

    private String loadQuickFileDestinationName(Context context) {
        Uri uri = AccountContract.AccountSettingsUris.CONTENT_URI;
        String[] projection = AccountContract.AccountSettingsUris.PROJECTION;
        String selection = "account_key=? AND name=?";
        String[] selectionArgs = new String[]{String.valueOf(getAccountId()),
                "QuickFileDestinationFolderName"};
        // Passing null skips the folder step, so only the intent extra or the current profile is
        // used.
        ProfileValue profileValue = resolveProfileValue(context, null);
        String strName = null;
        try (Cursor cursor = ProfileManager.queryProfile(context, profileValue, uri, projection,
                selection, selectionArgs, null)) {
            // Only the first matching row is read. With no match the result stays null and the
            // flag is left unchanged.
            if (cursor != null && cursor.moveToFirst()) {
                strName = cursor.getString(cursor
                        .getColumnIndex("value"));
            }
        }
        if (strName != null) {
            quickFileDestSet = true;
        }
        return strName;
    }

    private void handleAccountAdded(Pair2<?, ?> eventObject) {
        AccountChangeEvent changeEvent = null;
        if (eventObject instanceof AccountChangeEvent) {
            changeEvent = (AccountChangeEvent) eventObject;
        }
        // True when there is an event and either no account is selected or the selected account id
        // matches. Example: selected account 4 with an event for account 9 gives false, so only
        // the URIs are refreshed.
        boolean selectedAccountUpdated =
                changeEvent != null && (hasAccountId() && getAccountId() != changeEvent
                        .getAccountId()
                        ? false : true);
        if (selectedAccountUpdated) {
            getFolderFragment().showError("onAccountAdded");
        }
        refreshFolderUris();
    }

    private void handleAccountRemoved(Pair2<?, ?> eventObject) {
        AccountChangeEvent changeEvent = null;
        if (eventObject instanceof AccountChangeEvent) {
            changeEvent = (AccountChangeEvent) eventObject;
        }
        // An event that is not an AccountChangeEvent only refreshes the URIs.
        if (changeEvent != null) {
            boolean selectedAccountRemoved =
                    hasAccountId() && getAccountId() == changeEvent.getAccountId() ? true : false;
            // The row count is read before the search filter is applied. If applySearchFilter
            // returns true, the method returns without refreshing the URIs.
            int folderCount = getPresenter().getAdapter().getCount();
            if (applySearchFilter()) {
                return;
            }
            // If the current account isn't removed and other accounts than current exist, refresh
            // the current view.
            if (!selectedAccountRemoved && folderCount > 1) {
                getFolderFragment().showError("onAccountRemoved");
            } else {
                finish();
            }
        }
        refreshFolderUris();
    }

    private void handleFolderAdded(Pair2<?, ?> eventObject) {
        FolderChange change = null;
        if (eventObject instanceof FolderChange) {
            change = (FolderChange) eventObject;
        }
        if (change != null) {
            // The fragment redisplays and the URIs refresh only when insertFolder reports a
            // change. Payloads that are not a FolderChange are ignored.
            if (((FolderTreeAdapter) getPresenter().getAdapter())
                    .insertFolder(change.getFolder())) {
                getFolderFragment().refreshAdapter("onFolderAdded");
                refreshFolderUris();
            }
        }
    }

    private void handleFolderRemoved(Pair2<?, ?> eventObject) {
        FolderChange change = null;
        if (eventObject instanceof FolderChange) {
            change = (FolderChange) eventObject;
        }
        if (change != null) {
            // The fragment redisplays and the URIs refresh only when removeFolder reports that the
            // folder was in the tree.
            if (((FolderTreeAdapter) getPresenter().getAdapter()).removeFolder(change.getFolder())) {
                getFolderFragment().refreshAdapter("onFolderRemoved");
                refreshFolderUris();
            }
        }
    }

    private void handleFolderUpdated(Pair2<?, ?> eventObject) {
        FolderChange change = null;
        if (eventObject instanceof FolderChange) {
            change = (FolderChange) eventObject;
        }
        if (change != null) {
            FolderTreeAdapter model = (FolderTreeAdapter) getPresenter().getAdapter();
            // Only a change of id, account, parent or name, or server creation, moves the folder
            // within the tree. Every FolderChange still redisplays and refreshes.
            if (change.hasReason(FolderChange.FolderUpdateReason.FOLDER_UPDATE_ID) ||
                    change.hasReason(FolderChange.FolderUpdateReason.FOLDER_UPDATE_ACCOUNT) ||
                    change.hasReason(FolderChange.FolderUpdateReason.FOLDER_UPDATE_PARENT) ||
                    change.hasReason(FolderChange.FolderUpdateReason.FOLDER_UPDATE_NAME) ||
                    change.hasReason(FolderChange.FolderUpdateReason
                            .FOLDER_UPDATE_CREATED_ON_SERVER)) {
                model.moveFolder(change.getFolder());
            }
            getFolderFragment().refreshAdapter("onFolderUpdated");
            refreshFolderUris();
        }
    }

    /**
     * Confirmation dialog for clearing the stored quick-file destination. Its message is kept in
     * the fragment arguments.
     */
    public static class ClearQuickFileDialog extends DialogFragment {

        public static ClearQuickFileDialog newInstance() {
            ClearQuickFileDialog frag = new ClearQuickFileDialog();
            // An empty argument bundle is attached so that setMessage has somewhere to store the
            // text.
            Bundle args = new Bundle();
            frag.setArguments(args);
            return frag;
        }

        public void setMessage(String message) {
            // Must be called before the dialog is shown, because onCreateDialog requires a
            // message. A null message is rejected.
            Preconditions.checkNotNull(message);
            getArguments().putString("message", message);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");
            Preconditions.checkNotNull(message);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setMessage(message);
            alert.setPositiveButton(R.string.commonui_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // clear the quick file destination.
                    FolderActivity activity = (FolderActivity) ClearQuickFileDialog.this
                            .getActivity();
                    activity.showQuickFileBanner();
                    activity.clearQuickFileDestination(activity);

                }
            });
            alert.setNegativeButton(R.string.commonui_cancel, new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing.
                }


            });
            return alert.create();
        }

    }

}
