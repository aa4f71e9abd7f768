/*
 * Runs a remote message search described by a URI and shows its results in a list backed by a
 * local search folder. onCreate reads the terms and account from the intent or saved state; once
 * essential permissions are granted, initSearch creates the folder and starts the first page, and
 * a worker thread waits for the service connection before sending the filter. A content observer
 * on the folder cursor follows the folder state, while a 40-second timer ends the spinner if no
 * idle state arrives. Spinner visibility and searchStartTime together act as the "search running"
 * flag for paging, saving and restoring.
 */
package com.garrobex.hub.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.alert.AlertMessage;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.common.ui.list.BbListFragment;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.message.service.MessageFilter;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileValue;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;
import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertDuration;
import com.garrobex.widget.alertview.AlertListener;
import com.garrobex.widget.alertview.AlertView;
import com.garrobex.widget.alertview.PredefinedAlert;

import app.alert.AlertBannerManager;
import app.attachment.AttachmentService;
import app.bootstrap.PermissionUtils;
import ixtevex.RemoteSearchListDelegate;
import app.query.QueryClauses;
import app.data.FolderQueries;
import filing.AbstractSnackBarCallback;
import app.list.item.ItemListController;
import app.adapter.ListController;
import search.SearchHost;
import search.SearchListener;
import app.log.DeviceUtils;
import app.log.Logger;
import app.log.StringFallbacks;
import permissions.PermissionCallback;
import app.attachment3.ProfileValueObserver;
import provider.FolderContract;
import provider.ItemColumns;
import provider.ItemContract;
import provider.SearchUris;
import data.query.ContentQueryBuilder;
import app.reminder.ReminderValue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Search activity for remote search
 */
