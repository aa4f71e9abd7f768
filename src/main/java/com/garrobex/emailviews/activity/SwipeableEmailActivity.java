/*
 * Shows one email conversation, message, meeting message or attachment in a ViewPager. The first
 * page comes from saved state or is built from the launching intent, a ConversationPagerAdapter
 * supplies the fragments and a ConversationPagerController tracks the position and moves the
 * pager. onCreate runs its checks in a fixed order: clear the notification, fix the MIME type,
 * finish if the item vanished after a profile change, check permissions, then build the pager.
 * Later intents are routed by action in onNewIntent, and several callbacks act on the fragment at
 * the controller's current position.
 */
package com.garrobex.emailviews.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.attachment3.AttachmentUtils;
import app.compose.PermissionConfig;
import app.compose.SnoozeUtils;
import app.conversation2.ConversationPagerAdapter;
import app.conversation2.ConversationPagerController;
import app.data.CategoryQueries;
import app.datagraph.DataGraphUris;
import app.log.Logger;
import com.google.common.primitives.Longs;
import app.permission.PermissionRequester;
import provider.AttachmentContract2;
import app.reminder.ReminderPicker;
import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.resources.StringIds;
import resources.ThemeIds;
import app.snackbar.SnackBarActivity;
import app.theme.ThemeFlavour;
import app.theme.ThemeManager;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.common.ui.categories.CategoryPickerDialog;
import com.garrobex.emailviews.ui.AbstractConversationViewFragment;
import com.garrobex.emailviews.ui.ConversationViewFragment;
import com.garrobex.emailviews.ui.EmailViewUtils;
import com.garrobex.emailviews.ui.ReadReceiptsConfirmationDialog;
import com.garrobex.emailviews.ui.ShareChooserDialog;
import com.garrobex.emailviews.ui.ViewPagerNavigator;
import com.garrobex.emailviews.utils.print.PrintHelper;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.message.service.CategoryValue;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.alertview.SnackBarView;

import java.util.List;
import java.util.Objects;

/**
 * Shows email conversations or messages in a swipeable pager.
 */
