/*
 * Shows one call group. On creation it clears the notification that launched it, marks the group
 * read, and starts two loaders keyed by the group URI from the intent data. Loader 1 queries the
 * entity URI for the group's summary row, which feeds the contact fragment and then the menu
 * lookup that wires the fragment's buttons. Loader 2 loads the group's calls into the list
 * controller that getSearchListener creates on demand; if it finds no rows, the screen closes.
 * When a loader resets, its consumers receive null.
 */
package com.garrobex.hub.calllog;

import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import app.attachment3.CallLogUtils;
import app.avatar.CallLogListController;
import app.avatar.EntityCallsLoader;
import app.bootstrap.PermissionUtils;
import app.datagraph.DataGraphUris;
import app.log.Logger;
import app.log.NotificationHelper;
import appbar.AppBarCompatActivity;

import com.garrobex.common.ui.list.BbListFragment;
import com.garrobex.hub.R;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;

import search.SearchHost;
import search.SearchListener;

import menu.MenuService;

import provider.CallLogProjections;

import java.util.List;

/**
 * Activity for showing call details for a given call group.
 * <p>
 * A fragment at the top shows the other party's details, their contact
 * icon and buttons for call and SMS, and a list below shows the history.
 */
public class CallDetailsActivity extends AppBarCompatActivity implements SearchHost.Provider, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set from the layout in onCreate; both loader callbacks for id 1 use it.
     */
    private CallContactDetailsFragment contactDetailsFragment;
    private CallLogListController detailsAdapter;
    /**
     * Taken from the intent data in onCreate; it is the key both loaders and the menu request use.
     * accountId stays null when the intent has no account_id extra.
     */
    private Uri groupUri;
    private String groupUriString;
    private String accountId;

    /**
     * Clears the notification related to this call log
     *
     * @param notificationIntent the intent that was used to start this activity
     */
    private void sendNotificationClear(Intent notificationIntent) {
        if (notificationIntent == null) {
            return;
        }
        // A missing extra reads as 0, so only an intent that carries a positive id and a data URI
        // sends a clear.
        int notificationId = notificationIntent.getIntExtra("com.garrobex.intent.extra.NOTIFICATION_ID", 0);
        if (notificationId > 0) {
            // Create an intent to send to the notification service to clear this notification
            Uri uri = notificationIntent.getData();
            if (uri != null) {
                long accountId = notificationIntent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", 0);
                Intent clearIntent = new Intent("com.garrobex.intent.action.PIM_NOTIFICATION_CLEAR");
                // The clear request names the notification service by component and passes the
                // intent's data URI as the message to clear.
                clearIntent.setComponent(new ComponentName(
                        "com.garrobex.hub",
                        "com.garrobex.hub.notifications.NotificationService"));
                clearIntent.putExtra("com.garrobex.intent.extra.MESSAGE_URI", uri.toString());
                clearIntent.putExtra("com.garrobex.intent.extra.ACCOUNT_ID", accountId);
                NotificationHelper.startForegroundServiceSafely(this, clearIntent);
            }
        }
    }

    /**
     * Builds a menu request for the group URI with the call group type. The raw system_extras
     * column is attached only when it parses into an entry. The request then asks the menu service
     * for items with flag value 4, which the fragment binds to its buttons. A null or empty cursor
     * gives a request with no extras.
     */
    private void updateMenuItems(Cursor cursor) {
        RequestedItem requestedItem = new RequestedItem(groupUri, "vnd.android.cursor.dir/vnd.blackberry.callGroup");
        if (cursor != null && cursor.moveToFirst()) {
            // Add the system extras only when an entry can be read from them.
            CallLogUtils.CallLogEntry calls = CallLogUtils.fromSystemExtras(cursor);
            if (calls != null) {
                Bundle extras = new Bundle();
                extras.putString("system_extras",
                        cursor.getString(cursor.getColumnIndex("system_extras")));
                requestedItem.setExtras(extras);
            }
        }
        MenuService service = new MenuService();
        service.addRequestedItem(requestedItem);
        List<MenuItemDetails> menuItems = service.getMenuItemsWithFlags(this, 4);
        contactDetailsFragment.setMenuItems(menuItems);
    }

    private void initLoaders(Intent intent) {
        CallLogUtils.markRead(this, groupUri);

        groupUriString = groupUri.toString();
        // The hub's row hands the account as a number (ItemListUIDelegate.onItemLoaded).
        accountId = intent.hasExtra("account_id") ? String.valueOf(intent.getExtras().get("account_id")) : null;
        Bundle loaderArgs = new Bundle();
        loaderArgs.putString("group_uri_string", groupUriString);
        // initLoader reuses an existing loader with the same id instead of starting a new one;
        // both share the same args.
        getLoaderManager().initLoader(1, loaderArgs, this);
        getLoaderManager().initLoader(2, loaderArgs, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the required permissions the activity closes before reading any call data.
        if (!PermissionUtils.ensurePermissions(this)) {
            finish();
            return;
        }

        Intent intent = getIntent();

        // Call to clear notification
        sendNotificationClear(intent);

        setContentView(R.layout.calllog_activity_call_details);

        // Looked up through the support fragment manager, since the fragment extends the androidx
        // Fragment.
        contactDetailsFragment =
                (CallContactDetailsFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.contactDetailsFragment);

        BbListFragment fragment = (BbListFragment) getFragmentManager().findFragmentById(R.id.listFragment);
        if (fragment != null) {
            fragment.setChoiceEnabled(false);
            fragment.setDividersEnabled(false);
        }

        // groupUri is always null at this point in a new instance, so this block runs on every
        // creation; a missing data URI ends the activity.
        if (groupUri == null) {
            groupUri = intent.getData();

            // No call group URI was provided - leave
            if (groupUri == null) {
                Logger.warn("CallDetailsActivity", "onCreate(): Activity created with no URI specified.  Closing");
                finish();
                return;
            }

            initLoaders(intent);
        }

        setTitle(R.string.hub_call_log_details_title);
    }

    @Override
    public SearchListener getSearchListener(int position) {
        if (detailsAdapter == null) {
            detailsAdapter = new CallLogListController(this, groupUriString);
        }
        return detailsAdapter;
    }

    @Override
    protected void onSupportActionBarReady(androidx.appcompat.app.ActionBar actionBar) {
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader loader;
        switch (id) {
            case 1:
                String selection = CallLogProjections.SELECT_URI_SELECTION;
                String[] selectionArgs = new String[]{
                        accountId,
                        "vnd.android.cursor.dir/vnd.blackberry.callGroup",
                        groupUriString};
                String orderBy = "duid";
                loader = new CursorLoader(
                        this,
                        DataGraphUris.ENTITY_URI,
                        CallLogProjections.MESSAGE_COUNT_PROJECTION,
                        selection,
                        selectionArgs,
                        orderBy);
                break;
            default:
                loader = new EntityCallsLoader(this, accountId,
                        args.getString("group_uri_string"));
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                // The fragment binds the cursor first; updateMenuItems then moves to the first row
                // again itself.
                contactDetailsFragment.setCursor(cursor);
                updateMenuItems(cursor);
                break;
            case 2:
                // A calls result with no rows leaves nothing to show, so the activity closes.
                if (cursor == null || !cursor.moveToFirst()) {
                    finish();
                } else {
                    detailsAdapter.setCursor(cursor);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 1:
                // Passing null makes the fragment close its cursor and makes the menu request go
                // out without extras.
                contactDetailsFragment.setCursor(null);
                updateMenuItems(null);
                break;
            case 2:
                detailsAdapter.setCursor(null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // finishAndRemoveTask also removes this task from the recents list; super.onBackPressed
        // then runs on an activity that is already finishing.
        finishAndRemoveTask();
        super.onBackPressed();
    }

    @Override
    public int getTitleAppearance() {
        return R.style.appbar_TextAppearance_Title;
    }
}