public class RemoteSearchActivity extends AppCompatActivity
        implements SearchHost.Provider, PerspectiveView, RemoteSearchListDelegate.FetchMoreListener,
            PermissionCallback, ProfileValueObserver.ValueListener {

    private static final String LOG_TAG = "RemoteSearchActivity";
    /**
     * Milliseconds a search may show the spinner before the timer switches to the no-results
     * state. initSearch also uses it as the base when it computes the time left after recreation.
     */
    private static final long REMOTE_SEARCH_TIMEOUT = 40000L;
    /**
     * Sent as the filter limit. onFetchMoreRequested advances searchOffset by this amount, so
     * pages start at offsets 0, 25, 50 and so on.
     */
    private static final int PAGE_SIZE = 25;
    private static final int MINIMUM_SEARCH_TERM_LENGTH = 3;
    private static final String REMOTE_SEARCH_FRAGMENT_TAG = "remote_search_fragment";
    private static final String FOLDER_ID_SUFFIX = "remotesearchfolder";

    private SettingsPreferences settingsStore;
    private RemoteSearchListDelegate searchAdapter;
    private ProgressBar progressBar;
    /**
     * Wall-clock start of the running search, or -1 when none runs. It is saved across recreation
     * and reset by showEmptyState.
     */
    private long searchStartTime = -1;
    private BbListFragment listFragment;
    private Timer timeoutTimer;
    private final Handler mainHandler = new Handler();
    private AlertView alertView;

    private ContentObserver folderObserver = null;
    /**
     * Tint from the profile observer or the theme. 0 means unresolved, so a real color value of 0
     * is resolved again on each use.
     */
    private int ribbonTintColor = 0;
    Bundle savedState;
    /**
     * Created in initSearch. When finishing, onDestroy ends the search through it, and it is
     * always disconnected there.
     */
    AttachmentService remoteSearchClient;
    boolean wasStarted;

    Cursor folderCursor = null;
    long accountId;
    long sourceFolderId;
    Uri searchUri = null;
    /**
     * Id string of the local search folder, null until restored in onCreate or created in
     * initSearch. startRemoteSearch parses it as a number.
     */
    String folderId = null;
    int searchOffset = 0;
    boolean resumed;
    String searchText = null;
    int searchFields = 0;

    private void setStatusBarTint(boolean enabled) {
        if(enabled) {
            // Resolve the tint color once.
            if(ribbonTintColor == 0) {
                TypedValue typedValue = new TypedValue();
                Theme theme = getTheme();
                theme.resolveAttribute(R.attr.appbar_ribbonTintColor, typedValue, true);
                ribbonTintColor = typedValue.data;
            }
            getWindow().setStatusBarColor(ribbonTintColor);
        } else {
            // Reset the status bar color after a short delay.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getWindow().setStatusBarColor(0);
                }
            }, 400L);
        }
    }

    /**
     * Builds the list query for the search folder: rows of the search-authority attachments URI
     * whose folder_id matches, with folder and account also passed as URI parameters, ordered by
     * collated ascending timestamp. getQuery calls it with the current fields.
     */
    protected static ContentQuery createSearchQuery(String folderId, long accountId) {
        ContentQueryBuilder builder = new ContentQueryBuilder();
        builder.setProjection(ItemColumns.PROJECTION)
                .setUri(SearchUris.withSearchAuthority(ItemContract.Attachments.CONTENT_URI))
                .where(QueryClauses.equalTo("folder_id", folderId))
                .appendQueryParameter("remote_search_folder_id", folderId)
                .appendQueryParameter("account_id", String.valueOf(accountId))
                .orderByAscCollated("timestamp");
        return builder.build();
    }

    private void startRemoteSearch(boolean append) {

        // When appending, the timestamp of the newest row already in the search folder is sent as
        // end_date. If the folder has no rows, or for a first search, both dates stay -1 and
        // buildMessageFilter omits them.
        long latestTimestamp = -1;
        if (append) {
            MessageValue v = getLatestMessage(RemoteSearchActivity.this, accountId, Long.valueOf(folderId));
            if (v != null) {
                latestTimestamp = v.timestamp;
            }
        }

       final MessageFilter filter = buildMessageFilter(searchText, sourceFolderId, Long.valueOf(folderId), PAGE_SIZE, searchOffset,
                -1, latestTimestamp, searchFields);

        // Registering before the search is sent lets this search's folder state changes reach the
        // observer. The call does nothing while an observer is already registered.
        registerFolderObserver();

        Logger.debug(LOG_TAG, "Show progress bar spinner doRemoteSearch()");
        showProgress();
        // The start time lets onSaveInstanceState and initSearch resume the remaining timeout
        // after recreation.
        searchStartTime = System.currentTimeMillis();
        startTimeout(REMOTE_SEARCH_TIMEOUT);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms on this worker thread until the client connects, the spinner
                // is hidden (by the timeout or a finished search) or the activity is destroyed. An
                // interrupt is only printed, and the loop continues.
                while (!remoteSearchClient.isConnected() && progressBar.getVisibility() == View.VISIBLE &&
                        !isDestroyed()) {
                    try {
                        Thread.sleep(100);

                        Logger.debug(LOG_TAG, "Waiting for messaging service to connect2");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // If the loop ended without a connection, the search is never sent, and the
                // spinner is left to the timeout or to destruction.
                if (remoteSearchClient.isConnected()) {

                    Logger.debug(LOG_TAG, "Starting remote search.....");
                    try {
                        remoteSearchClient.startSearch(accountId, filter);

                    } catch (AttachmentService.ServiceException e) {
                        Logger.warn(LOG_TAG, "Failed to start remote search", e);

                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Queries the search folder row and keeps the open cursor in folderCursor, which
     * registerFolderObserver watches and onDestroy closes.
     */
    private void loadFolderState(){
        ContentQueryBuilder builder = new ContentQueryBuilder();
        builder.setProjection(FolderContract.Folder.FULL_PROJECTION)
                .setUri(FolderContract.Folder.NOTIFY_URI)
                .where(QueryClauses.equalTo("_id", folderId));
        ContentQuery query = builder.build();
        folderCursor = getContentResolver().query(query.getUri(), query.getProjection(), query.getSelection(),
                query.getSelectionArgs(), query.getSortOrder());

        if(folderCursor != null && folderCursor.moveToFirst()){
            FolderValue values = new FolderValue(folderCursor);
            // State 0 hides the spinner without no-results text. State 1 shows it only while
            // searchStartTime marks a running search. Other states, or a missing row, leave the
            // view unchanged.
            if (values.state == 0L) {
                Logger.debug(LOG_TAG, "Hide progress bar spinner");
                showEmptyState(true);
            } else if (values.state == 1L) {
                if(searchStartTime >= 0) {
                    Logger.debug(LOG_TAG, "Show progress bar if state is syncing");
                    showProgress();
                }
            }
        }
    }

    /**
     * Dates are added only when 0 or more. Example: query "invoice", pageSize 25, offset 50, start
     * -1 and end 5000 give the text, both folder ids, limit, offset, search_field and end_date
     * criteria, but no start_date.
     */
    protected static MessageFilter buildMessageFilter(String query, long sourceFolderId,
                                                      long remoteSearchFolderId, int pageSize,
                                                      int offset, long dateFilterStart, long dateFilterEnd, int fields) {

        MessageFilter filter = new MessageFilter();
        filter.addStringCriterion("_text", query);
        filter.addNumberCriterion("src_folder_id", sourceFolderId);
        filter.addNumberCriterion("dst_folder_id", remoteSearchFolderId);
        filter.addNumberCriterion("limit", pageSize);
        filter.addNumberCriterion("offset", offset);
        filter.addNumberCriterion("search_field", fields);

        if (dateFilterStart > -1) {
            filter.addNumberCriterion("start_date", dateFilterStart);
        }

        if (dateFilterEnd > -1) {
            filter.addNumberCriterion("end_date", dateFilterEnd);
        }

        return filter;
    }

    /**
     * Reads the newest row of the search folder's messages (the last by ascending timestamp), or
     * null when it has none. The projection follows the tablet or phone layout. The cursor is
     * closed even when building the value throws.
     */
    protected static MessageValue getLatestMessage(Context context, long accountId, long folderId) {
        ContentQueryBuilder builder = new ContentQueryBuilder();
        builder
                .setProjection(DeviceUtils.isTabletLayout(context)
                        ? ItemContract.Messages.MESSAGES_TABLET : ItemContract.Messages.MESSAGES_PHONE)
                .setUri(ItemContract.Messages.MESSAGES).where(QueryClauses.equalTo("folder_id", folderId))
                .orderByAsc("timestamp");
        ContentQuery query = builder.build();

        Cursor messagesCursor = context.getContentResolver().query(
                query.getUri(),
                query.getProjection(),
                query.getSelection(),
                query.getSelectionArgs(),
                query.getSortOrder());

        if (messagesCursor == null) {
            return null;
        }
        try {
            if (!messagesCursor.moveToLast()) {
                return null;
            }
            return new MessageValue(messagesCursor);
        }
        finally {
            messagesCursor.close();
        }
    }

    // Bit mask of the fields that carry a search term.
    protected static int computeSearchFields(String mixedFields, String to, String from, String cc, String subject, String body) {

        // Bits: mixed 1, from 2, to 4, cc 8, subject 0x20, body 0x40; 0x10 is never set, and null
        // or empty values set no bit. Example: with only to and subject non-empty, the mask is 4 |
        // 0x20 = 0x24 (36).
        int fields = 0;

        if(mixedFields != null && !mixedFields.equals("")) {
            fields |= 1;
        }
        if(to != null && !to.equals("")) {
            fields |= 4;
        }
        if(from != null && !from.equals("")) {
            fields |= 2;
        }
        if(cc != null && !cc.equals("")) {
            fields |= 8;
        }
        if(subject != null && !subject.equals("")) {
            fields |= 0x20;
        }
        if(body != null && !body.equals("")) {
            fields |= 0x40;
        }

        return fields;
    }

    private Drawable createAppbarBackground() {
        Drawable appBarBG = getDrawable(R.drawable.hub_appbar_background);
        // mutate gives this drawable its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        appBarBG.mutate();
        // Uses the stored tint when one is set. Otherwise it resolves the theme attribute here
        // without caching it in ribbonTintColor.
        if(ribbonTintColor != 0) {
            appBarBG.setColorFilter(ribbonTintColor, PorterDuff.Mode.MULTIPLY);
        } else {
            TypedValue typedValue = new TypedValue();
            Theme theme = getTheme();
            theme.resolveAttribute(R.attr.appbar_ribbonTintColor, typedValue, true);
            appBarBG.setColorFilter(typedValue.data, PorterDuff.Mode.MULTIPLY);
        }
        return appBarBG;
    }


    /**
     * A null or non-numeric syncData5 makes valueOf throw and leaves count at -1. Example: "12"
     * gives true, while "0", "" or "abc" give false.
     */
    private boolean isCountPositive(FolderValue values) {
        int count = -1;
        try {
            count = Integer.valueOf(values.syncData5);
        } catch(NumberFormatException e) {
            // Not a number; the count stays -1
        }

        return count > 0;
    }

    /**
     * Ends the searching display: the spinner hides and searchStartTime becomes -1, so later saves
     * and loadFolderState treat the search as over. With success false, the list also shows the
     * no-results text on the theme's empty-search background, which is transparent when the
     * attribute is unset.
     */
    private void showEmptyState(boolean success) {
        progressBar.setVisibility(View.GONE);
        searchStartTime = -1;

        if (!success) {
            listFragment.setEmptyText(getText(R.string.commonui_remote_search_no_results));

            TypedArray typedArray = getTheme().obtainStyledAttributes(
                    new int[] {R.attr.emptySearchBackground});

            int backgroundColor = typedArray.getColor(0, Color.TRANSPARENT);
            typedArray.recycle();
            listFragment.setEmptyState(true, backgroundColor);
        }
    }

    /**
     * Runs after permissions are granted. With saved state it resumes from the saved start time.
     * Example: a search started 15000 ms before recreation leaves 25000 ms, so the timer restarts
     * with 25000 and the observer is registered. A start of -1, or no time left, shows the idle
     * state. Without a restored folder id, it creates the search folder and sends the first page.
     */
    private void initSearch(Bundle savedInstanceState) {
        boolean observeFolder = false;
        boolean doRemoteSearch = false;

        if (savedInstanceState != null) {
            long elapsed = System.currentTimeMillis() - searchStartTime;
            long timeLeft = REMOTE_SEARCH_TIMEOUT - elapsed;

            if (searchStartTime < 0 || timeLeft <= 0) {
                Logger.debug(LOG_TAG, "Hide progress bar spinner onCreate()");
                showEmptyState(true);
            } else {
                observeFolder = true;
                Logger.debug(LOG_TAG, "Show progress bar spinner onCreate()");
                startTimeout(timeLeft);
                showProgress();
            }
        }

        // Messaging service client.
        remoteSearchClient = new AttachmentService(accountId, this);

        // Need to create a folder here as a place holder for the cursor to track the folder state
        if (folderId == null) {
            doRemoteSearch = true;
            folderId = FolderQueries.createSearchFolder(this, accountId, sourceFolderId,
                    FOLDER_ID_SUFFIX);
        }

        // Must follow the folder id assignment and precede observer registration, because the
        // observer attaches to the cursor this opens.
        loadFolderState();

        if(observeFolder) {
            registerFolderObserver();
        }

        if(doRemoteSearch) {
            startRemoteSearch(false);
        }

        // When onStart has already run, the list is reloaded and any held alert is shown here, now
        // that the folder id used by getQuery is set.
        if(wasStarted) {
            showAlertIfReady();
        }
    }

    // Watches the search folder's sync state.
    private synchronized void registerFolderObserver() {
        // The null check on folderObserver, made under the instance lock shared with
        // unregisterFolderObserver, keeps at most one observer on the cursor. Without a folder
        // cursor, nothing is registered.
        if (folderCursor != null && folderObserver == null) {
            // The Handler binds to the registering thread's looper, so onChange runs there. The
            // view updates inside expect that thread to be the main one.
            folderObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange);

                    Logger.debug(LOG_TAG, "mFolderCursor observer onChange called");
                    Cursor cursor = null;
                    try {
                        // Each change re-reads the folder row through a fresh cursor, which the
                        // finally block closes.
                        ContentQueryBuilder builder  = new ContentQueryBuilder();
                        builder.setProjection(FolderContract.Folder.FULL_PROJECTION)
                                .setUri(FolderContract.Folder.NOTIFY_URI)
                                .where(QueryClauses.equalTo("_id", RemoteSearchActivity.this.folderId));
                        ContentQuery query = builder.build();

                        cursor = getContentResolver().query(query.getUri(), query.getProjection(), query.getSelection(),
                                query.getSelectionArgs(), query.getSortOrder());
                        if (cursor != null && cursor.moveToFirst()) {
                            FolderValue values = new FolderValue(cursor);

                            // The idle state ends the search: the list reloads if started, the
                            // timeout is cancelled, syncData5 decides between results and the
                            // no-results text, and the observer is removed. Later changes are then
                            // ignored until the next page registers it again.
                            if (values.state == 0L) {
                                if(wasStarted) {
                                    showAlertIfReady();
                                }

                                Logger.debug(LOG_TAG, "Hide progress bar if state is not syncing");
                                cancelTimeout();
                                showEmptyState(isCountPositive(values));
                                unregisterFolderObserver();

                            } else if (values.state == 1L){
                                Logger.debug(LOG_TAG, "Show progress bar if state is syncing");
                                showProgress();
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            };

            // A registration failure is only logged; the timeout still ends the spinner.
            try {
                Logger.debug(LOG_TAG, "Register folder cursor observer");

                folderCursor.registerContentObserver(folderObserver);
            } catch (IllegalStateException ex) {
                Logger.error(LOG_TAG, "Register folder cursor observer failed: " + ex);
            }
        }
    }

    /**
     * Called from onStart, initSearch and the observer's idle branch. The alert view becomes
     * visible only when an alert was set or restored.
     */
    private void showAlertIfReady() {
        listFragment.reloadData("load search result");

        if(alertView != null && alertView.hasAlert()) {
            alertView.setVisibility(View.VISIBLE);
        }
    }

    private void setupAlert(Bundle savedInstanceState) {
        alertView = findViewById(R.id.alert);
        alertView.setGlobalAlertListener(new AlertListener() {

            @Override
            public void onAlertRemoved(Alert alert, RemovalReason removalReason) {
                // Only DISMISSED removals call dismissAlert, which clears and hides the view.
                if (removalReason.equals(RemovalReason.DISMISSED)) {
                    dismissAlert(AlertMessage.AlertSource.SEARCH);
                }
            }

            @Override
            public void onAlertEvent(Alert alert, AlertEvent alertEvent) {

            }

            @Override
            public void onAlertShown(Alert alert) {

            }
        });

        // Restores the alert that onSaveInstanceState stored under the same key.
        if(savedInstanceState != null) {
            Parcelable savedAlert = savedInstanceState.getParcelable("save_alert_state");
            if(savedAlert != null) {
                alertView.setCurrentAlert((Alert)savedAlert);
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.remote_search_title);
        toolbar.setBackground(createAppbarBackground());
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Besides showing the spinner, this replaces any no-results text with the searching message.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        listFragment.setEmptyText(getText(R.string.remote_search_searching));
    }

    /**
     * Any earlier timer is cancelled, so only one timeout is pending. Timer runs the task on its
     * own thread, so it posts to the UI thread before touching views, and on expiry the no-results
     * state is shown.
     */
    private void startTimeout(long timeout) {
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        timeoutTimer = new Timer();

        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(LOG_TAG, "Hide progress bar on timeout");
                        showEmptyState(false);
                    }
                });

            }
        }, timeout);
    }

    /**
     * Called when the folder reaches the idle state, so the pending timeout cannot replace the
     * result with the no-results text.
     */
    private void cancelTimeout() {
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Does nothing when no observer is registered, so both the observer's own removal and
     * onDestroy can call it.
     */
    private synchronized void unregisterFolderObserver() {
        if(folderCursor != null && folderObserver != null) {
            Logger.debug(LOG_TAG, "Unregister folder cursor observer");
            folderCursor.unregisterContentObserver(folderObserver);
            folderObserver = null;
        }
    }

    public String getSearchText() {
        return searchText;
    }

    @Override
    public ContentQuery getQuery() {
        // The query is rebuilt on each call from the current folderId and accountId.
        return createSearchQuery(folderId, accountId);
    }

    @Override
    public void showAlert(AlertMessage message) {
        // The banner takes its color scheme from the message mode, uses the long duration and
        // carries a close label.
        PredefinedAlert alert = new PredefinedAlert.Builder()
                .setColorScheme(AlertBannerManager.toPredefinedStyle(message.getMode()))
                .setIcon(message.getIconResourceId())
                .setText(message.getMessage())
                .setDuration(AlertDuration.LONG.getMillis())
                .setLabel(getApplicationContext().getString(
                        R.string.commonui_close))
                .build();

        alertView.setCurrentAlert(alert);
        alertView.setVisibility(View.VISIBLE);
    }

    @Override
    public SearchListener getSearchListener(int listId) {
        // Only the list owned by this activity's fragment gets the search delegate; any other list
        // id gets null.
        if (listId == listFragment.getListId()) {
            return searchAdapter;
        }

        return null;
    }

    @Override
    public void onPermissionsGranted(PermissionRequest permissionRequest) {
        Logger.info(LOG_TAG, "Hub essential permissions are granted. Continue RemoteSearchActivity");
        initSearch(savedState);
    }

    @Override
    public void onPermissionsDenied(PermissionRequest permissionRequest, RuntimePermission[] runtimePermissions) {
        Logger.info(LOG_TAG, "Hub essential permissions are not granted. Finish RemoteSearchActivity");
        // A denial leaves through onBackPressed, which also removes the task when this activity is
        // its root.
        onBackPressed();
    }

    @Override
    public void onFetchMoreRequested() {
        Logger.debug(LOG_TAG, "RemoteSearch handleMore()");

        // A visible spinner means a page is still in flight, so the request is dropped rather than
        // overlapping searches. Example: after the first page, the offset goes from 0 to 25 and
        // the appended search is sent with the newest result's timestamp.
        if(progressBar.getVisibility() != View.VISIBLE) {
            searchOffset += PAGE_SIZE;
            startRemoteSearch(true);
        } else {
            Logger.debug(LOG_TAG, "RemoteSearch ignored");
        }
    }

    @Override
    public boolean onMenuItemSelected(MenuItemDetails menuItemDetails) {
        return false;
    }

    @Override
    public void onValueChanged(long accountId, int color) {
        // Only stores the color, which takes effect on the next toolbar background or action-mode
        // tint. The account id argument is not checked.
        ribbonTintColor = color;
    }

    public void dismissAlert(AlertMessage.AlertSource source) {
        if(alertView != null) {
            alertView.clearAlert();
            alertView.setVisibility(View.GONE);
        }

    }

    @Override
    public void finish() {
        // overridePendingTransition has to follow finish() for the zero animations to apply to
        // this exit.
        super.finish();

        // Disable activity transition animations.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // The status bar returns to color 0 after a 400 ms delay on the main handler.
        setStatusBarTint(false);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);

        setStatusBarTint(true);

        try {
            // Make sure the background is colored
            Drawable appBarBG = createAppbarBackground();

            // Reaches the action mode's bar view through private AppCompat fields by reflection.
            // If the mode is another type or a field is absent, the catch below leaves the default
            // background in place.
            androidx.appcompat.view.SupportActionModeWrapper acm = (androidx.appcompat.view.SupportActionModeWrapper) mode;
            Field wrappedField = androidx.appcompat.view.SupportActionModeWrapper.class.getDeclaredField("mWrappedObject");
            wrappedField.setAccessible(true);
            androidx.appcompat.view.StandaloneActionMode wrappedMode = (androidx.appcompat.view.StandaloneActionMode) wrappedField.get(acm);
            Field viewField = androidx.appcompat.view.StandaloneActionMode.class.getDeclaredField("mContextView");
            viewField.setAccessible(true);
            View contextView = (View) viewField.get(wrappedMode);
            contextView.setBackground(appBarBG);

        } catch (Exception e) {
            // Ignored; the default background stays
        }
    }

    @Override
    public void onBackPressed() {
        // As task root, finishAndRemoveTask also removes the task from recents; otherwise only
        // this activity finishes.
        if (isTaskRoot()) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for initSearch, which runs from onPermissionsGranted rather than directly here.
        savedState = savedInstanceState;

	    // Reads the values written by onSaveInstanceState; save_timer defaults to -1, meaning no
	    // running search.
	    if (savedInstanceState != null) {
	        folderId = savedInstanceState.getString("save_folder_id");
	        searchUri = Uri.parse(savedInstanceState.getString("save_uri"));
	        searchText = savedInstanceState.getString("save_search_text");
	        searchFields = savedInstanceState.getInt("save_search_fields");
	        searchStartTime = savedInstanceState.getLong("save_timer", -1);
	    } else {
	        searchUri = getIntent().getData();
            if (searchUri != null) {
                // searchText is taken from these six values in this order through
                // StringFallbacks.firstNonEmpty, and computeSearchFields marks each non-empty one
                // in the bit mask.
                String mixedFields = searchUri.getQueryParameter("ALL_COLUMN");
                String to = searchUri.getQueryParameter("to_recipients");
                String from = searchUri.getQueryParameter("sender");
                String cc = searchUri.getQueryParameter("cc_recipients");
                String subject = searchUri.getQueryParameter("subject");
                String body = searchUri.getQueryParameter("body");
                searchText = StringFallbacks.firstNonEmpty(mixedFields,to,from,cc,subject,body);
                searchFields = computeSearchFields(mixedFields, to, from, cc, subject, body);
            } else {
                searchText = "";
                searchFields = 0;
            }
        }

        // Example: "ab" has length 2, below 3, so a toast shows and the activity finishes. The
        // return skips all later setup, leaving the views, fragment and client unset.
        if (TextUtils.isEmpty(searchText) || searchText.length() < MINIMUM_SEARCH_TERM_LENGTH) {
        	// Search terms should not be empty or too short. Exit here
        	Toast.makeText(this, R.string.remote_search_minimum_search_term_length,
        	        Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }

        setContentView(R.layout.activity_remote_search);

        setupAlert(savedInstanceState);

        progressBar = findViewById(R.id.progressBar1);
        progressBar.setIndeterminate(true);
        progressBar.setContentDescription(getText(R.string.remote_search_searching_description));


        FragmentManager fragmentManager = getFragmentManager();
        // After recreation, the fragment manager already holds the fragment under this tag, so it
        // is reused instead of a second one being added.
        listFragment = (BbListFragment)fragmentManager.findFragmentByTag(REMOTE_SEARCH_FRAGMENT_TAG);

        if (listFragment == null) {
            listFragment = new BbListFragment();

            fragmentManager.beginTransaction()
                    .add(R.id.list_container, listFragment, REMOTE_SEARCH_FRAGMENT_TAG)
                    .commit();
        }

        listFragment.setDividersEnabled(false);
        listFragment.setSelectorTargetViewId(R.id.list_item_card_content);

        // A missing or non-numeric account_id makes parseLong throw, and returning here skips the
        // permission check, so initSearch never runs and no search starts. A bad source_folder_id
        // below only becomes -1, and setup continues.
        try {
            accountId = Long.parseLong(searchUri.getQueryParameter("account_id"));
        } catch (NumberFormatException e) {
            Logger.error(LOG_TAG, "Account ID is not valid");
            accountId = -1;
            return;
        }

        ProfileValueObserver.getInstance(this).subscribe(accountId, this);
        settingsStore = new SettingsPreferences(getApplicationContext());
        ItemListController itemOptions = new ItemListController(this, settingsStore);
        searchAdapter = new RemoteSearchListDelegate(this, itemOptions, this, this);

        setupToolbar();
        try {
            sourceFolderId = Long.parseLong(searchUri.getQueryParameter("source_folder_id"));
        } catch (NumberFormatException e) {
            Logger.error(LOG_TAG, "source folder is not valid");
            sourceFolderId = -1;
        }
        // A grant continues in onPermissionsGranted, a denial in onPermissionsDenied.
        PermissionUtils.checkEssentialPermissions(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps its task from posting to a destroyed activity.
        if(timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        unregisterFolderObserver();
        if (folderCursor != null) {
            folderCursor.close();
        }

        // The service search is ended only when the activity is finishing. On recreation, the
        // saved folder id lets the new instance keep showing the same search.
        if(this.isFinishing()) {
            if (remoteSearchClient != null && remoteSearchClient.isConnected()) {
                try {
                    remoteSearchClient.endSearch(accountId, folderId);
                } catch (AttachmentService.ServiceException e) {
                    Logger.warn(LOG_TAG, "Failed to end remote search", e);
                }
            }
        }

        if(remoteSearchClient != null) {
            remoteSearchClient.disconnect();
        }

        dismissAlert(AlertMessage.AlertSource.SEARCH);
        alertView = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tint subscription is dropped while paused and taken again in onResume; onCreate also
        // subscribes before the first resume.
        ProfileValueObserver.getInstance(this).unsubscribe(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is never reset, so onStart reloads the list only on the first start.
        resumed = true;

        ProfileValueObserver.getInstance(this).subscribe(accountId, this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString("save_folder_id", folderId);
        // Keys match those read in onCreate; save_timer lets a recreated instance compute the
        // remaining timeout.
        savedInstanceState.putString("save_uri", searchUri.toString());
        savedInstanceState.putLong("save_timer", searchStartTime);
        savedInstanceState.putInt("save_search_fields", searchFields);
        savedInstanceState.putString("save_search_text", searchText);

        if(alertView != null && alertView.hasAlert()) {
            savedInstanceState.putParcelable("save_alert_state", alertView.getCurrentAlert());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!resumed) {
            showAlertIfReady();
        }

        // wasStarted lets initSearch and the observer's idle branch reload the list once the
        // activity has started.
        wasStarted = true;
    }

    public void onPermissionsResult(PermissionRequest request, RuntimePermission[] grantedPermissions) {

    }

    @Override
    public void applyProfile(String[] properties, ProfileValue value) {

    }

    // Interface callbacks not used by this activity.
    @Override
    public void performDelete(Intent intent, boolean hasDetails, ProfileValue profile) {

    }

    @Override
    public void showSnackBar(String message, String actionText, String undoText, AbstractSnackBarCallback callback) {

    }

    @Override
    public void showEntities(int type, List<Entity> entities, boolean multi, ReminderValue reminderValue) {

    }

    @Override
    public Perspective getPerspective() {
        return null;
    }

    @Override
    public void showPerspective(long type) {

    }

    @Override
    public void showPerspectiveItem(long id, Perspective perspective) {

    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void setCount(long count, int live) {

    }

    @Override
    public void setRange(long currentPosition, long totalCount) {

    }

    @Override
    public void setLoading(boolean isLoading) {

    }

    /**
     * These queries return fixed values: never active, always in selection mode, never empty, and
     * no perspective.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isSelectionMode() {
        return true;
    }


    @Override
    public void startIntent(Intent intent, boolean finish, ProfileValue value) {
        // A tapped result opens as in the hub (HubActivity.startIntent).
        if (finish) {
            startService(intent);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onAdapterRefreshed() {

    }

    @Override
    public void onAdapterChanged() {

    }


    @Override
    public boolean onActionItemSelected(MenuItemDetails item) {
        return false;
    }

    @Override
    public void finishSelection() {

    }

    @Override
    public void showDialog(String title, String message, String button, AbstractSnackBarCallback callback) {

    }

    @Override
    public void showPrompt(String title, String message, AbstractSnackBarCallback callback) {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void dispatch(HubActions.Action action, HubActions.Trigger trigger, HubActions.Origin origin, String itemId) {

    }

    @Override
    public void onItemsLoaded(int count, List<Entity> list, boolean suspended, ReminderValue reminderValue) {

    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void setSelectedId(long id) {

    }

    @Override
    public void setListener(Perspective.PerspectiveListener listener) {

    }
}