public class SwipeableEmailActivity extends SnackBarActivity implements
        ConversationPagerController.PagerCallback,
        ReadReceiptsConfirmationDialog.ReadReceiptListener {

    private static final String TAG = "SwipeableActivity";

    /**
     * The intent's data URI in conversation mode, null otherwise; passed to the snooze handling in
     * onActivityResult and onNewIntent.
     */
    private Uri dataUri;

    /**
     * Adapter and controller are created in onCreate only after an initial conversation is found;
     * the callbacks that read them rely on onCreate having got that far.
     */
    private ConversationPagerAdapter pagerAdapter;
    private ConversationPagerController coordinator;
    private ViewPager viewPager;
    /**
     * Mirrors the last value passed to setMenuEnabled and is returned by isMenuEnabled.
     */
    private boolean menuEnabled = true;
    /**
     * Read from the "pk_conv_mode" preference in onCreate, defaulting to true.
     */
    public boolean conversationMode;
    /**
     * Created only when conversationMode is false; stays null in conversation mode.
     */
    private ViewPagerNavigator modeSwitcher;
    /**
     * Taken from the "folder_id" extra, -1 when the extra is absent.
     */
    private Long folderId;

    private boolean homeEnabled = false;

    // Caches, per account id, whether the AutoMarkRead attribute equals 1
    private static LongSparseArray<Boolean> autoMarkReadByAccount = new LongSparseArray<>();

    /**
     * Holds the most recently attached fragment that implements the listener; handed to the
     * category picker opened from onNewIntent.
     */
    private  CategoryPickerDialog.OnCategoriesSelectedListener categoryChooserListener = null;

    private Toolbar toolbar;

    /**
     * The last support action mode started, kept so onDismissActionMode can finish it.
     */
    private androidx.appcompat.view.ActionMode actionMode;

    /**
     * @param intent  Intent containing both a conversation URI and MIME type. Supports the
     *                following MIME types:
     *                <ul>
     *                <li>"vnd.android.cursor.item/vnd.bb.email-conversation"</li>
     *                <li>"vnd.android.cursor.item/vnd.bb.email-message"</li>
     *                <li>"vnd.android.cursor.item/vnd.bb.meeting-message"</li>
     *                </ul>
     * @return A conversation container object loaded using the intent information
     */
    private ConversationValue buildInitialConversation(Intent intent) {
        // Stays null on every failure path, and onCreate finishes the activity when it does.
        ConversationValue rv = null;
        if (intent != null) {
            Bundle extras = intent.getExtras();

            // Attachment types are checked first and need neither extras nor data: the value
            // carries only a count of 1 and the MIME type.
            if (com.garrobex.attachmentviews.ui.attachment.AttachmentUtils.isAttachmentType(intent.getType())) {
                rv = new ConversationValue();
                rv.totalMessageCount = 1;
                rv.mimeType = intent.getType();
            }
            else if (extras != null) {
                String strConvUri = intent.getDataString();
                // Messages and conversations both need a data string and a type; a missing one is
                // only logged.
                if (strConvUri != null && intent.getType() != null) {
                    if (intent.getType().equals("vnd.android.cursor.item/vnd.bb.email-message")
                            || intent.getType().equals("vnd.android.cursor.item/vnd.bb.meeting-message")) {
                        final Uri uri = Uri.parse(strConvUri);
                        // Bundle.getLong returns 0 when the key is absent, so a missing account id
                        // becomes 0, not null.
                        final Long accountId = extras.getLong("account_id");

                        rv = new ConversationValue();
                        // The row id is the second path segment, so a path such as /m/42 yields
                        // 42; the segment must parse as a long.
                        rv.rowId = Long.valueOf(uri.getPathSegments().get(1));
                        rv.entityUri = uri;
                        rv.totalMessageCount = 1;
                        rv.mimeType = intent.getType();
                        rv.accountId = accountId;
                        rv.reservedText = extras.getString("search_highlight_text");
                        // An explicit "state" extra wins even when it is 0; the provider is
                        // queried only when the key is absent.
                        rv.state = extras.containsKey("state")
                                ? extras.getLong("state") :
                                loadConversationState(rv.rowId);
                        // A missing "priority_state" extra gives 0.
                        rv.priorityState =
                                extras.getLong("priority_state");
                        rv.categoryValues = CategoryQueries.queryByUri(this, uri);
                    }
                    else if (intent.getType().equals("vnd.android.cursor.item/vnd.bb.email-conversation")) {
                        // Conversations are loaded whole by entity URI; a null result means the
                        // URI no longer resolves, so the entity is removed.
                        rv = ConversationValue.loadByEntityUri(this, strConvUri);
                        if (rv == null) {
                            Logger.warn(TAG, "buildInitialConversation: ConversationValue" +
                                    ".getConversation() returned null");
                            // Remove the stale entity
                            EmailViewUtils.removeStaleEntity(this, strConvUri);
                        }
                    }
                    else {
                        Logger.warn(TAG,
                                "buildInitialConversation: unknown MIME type: " + intent.getType());
                    }
                }
                else {
                    Logger.warn(TAG, "buildInitialConversation: strMessageUri == " +
                            strConvUri + ", intent.getType() == " + intent.getType());
                }
            }
            else {
                Logger.warn(TAG, "buildInitialConversation: intent.getExtras() == null");
            }
        }
        else {
            Logger.warn(TAG, "buildInitialConversation: intent == null");
        }

        return rv;
    }

    /**
     * Asks an external notification service to clear the notification that launched this activity,
     * started as a foreground service under the current profile.
     */
    private void clearNotification(Intent intent) {
        if (intent == null) {
            return;
        }

        int notificationId = intent.getIntExtra("com.garrobex.intent.extra.NOTIFICATION_ID", 0);
        // Only intents carrying a positive notification id and a data URI trigger the clear; the
        // account id defaults to 0.
        if (notificationId > 0) {
            Uri messageUri = intent.getData();
            if (messageUri != null) {
                long accountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", 0);
                Intent clearIntent = new Intent("com.garrobex.intent.action.PIM_NOTIFICATION_CLEAR");
                clearIntent.setComponent(new ComponentName("com.garrobex.hub",
                        "com.garrobex.hub.notifications.NotificationService"));
                clearIntent.putExtra("com.garrobex.intent.extra.MESSAGE_URI", messageUri.toString());
                clearIntent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", accountId);
                ProfileManager.startForegroundService(this,
                        ProfileManager.getCurrentProfile(this), clearIntent);
            }
        }
    }

    /**
     * Loads the state column of the message with the given id, or 0 if none is found.
     */
    private long loadConversationState(final long conversationId) {
        // Queries the message provider by _ID for the state column only; try-with-resources closes
        // the cursor on every path.
        try (final Cursor cursor = getContentResolver().query(AttachmentContract2.MessageUris.CONTENT_URI,
                new String[]{"state"},
                BaseColumns._ID + "=?",
                new String[]{Long.toString(conversationId)},
                null)) {
            // A null cursor or an empty result falls through to the 0 below.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return 0;
    }

    private void configureActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is only non-null after setSupportActionBar, which onCreate calls
        // just before this method.
        if (actionBar == null) {
            // No action bar to configure
            return;
        }

        actionBar.setDisplayOptions(6, 6);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private boolean isProfileChanged() {
        // A missing extra gives -1, so the profile counts as changed unless the current serial
        // number is also -1; a null current profile always counts as changed.
        long originalProfileId = getIntent().getLongExtra("originalProfileId", -1);
        ProfileValue currentProfile = ProfileManager.getCurrentProfile(this);

        return currentProfile == null || (currentProfile.serialNumber != originalProfileId);
    }

    private boolean isMessageMissing(Uri messageUri) {
        // Starts as true, so a null cursor or no matching row reports the message as missing.
        boolean rv = true;

        ContentResolver cr = getContentResolver();

        // A null URI is matched as the empty string rather than passed as a null selection
        // argument.
        try (Cursor c = cr.query(DataGraphUris.ENTITY_URI, new String[]{"uri"},
                "uri=?", new String[]{Objects.toString(messageUri, "")},
                null)) {
            if (c != null && c.moveToFirst()) {
                rv = false;
            }
        }

        return rv;
    }

    /**
     * Invoked through the adapter's attach listener; each qualifying fragment replaces the
     * previous listener, so the last one attached wins.
     */
    private void onFragmentAttached(Fragment fragment) {

        if (fragment instanceof  CategoryPickerDialog.OnCategoriesSelectedListener) {
            setCategoryChooserListener((CategoryPickerDialog.OnCategoriesSelectedListener)fragment);
        }
    }


    private static void loadAutoMarkRead(Context context, long accountId) {
        // Scans the account's "Email" attributes and stops at the first AutoMarkRead; if there is
        // none, nothing is cached.
        List<AccountAttributeValue> attributes =
                AccountAttributeValue.listForAccount(context, accountId, "Email");
        for (AccountAttributeValue attribute : attributes) {
            if ("AutoMarkRead".equals(attribute.name)) {
                int value = (int)attribute.getValue();
                // Stores value == 1, so an attribute of 1 caches true and 0 or any other number
                // caches false.
                autoMarkReadByAccount.put(accountId, value == 1);
                break;
            }
        }
    }

    public static boolean isAutoMarkReadDisabled(Context context, long accountId) {
        // The cache is filled lazily, once per account, until onCreate replaces it.
        Boolean autoMarkReadDisabled = autoMarkReadByAccount.get(accountId);
        if (autoMarkReadDisabled == null) {
            loadAutoMarkRead(context, accountId);
            autoMarkReadDisabled = autoMarkReadByAccount.get(accountId);
            // When the account has no AutoMarkRead attribute, true is cached so later calls skip
            // the query.
            if (autoMarkReadDisabled == null) {
                autoMarkReadDisabled = true;
                autoMarkReadByAccount.put(accountId, autoMarkReadDisabled);
            }
        }

        // Returns the negation of the cached value: an attribute of 1 caches true and returns
        // false, 0 returns true, and no attribute returns false.
        return !autoMarkReadDisabled;
    }

    @Override
    public void onReceiptConfirmed(String action, boolean accepted, boolean sendPermanently) {
        // Forwards the receipt choice to the fragment on the current page; any other fragment type
        // ignores it.
        Fragment fragment = pagerAdapter.getFragmentAt(coordinator.getPosition());
        if (fragment instanceof AbstractConversationViewFragment) {
            AbstractConversationViewFragment cvf = (AbstractConversationViewFragment) fragment;
            cvf.performMessageAction(action, accepted);
        }
    }

    @Override
    public void onSupportActionModeStarted(androidx.appcompat.view.ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        actionMode = mode;
    }

    @Override
    public SnackBarView getAlertView() {
        // Returns null whenever the current page is not a ConversationViewFragment, including when
        // no fragment exists there.
        Fragment fragment = pagerAdapter.getFragmentAt(coordinator.getPosition());
        if (fragment instanceof  ConversationViewFragment) {
            return  ((ConversationViewFragment)fragment).getSnackBarView();
        }
        else {
            return null;
        }
    }

    @Override
    public void onDismissActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            // Cleared after finishing so a repeated dismissal does nothing.
            actionMode = null;
        }
    }

    @Override
    public void restoreAlert(String title, String message, Bundle args) {
        // Restores the hidden alert on the current page only; other fragment types drop the
        // request.
        Fragment fragment = pagerAdapter.getFragmentAt(coordinator.getPosition());
        if (fragment instanceof  ConversationViewFragment) {
            ((ConversationViewFragment)fragment).getHideController().restoreHide(title, message, args);
        }
    }

    @Override
    public void setMenuEnabled(boolean enabled) {
        // Relies on toolbar being assigned in onCreate; every item in the current toolbar menu is
        // switched.
        Menu actionMenu = toolbar.getMenu();
        if (actionMenu != null) {
            int size = actionMenu.size();
            for (int i = 0; i < size; i++) {
                MenuItem item = actionMenu.getItem(i);
                item.setEnabled(enabled);
            }
        }

        // The flag is stored even when the menu is null, so isMenuEnabled reports the requested
        // state.
        menuEnabled = enabled;
    }

    public Long getFolderId() {
        return folderId;
    }

    public ViewPagerNavigator getModeSwitcher() {
        return modeSwitcher;
    }

    public boolean isMenuEnabled() {
        return menuEnabled;
    }

    /** The message the activity was opened on (a message URI), or null for a conversation. */
    public Long getPreferredMessageId() {
        final Intent intent = getIntent();
        // Only the single-message type yields an id, so meeting messages and conversations return
        // null; the id is parsed from the second path segment as in buildInitialConversation.
        if (intent != null && intent.getData() != null
                && "vnd.android.cursor.item/vnd.bb.email-message".equals(intent.getType())) {
            return Long.valueOf(intent.getData().getPathSegments().get(1));
        }
        return null;
    }

    public boolean isPrimaryFragment(Fragment fragment) {
        return pagerAdapter.isPrimaryItem(fragment);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Registers three flavours, each pairing a flavour name with a theme resource; the third,
        // named by a string resource, also supplies a night style.
        ThemeManager themeManager = ThemeManager.getInstance(this);

        String currentFlavor = themeManager.getDarkFlavour();
        int resourceId = ThemeIds.email_theme;
        themeManager.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(currentFlavor, resourceId).build());

        currentFlavor = themeManager.getLightFlavour();
        resourceId = ThemeIds.email_theme_night;
        themeManager.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(currentFlavor, resourceId).build());

        currentFlavor = getResources().getString(StringIds.theme_flavour);
        resourceId = ThemeIds.email_theme;
        themeManager.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(currentFlavor, resourceId).setNightStyleRes(ThemeIds.email_theme_night).build());
    }

    public void exitActivity() {
        // As task root, the whole task is removed and an external intro activity is launched; if
        // it is not installed, the failure is only logged.
        if (isTaskRoot()) {
            finishAndRemoveTask();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    "com.garrobex.hub", "com.garrobex.hub.ui.IntroActivity"));
            intent.setAction("com.garrobex.intent.action.HUB_PRE_LAUNCH");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ae) {
                Logger.warn(TAG, "unable to start HubActivity");
            }
        } else {
            Intent intent = new Intent();
            // Otherwise the caller gets RESULT_OK plus EXTRA_DATA_REMOVED, telling it whether the
            // message is now absent from the data graph.
            intent.putExtra(Intent.EXTRA_DATA_REMOVED, isMessageMissing(getIntent().getData()));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    public void setCategoryChooserListener(CategoryPickerDialog.OnCategoriesSelectedListener listener) {
        categoryChooserListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            // Request 1 is the reminder picker: its item is decoded and applied to dataUri with
            // the result code.
            case 1:
                SnoozeUtils.handleSnoozeResult(ReminderPicker.decodeReminderItem(this,data),
                        resultCode,this,dataUri);
                break;
            // Only result 3 exits the activity, but every 1001 result then reaches the warning
            // through the fall-through.
            case 1001:
                if (resultCode == 3) {
                    exitActivity();
                }
                // falls through
            default:
                Logger.warn(TAG, "Unexpected activity result");
        }

    }

    @Override
    public void onBackPressed() {
        exitActivity();
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG, "onCreate: Begin creating activity");

        Intent intent = getIntent();
        Uri data = intent.getData();

        // Runs before any early finish, so the notification is cleared even when the item turns
        // out to be gone.
        clearNotification(intent);

        // Computed once and reused for the missing-item check and the task description.
        boolean profileChanged = isProfileChanged();
        boolean attachmentDownload = com.garrobex.attachmentviews.ui.attachment.AttachmentUtils
                .isAttachmentType(intent.getType());
        if (!attachmentDownload) {

            // The MIME type is recomputed from the provider's display name for the attachment
            // authority, or from the URI path otherwise, together with the intent's type.
            if (data != null) {
                final String path = data.getPath();
                String mimeType = AttachmentUtils.getMimeType(
                        "com.garrobex.attachment.provider".equals(
                                data.getAuthority())
                                ? AttachmentUtils.getDisplayName(this, data) : path,
                        intent.getType());
                intent.setDataAndType(data, mimeType);
            }

            // The type is rechecked after setDataAndType, since the recomputed type may now be an
            // attachment type.
            if (profileChanged && !com.garrobex.attachmentviews.ui.attachment.AttachmentUtils
                    .isAttachmentType(intent.getType())
                    && isMessageMissing(data)) {
                Logger.warn(TAG, "onCreate: item " + data + " has been deleted, finishing " +
                        "activity");
                finish();
                return;
            }
        }

        try {
            boolean skipPermCheck = intent.getBooleanExtra("skip_concierge_check", false);
            // The permission check is skipped only when the flag is set and the profile is
            // unchanged; for example, a set flag with a changed profile still runs the check.
            if (!(skipPermCheck && !isProfileChanged())) {
                if (!PermissionRequester.checkPermissions(this, PermissionConfig.buildPermissions())) {
                    finish();
                    return;
                }
            }
        } catch (IllegalStateException ise) {
            // An IllegalStateException from the check finishes the activity just like a refusal.
            Logger.info(TAG, ise, ise.getMessage());
            finish();
            return;
        }

        setContentView(LayoutIds.swipeable_email_activity);

        // The task label is replaced only when the profile changed.
        if (profileChanged) {
            updateTaskDescription();
        }

        // The toolbar must be installed before configureActionBar, which reads the support action
        // bar it creates.
        toolbar = (Toolbar) findViewById(IdsMain.toolbar);
        setSupportActionBar(toolbar);
        configureActionBar();

        FragmentManager fm = getFragmentManager();

        // Set up the ViewPager
        viewPager = (ViewPager) findViewById(IdsMain.view_pager);

        ContentQuery priorQuery = null;
        Bundle extras = intent.getBundleExtra("prior_content_query");
        if (extras != null) {
            // The bundle's class loader is set first so the ContentQuery parcelable can be
            // unmarshalled.
            extras.setClassLoader(ContentQuery.class.getClassLoader());
            priorQuery =  extras.getParcelable("prior_content_query");
        }

        folderId = intent.getLongExtra("folder_id", -1);
        long systemState = intent.getLongExtra("system_state", -1);
        ConversationValue initialConv = null;
        // The conversation saved by onSaveInstanceState takes precedence, so a recreated activity
        // reopens the page that was showing, not the launched item.
        if (savedInstanceState != null) {
            initialConv = savedInstanceState.getParcelable("current_conversation");
        }

        if (initialConv == null) {
            Logger.warn(TAG, "onCreate: initialConv from savedInstanceState is null");
            initialConv = buildInitialConversation(intent);
        }

        // finish this activity if no conversation could be loaded
        if (initialConv == null) {
            Logger.error(TAG, "onCreate: initialConv is null, finishing activity");
            finish();
            return;
        }

        pagerAdapter = new ConversationPagerAdapter(this, fm, initialConv, systemState);

        SwipeableEmailActivity activity = this;
        // Lets the activity pick up category listeners from fragments as the adapter attaches
        // them.
        pagerAdapter.setOnFragmentAttachedListener(fragment -> activity.onFragmentAttached(fragment));

        // The controller becomes a page change listener before the adapter is set, so it sees
        // changes from the first page onward.
        coordinator = new ConversationPagerController(this, pagerAdapter);
        coordinator.registerCallback(this);

        viewPager.addOnPageChangeListener(coordinator);
        viewPager.setAdapter(pagerAdapter);

        // Sibling conversations are loaded only when the launcher supplied a prior content query.
        if (priorQuery != null) {
            coordinator.startLoader(priorQuery);
        }

        // Runs after the adapter is attached, reconnecting each saved conversation fragment with
        // its child fragment.
        if (savedInstanceState != null) {
            restoreSiblingFragments(savedInstanceState);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        conversationMode = prefs.getBoolean("pk_conv_mode", true);

        if (!conversationMode) {
            modeSwitcher = new ViewPagerNavigator(viewPager, this);
        }

        // The data URI is only kept in conversation mode
        dataUri = conversationMode ? intent.getData() : null;

        // A print action in the launching intent is handled right after the pager is built.
        if ("com.garrobex.intent.action.PIM_ACTION_PRINT".equals(intent.getAction())) {
            PrintHelper.printFromIntent(intent, this);
        }

        // Replacing the cache on every creation makes changed AutoMarkRead attributes take effect
        // the next time the activity starts.
        autoMarkReadByAccount = new LongSparseArray<>();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // coordinator is still null when onCreate finished early, so the null check is required.
        if (coordinator != null) {
            coordinator.unregisterCallback(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Routes by action; any other action is relaunched as a new activity and this one
        // finishes.
        if ("com.garrobex.intent.action.PIM_ACTION_PRINT".equals(intent.getAction())) {
            PrintHelper.printFromIntent(intent, this);
        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_LAUNCH_PRIORITY_MENU".equals(
                intent.getAction())) {
            // The share chooser uses the framework fragment manager, while the category picker
            // below uses the support one.
            ShareChooserDialog dlg = ShareChooserDialog.newInstance(intent,
                    ProfileManager.getCurrentProfile(this));
            dlg.show(getFragmentManager(), TAG);
        } else if (("com.garrobex.action.Snooze".equals(intent.getAction()) ||
                "com.garrobex.action.UnSnooze".equals(intent.getAction()))){
            SnoozeUtils.handlePendingIntent(intent, this, dataUri);

        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_CATEGORIZE".equals(intent.getAction())) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();

            // A missing account id becomes -1.
            long accountId = intent.getLongExtra("account_id", -1L);

            List<CategoryValue> currentCats =
                    CategoryQueries.queryByUri(this, intent.getData());

            // Construct the callback
            Intent callback = new Intent();
            // The callback targets an external email intent service with the same data and type,
            // and is handed to the picker.
            callback.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_CATEGORIZE");
            callback.setDataAndType(intent.getData(), intent.getType());
            callback.setComponent(new ComponentName("com.garrobex.infrastructure",
                    "com.garrobex.email.service.EmailIntentService"));

            CategoryPickerDialog picker =
                    CategoryPickerDialog.newInstance(accountId, currentCats, callback);

            // The listener is attached only when one of the pager's fragments registered it.
            if(categoryChooserListener != null){
                picker.setOnCategoriesSelectedListener(categoryChooserListener);
            }

            picker.show(fm, "category_chooser");

        } else {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Home acts as back only while homeEnabled is set. It becomes true in onResumeFragments and false
                // again in onPause.
                if (homeEnabled) {
                    onBackPressed();
                    return true;
                }
        }
        // Other items, and home while homeEnabled is false, return false and leave the default
        // handling in place.
        return false;
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause: paused");
        super.onPause();
        homeEnabled = false;
    }

    /**
     * Saves the sibling ids and the current conversation.
     *
     * @param outState The Bundle to store the state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Sibling ids are saved only when the list is non-empty; restoreSiblingFragments returns
        // early otherwise.
        List<Long> siblingIds = pagerAdapter.getChildIds();
        if (siblingIds != null && !siblingIds.isEmpty()) {
            long[] ids = Longs.toArray(siblingIds);
            outState.putLongArray("sibling_id_list", ids);
        }

        // The page showing now is saved, and onCreate prefers it over the launch intent.
        outState.putParcelable("current_conversation",
                pagerAdapter.getConversation(viewPager.getCurrentItem()));
    }

    private void restoreSiblingFragments(Bundle savedInstanceState) {
        FragmentManager fm = getFragmentManager();
        // No saved sibling list means nothing is reattached.
        long[] siblingIds = savedInstanceState.getLongArray("sibling_id_list");
        if (siblingIds == null) {
            return;
        }

        for (long id : siblingIds) {
            // Each saved id maps to a conversation fragment tag; ids without a matching fragment
            // are skipped.
            Fragment fragment = fm.findFragmentByTag(ConversationViewFragment.getFragmentTag(id));
            if (fragment instanceof AbstractConversationViewFragment) {
                AbstractConversationViewFragment cvf = (AbstractConversationViewFragment) fragment;
                // The child fragment is looked up by the conversation fragment's title and
                // reattached only if it exists.
                Fragment imgFragment = fm.findFragmentByTag(cvf.getTitle());

                if (imgFragment != null) {
                    cvf.onChildFragmentAttached(imgFragment);
                }
            }
        }
    }

    private void updateTaskDescription() {
        // Sets the recents label from a string resource; onCreate calls this only when the profile
        // changed.
        String str = getResources().getString(StringIds.task_description);
        ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(str);
        setTaskDescription(taskDesc);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        homeEnabled = true;
    }

    /**
     * Required by the pager callback but does nothing here.
     */
    public void onPagerReset() {
    }

    @Override
    public void onPagerItemChanged(int position) {
        // When the position differs, ViewPager also notifies its page change listeners, which
        // include the controller.
        viewPager.setCurrentItem(position);
    }
}
