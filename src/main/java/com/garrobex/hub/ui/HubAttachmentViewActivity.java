/*
 * Shows a searchable, sortable list of message attachments from a content provider, lets the user
 * select several and act on them, and works as a file picker when started with ACTION_GET_CONTENT.
 * buildQuery assembles the provider query from fixed exclusions, intent extras, the search text,
 * the priority option and the saved sort settings. onCreateLoader runs that query, and
 * onLoadFinished either builds a new AttachmentAdapter or swaps the cursor into the current one.
 * Together, searchState, searchText and the adapter's selection count decide which menu is
 * inflated, what the toolbar title says and what back does. reloadAttachments drops the adapter
 * and restarts the loader, so most user actions end in a fresh onLoadFinished. Activity results
 * that arrive before an adapter exists are parked in pendingResult and replayed after the next
 * load creates one.
 */
package com.garrobex.hub.ui;

import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MenuItemCompat;

import app.attachment.AttachmentValue;
import attachmentlist.AttachmentAdapter;
import attachmentlist.AttachmentCursorLoader;
import com.google.common.base.Preconditions;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.R;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.pim.appbar.PIMToolbarCompat;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.alertview.SnackBarView;
import com.garrobex.widget.listview.BBListView;
import filing.AbstractSnackBarCallback;
import app.query.CompoundFilter;
import app.query.FilterWrapper;
import app.query.QueryClauses;
import app.bootstrap.HideUtils;
import app.hubitem.ActionCallbacks;
import app.intent2.KeyboardUtils;
import app.log.Logger;
import provider.AccountContract;
import provider.AccountUris;
import provider.AttachmentContract;
import provider.MessageUris;
import data.query.ContentQueryBuilder;
import app.snackbar.SnackBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives loader callbacks for the attachment cursor and state changes from the adapter, treats
 * the search view's close button as back, and serves as the ActionCallbacks target for prompts,
 * dialogs and started intents.
 */
public class HubAttachmentViewActivity extends SnackBarActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AttachmentAdapter.AttachmentListener, SearchView.OnCloseListener, ActionCallbacks {
    private static final String TAG = "HubAttachmentViewActivity";
    /**
     * Intent extra holding an ArrayList of sender addresses, matched against the sender_address
     * column.
     */
    private static final String SENDER_FILTER = "filter_from_senders";

    private PIMToolbarCompat toolbar;
    private AttachmentAdapter adapter;
    /**
     * Headless fragment found or added under the tag "fragment_tag". It is handed to every new
     * adapter, and it keeps the search text across activity recreation through its sort key.
     */
    private AttachmentAdapter.StateFragment retainedFragment;
    private BBListView recyclerView;
    private SearchView searchView;
    /**
     * Null means no search is active. An empty string also adds no filter in buildQuery, but only
     * null makes reloadAttachments show the progress bar.
     */
    private String searchText = null;

    /**
     * Expected values are message_timestamp, name or sender; applySortOrder adds no ORDER BY for
     * any other value.
     */
    private String sortType = "message_timestamp";
    /**
     * Only the exact string "ascending" sorts ascending; every other value is treated as
     * descending.
     */
    private String sortOrder = "descending";
    /**
     * Set in onCreate for ACTION_GET_CONTENT launches. In this mode selections are returned to the
     * caller through setResult instead of being shared or saved.
     */
    private boolean filePickerMode = false;
    /**
     * Becomes true on the first finished load and false on a loader reset; it decides whether the
     * search menu item is visible.
     */
    private boolean dataLoaded = false;
    private TextView emptyText;
    private ImageView searchIcon;

    /**
     * Holds at most one deferred result for request codes 5000 or 2001. While one is waiting,
     * later results are not stored.
     */
    private PendingResult pendingResult;
    private View emptyView;
    private ProgressBar progressBar;

    /**
     * BROWSING means no search. SEARCHING means the search view is active and each typed change
     * reloads. SEARCH_INACTIVE means a search is paused because an item was opened or selected;
     * back, clearing the selection or resuming returns it to SEARCHING.
     */
    private enum SearchState {
        BROWSING,
        SEARCHING,
        SEARCH_INACTIVE
    }

    private SearchState searchState = SearchState.BROWSING;
    /**
     * Message whose attachments buildQuery leaves out. It is set from a hide result and cleared by
     * startIntent or applyProfile.
     */
    private String messageId;
    private HideUtils menuItemHelper;
    /**
     * Read from the priority_only extra in onCreate; when true, buildQuery adds the priority_state
     * clause.
     */
    private boolean priorityOnly = false;


    /**
     * Sets up the menu used when nothing is selected. It swaps in the sort icon as the overflow
     * icon, re-expands the search view with the saved text when searching, and labels the
     * sort-order item with the current direction.
     */
    private void prepareBrowseMenu(Menu menu) {
        Drawable overflowIcon = getDrawable(R.drawable.action_ic_sort_24dp);
        if (overflowIcon != null) {
            overflowIcon = androidx.core.graphics.drawable.DrawableCompat.wrap(overflowIcon);
            toolbar.setOverflowIcon(overflowIcon);
        }

        MenuItem item = menu.findItem(R.id.hubattachment_search);

        MenuItem sort_order = menu.findItem(R.id.hubattachment_sort_order);
        if (searchState.equals(SearchState.SEARCHING)) {
            if (searchText != null) {
                Logger.debug(TAG, "onPrepareOptionsMenu, forcing search text to be: %s", searchText);
                // Restores and submits the stored text, so the rebuilt search view shows the query
                // that is already filtering the list.
                searchView.setQuery(searchText, true);
                item.expandActionView();
            }
        }
        if (sortOrder.equals("ascending")) {
            sort_order.setTitle(R.string.hubattachment_sort_ascending);
        } else {
            sort_order.setTitle(R.string.hubattachment_sort_descending);
        }
    }

    /**
     * Releases the adapter and drops it, so onLoadFinished builds a new adapter from the new
     * cursor instead of swapping. restartLoader calls onCreateLoader again, and buildQuery then
     * reads the current search text, sort settings and messageId.
     */
    private void reloadAttachments() {
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        // The spinner is skipped while any search text exists, so it doesn't flash on each
        // keystroke.
        if (searchText == null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Loader id 0 is shared with initLoader in onCreate, so this replaces that same loader
        // rather than adding a second one.
        getLoaderManager().restartLoader(0, null, this);
    }

    private void exitToHub() {
        // When this activity is the task root, back would leave nothing underneath. The task is
        // removed and the intro activity is started with the pre-launch action so the user lands
        // on the main screen. If that activity can't be found, the failure is only logged.
        if (isTaskRoot()) {
            finishAndRemoveTask();
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.IntroActivity"));
            intent.setAction("com.garrobex.intent.action.HUB_PRE_LAUNCH");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.warn(TAG, "unable to start HubActivity");
            }
        } else {
            finish();
        }
    }

    /**
     * Packs the URIs of the selected attachments into one ClipData and returns it with read
     * permission. The first non-empty URI creates the clip and later ones are added as items. For
     * example, with three selected where the second has an empty uri, the clip holds two URIs and
     * one error is logged. A null selection list only logs, and the activity stays open.
     */
    private void returnSelectedAttachments() {
        ArrayList<MessageAttachmentValue> selectedAttachments = null;

        if (adapter != null) {
            selectedAttachments = adapter.getSelectedAttachments();
        }

        if (selectedAttachments == null) {
            Logger.error(TAG, "null ArrayList...Can't attach files.");
        } else {
            Intent returnData = new Intent();
            Logger.debug(TAG, "Filepicker:ok set the result %s", selectedAttachments.toString());

            ClipData clip = null;

            for (AttachmentValue selectedAttachment : selectedAttachments) {
                if (!TextUtils.isEmpty(selectedAttachment.uri)) {
                    Uri attachmentUri = Uri.parse(selectedAttachment.uri);
                    if (null == clip) {
                        clip = ClipData.newUri(getContentResolver(), null, attachmentUri);
                    } else {
                        ClipData.Item newItem = new ClipData.Item(Uri.parse(selectedAttachment.uri));
                        clip.addItem(newItem);
                    }
                } else {
                    Logger.error(TAG, "Empty uri for attachment %d", selectedAttachment.rowId);
                }
            }

            // Lets the caller read the content URIs in the clip even without its own access to the
            // provider.
            returnData.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            returnData.setClipData(clip);

            setResult(RESULT_OK, returnData);
            finish();
        }
    }


    /**
     * Used in picker mode when a tapped attachment finishes downloading while nothing is selected.
     * The single URI goes in the intent's data rather than in a clip. A null uri only logs, and
     * the activity stays open.
     */
    private void returnSingleUri(Uri uri) {
        if (uri == null) {
            Logger.error(TAG, "null URI...Can't attach file.");
        } else {
            Logger.debug(TAG, "Filepicker:ok set the result %s", uri.toString());
            Intent returnData = new Intent();
            returnData.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            returnData.setData(uri);
            setResult(RESULT_OK, returnData);
            finish();
        }
    }

    /**
     * Collapsing the search view clears the text and hands off to onBackPressed, which clears a
     * selection or leaves SEARCHING and reloads. Expanding the view enters search mode. Both
     * handlers return true so the expand or collapse goes ahead.
     */
    private void setupSearchExpandListener(MenuItem item) {
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapse Action View
                Logger.debug(TAG, "onMenuItemActionCollapse - set search text to NULL");
                searchText = null;
                onBackPressed();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Logger.debug(TAG, "onMenuItemActionExpand");
                return enterSearchMode();
            }
        });
    }

    /**
     * The download item shows when the selection needs downloading, and the save item when the
     * adapter says it can be saved. The adapter's share mode picks the share entries: 1 shows only
     * plain share; 2 shows the hybrid group and hides both single items; 3 shows the group, hides
     * plain share and leaves personal share as it was; any other value hides plain share and the
     * group.
     */
    private void updateShareMenuVisibility(Menu menu, MenuItem download, MenuItem save, MenuItem share, MenuItem share_personal) {
        download.setVisible(adapter.selectionNeedsDownload());
        save.setVisible(adapter.canSaveSelection());

        switch (adapter.getShareMode()) {
            case 1:
                share.setVisible(true);
                share_personal.setVisible(false);
                menu.setGroupVisible(R.id.hubattachment_share_hybrid_group, false);
                break;
            case 2:
                menu.setGroupVisible(R.id.hubattachment_share_hybrid_group, true);
                share.setVisible(false);
                share_personal.setVisible(false);
                break;
            case 3:
                share.setVisible(false);
                menu.setGroupVisible(R.id.hubattachment_share_hybrid_group, true);
                break;

            default:
                share.setVisible(false);
                menu.setGroupVisible(R.id.hubattachment_share_hybrid_group, false);
                break;
        }
    }

    /**
     * Each text change reloads only while SEARCHING, so results filter as the user types, and
     * changes arriving in other states are ignored. Submit stores the text and hides the keyboard
     * without reloading, because the change events already reloaded.
     */
    private void setupSearchQueryListener() {

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.debug(TAG, "onQueryTextChange: %s", newText);
                if (searchState.equals(SearchState.SEARCHING)) {
                    searchText = newText;
                    reloadAttachments();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Logger.debug(TAG, "onQueryTextSubmit: %s", query);
                searchText = query;
                KeyboardUtils.hideKeyboard(searchView);
                searchView.clearFocus();
                return true;
            }
        });
    }

    /**
     * A profile extra takes precedence over account_ids: the profile id is resolved into its
     * account ids through queryAccountIds. The sender filter is added independently of both. When
     * the intent has no extras bundle at all, the state filters are skipped too.
     */
    private void applyExtraFilters(ContentQueryBuilder builder) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (intent.hasExtra("com.garrobex.intent.extra.HUB_EXTRA_ATTACHMENT_VIEW_FROM_PROFILE")) {
                Long profileId = extras.getLong("com.garrobex.intent.extra.HUB_EXTRA_ATTACHMENT_VIEW_FROM_PROFILE");
                // An empty id list from queryAccountIds still goes into the IN clause, so the
                // listing is limited to an empty set of accounts.
                builder.where(QueryClauses.in("account_id", queryAccountIds(profileId)));

            } else if (intent.hasExtra("account_ids")) {
                ArrayList<Long> accountIdsArray = (ArrayList<Long>) extras.get("account_ids");
                builder.where(QueryClauses.in("account_id", accountIdsArray));
            }

            if (intent.hasExtra(SENDER_FILTER)) {
                ArrayList<String> senders = (ArrayList<String>) extras.get(SENDER_FILTER);
                builder.where(QueryClauses.in("sender_address", senders));
                Logger.info(TAG, "attach.view.get.senders: %s", senders != null ? senders.toString() : "null");
            }
            applyStateFilters(builder, intent);
        }
    }

    private void applyPkcs7Filters(ContentQueryBuilder builder) {
        // Each clause adds its own where condition on mime_type, so an attachment with any one of
        // these six types is left out.
        builder.where(QueryClauses.notEqualTo("mime_type", "application/pkcs7-mime"))
                .where(QueryClauses.notEqualTo("mime_type", "application/pkcs7-signature"))
                .where(QueryClauses.notEqualTo("mime_type", "application/x-pkcs7-mime"))
                .where(QueryClauses.notEqualTo("mime_type", "application/x-pkcs7-signature"))
                .where(QueryClauses.notEqualTo("mime_type", "application/p7m"))
                .where(QueryClauses.notEqualTo("mime_type", "application/p7s"));
    }

    /**
     * Name and sender use the collated ordering variants and the timestamp uses a plain ordering.
     * An unrecognised sortType falls to default and adds no ordering.
     */
    private void applySortOrder(ContentQueryBuilder builder) {
        switch (sortType) {
            case "message_timestamp":
                if (sortOrder.equals("ascending")) {
                    builder.orderByAsc("message_timestamp");
                } else { // SORT_ORDER_DESCENDING
                    builder.orderByDesc("message_timestamp");
                }
                break;
            case "name":
                if (sortOrder.equals("ascending")) {
                    builder.orderByAscCollated("name");
                } else { // SORT_ORDER_DESCENDING
                    builder.orderByDescCollated("name");
                }
                break;
            case "sender":
                if (sortOrder.equals("ascending")) {
                    builder.orderByAscCollated("sender");
                } else { // SORT_ORDER_DESCENDING
                    builder.orderByDescCollated("sender");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each boolean extra set to true adds its own hasFlag clause on message_state, so setting two
     * extras requires both flags. Extras that are absent default to false and add nothing.
     */
    private void applyStateFilters(ContentQueryBuilder builder, Intent intent) {
        if (intent.getBooleanExtra("filter_important", false)) {
            builder.where(QueryClauses.hasFlag("message_state", 2048L));
        }

        if (intent.getBooleanExtra("filter_flagged", false)) {
            builder.where(QueryClauses.hasFlag("message_state", 16384L));
        }

        if (intent.getBooleanExtra("filter_unread", false)) {
            builder.where(QueryClauses.hasFlag("message_state", 128L));
        }
    }

    /**
     * Builds the attachment query. It starts with the fixed exclusions, then adds the intent
     * filters, search text, priority option and message exclusion, and adds the ordering last.
     * Because every value is read from fields at call time, a reload always reflects the current
     * state.
     */
    private ContentQuery buildQuery() {
        ContentQueryBuilder builder = new ContentQueryBuilder();

        Uri attachmentQueryUri = MessageUris.withMessageAuthority(AttachmentContract.AttachmentColumns.CONTENT_URI);

        builder.setProjection(AttachmentCursorLoader.PROJECTION).setUri(attachmentQueryUri);
        // exclude attachments carrying flag 2048
        builder.where(QueryClauses.hasNoFlag("flags", 2048L));

        // remove attachments for PKCS7 messages
        applyPkcs7Filters(builder);

        // apply filters from the incoming Intent's extras
        applyExtraFilters(builder);

        // Empty and null search text both skip this clause. Otherwise the text is matched with
        // like against either the name or the sender.
        if (!TextUtils.isEmpty(searchText)) {
            // The OR pair is wrapped into one filter so it is added as a single clause beside the
            // other conditions.
            CompoundFilter filters = new CompoundFilter(QueryClauses.like("name", searchText),
                    " OR ", QueryClauses.like("sender", searchText));
            builder.where(new FilterWrapper(filters));
        }

        if (priorityOnly) {
            // Keeps a row when priority_state masked with 3 equals 0, or when the masked-contains
            // test with mask 4 holds.
            builder.where(QueryClauses.maskedEquals("priority_state", 3L, 0L)
                    .or(QueryClauses.maskedContains("priority_state", 4L, 0L)));
        }

        // Hides attachments of the message that a menu-item result last removed from view, until
        // startIntent or applyProfile clears messageId.
        if (null != messageId) {
            builder.where(QueryClauses.notEqualTo("message_id", messageId));
        }

        applySortOrder(builder);
        return builder.build();
    }

    /**
     * Runs the profile's account query through ProfileManager under the current profile and
     * collects each row's _id. The result is an empty list when the cursor is null, has no rows,
     * or an exception occurs mid-read. The cursor is always closed in finally.
     */
    private ArrayList<Long> queryAccountIds(long id) {
        String[] projection = new String[]{"_id"};
        Cursor accountIdsCursor = null;
        ArrayList<Long> accountIds = new ArrayList<>();
        ContentQuery query = buildProfileQuery(id, projection);

        accountIdsCursor = ProfileManager.queryProfile(this, ProfileManager.getCurrentProfile(this),
                query.getUri(), query.getProjection(), query.getSelection(), query.getSelectionArgs(), query.getSortOrder());
        try {
            if (accountIdsCursor != null && accountIdsCursor.moveToFirst()) {
                do {
                    Long accountId = accountIdsCursor.getLong(accountIdsCursor.getColumnIndex("_id"));
                    accountIds.add(accountId);
                }
                while (accountIdsCursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.exception(TAG, e, "Exception occurred while querying account ids");
        } finally {
            if (accountIdsCursor != null) {
                accountIdsCursor.close();
            }
        }
        return accountIds;
    }

    /**
     * Selects accounts with the given profile_id whose type is the unified email type; both
     * conditions must hold.
     */
    private ContentQuery buildProfileQuery(long id, String[] projection) {
        ContentQueryBuilder builder = new ContentQueryBuilder();
        builder.setProjection(projection).setUri(AccountUris.withAccountAuthority(AccountContract.AccountValue.CONTENT_URI));
        builder.where(QueryClauses.equalTo("profile_id", id));
        builder.where(QueryClauses.equalTo("type", "com.garrobex.email.unified"));

        return builder.build();
    }

    /**
     * Defaults to date, newest first. Stored strings are used as they are, so an unknown sort type
     * ends up unsorted in applySortOrder.
     */
    private void loadPreferences() {
        SharedPreferences preferences = getSharedPreferences("hub_activity_pref", MODE_PRIVATE);
        sortType = preferences.getString("attachment_view_sort_type", "message_timestamp");
        sortOrder = preferences.getString("attachment_view_sort_order", "descending");
    }

    /**
     * apply() writes in the background. The reload reads the fields directly rather than the
     * preferences, so the new order shows even before the write lands.
     */
    private void savePreferencesAndReload() {
        SharedPreferences.Editor editor = getSharedPreferences("hub_activity_pref", MODE_PRIVATE).edit();
        editor.putString("attachment_view_sort_type", sortType);
        editor.putString("attachment_view_sort_order", sortOrder);
        editor.apply();
        reloadAttachments();
    }

    /**
     * Handles the result of a hub menu-item action. The class loader is set on the nested bundle
     * before unparcelling, so MenuItemDetails can be resolved. When the parcel is present, the
     * item is hidden, its message id is taken from the last path segment of item_data_uri, and
     * true is returned; in every other case the method returns false.
     */
    private boolean handleMenuItemIntent(Intent data) {
        Bundle menuItemBunlde = data.getBundleExtra("menu_item_details");
        if (menuItemBunlde != null) {
            menuItemBunlde.setClassLoader(MenuItemDetails.class.getClassLoader());
            Parcelable parcel = menuItemBunlde
                    .getParcelable("menu_item_details");
            String uri = data
                    .getStringExtra("item_data_uri");
            String primaryText = data
                    .getStringExtra("item_data_primary_text");
            String secondaryText = data
                    .getStringExtra("item_data_secondary_text");
            String mimeType = data
                    .getStringExtra("item_data_mime_type");

            if (parcel != null) {
                menuItemHelper.hideMenuItemFromHub(this,
                        (MenuItemDetails) parcel, uri, mimeType,
                        primaryText, secondaryText, false);
                messageId = Uri.parse(uri).getLastPathSegment();
                return true;
            }
        }

        return false;
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.hubattachment_toolbar);
        toolbar.setTitle(R.string.hubattachment_toolbar_title);
        // The account_color extra, when non-zero, tints the toolbar; 0 leaves the default color.
        int profileId = getIntent().getIntExtra("account_color", 0);
        if (profileId != 0) {
            toolbar.setToolbarTintColor(profileId);
        }
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // The mask equals the flags, so home and up are switched on without touching other display
        // options. The up arrow then arrives as android.R.id.home.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Selection is kept by the adapter rather than the list, so the list's choice mode is none. A
     * tap goes to onItemClick and a long press to onItemLongClick, and each returns whether the
     * gesture was handled.
     */
    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.hubattachment_recyclerview);
        recyclerView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setHeaderIsRowItem(true);

        recyclerView.setItemGestureListener(new BBListView.ItemGestureListener() {
            @Override
            public boolean onItemTapped(int position, BBListView.ItemViewHolder itemViewHolder) {
                return onItemClick(position);
            }

            @Override
            public boolean onItemLongPressed(int position, BBListView.ItemViewHolder itemViewHolder) {
                return onItemLongClick(position);
            }
        });
        recyclerView.setDividersEnabled(false);
        recyclerView.setToolbar((ViewGroup) findViewById(R.id.toolbar));
    }

    /**
     * Handles the selection-menu actions that onOptionsItemSelected passes on. Ids it doesn't know
     * go to the superclass.
     */
    private boolean handleCabMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.hubattachment_save:
                saveSelected();
                return true;
            case R.id.hubattachment_share:
                shareSelected();
                return true;
            case R.id.hubattachment_share_work:
                shareWorkSelected();
                return true;
            case R.id.hubattachment_share_personal:
                sharePersonalSelected();
                return true;
            case R.id.hubattachment_share_work_to_hub:
                shareWorkToHubSelected();
                return true;
            case R.id.hubattachment_open_message:
                openMessageSelected();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void downloadSelected() {
        Logger.debug(TAG, "onOptionsItemSelected: DOWNLOAD");
        adapter.downloadSelection();
    }

    /**
     * The home arrow behaves like back: it clears the selection, leaves search, or exits, in that
     * order of priority.
     */
    private void handleHomeClick() {
        Map<String, Boolean> entries = new HashMap<>();
        if (adapter != null && adapter.getSelectionCount() > 0) {
            entries.put("Clear selections", true);
        } else {
            entries.put("Exit Screen via Home-Arrow", true);
        }
        onBackPressed();
    }

    private void openMessageSelected() {
        Logger.info(TAG, "onOptionsItemSelected open message");
        adapter.openMessage();
    }

    /**
     * The superclass handles the item first, then search mode is entered directly, so the focus
     * and keyboard setup happens even without an expand event.
     */
    private void searchSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Logger.debug(TAG, "onOptionsItemSelected: SEARCH");
        enterSearchMode();
    }

    /**
     * Picker-mode Select. When nothing in the selection needs downloading, the attachments are
     * returned at once. Otherwise the download starts and a toast picks the singular or plural
     * text from the count read beforehand. For example, one selected item still to download shows
     * the singular message and the activity stays open.
     */
    private void selectSelected() {
        Logger.debug(TAG, "onOptionsItemSelected: SEARCH");
        int selectionCount = adapter.getSelectionCount();
        if (!adapter.selectionNeedsDownload()) {
            returnSelectedAttachments();
        } else {
            adapter.downloadSelection();
            Toast.makeText(this,
                    (selectionCount == 1) ?
                            getString(R.string.hubattachment_select_download_one) : getString(R.string.hubattachment_select_download_multi),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void shareSelected() {
        Logger.info(TAG, "onOptionsItemSelected share");
        adapter.shareSelection();
    }

    private void sharePersonalSelected() {
        Logger.info(TAG, "onOptionsItemSelected share personal");
        adapter.shareSelectionPersonal();
    }

    private void shareWorkSelected() {
        Logger.info(TAG, "onOptionsItemSelected share work");
        adapter.shareSelectionWork();
    }

    private void shareWorkToHubSelected() {
        Logger.info(TAG, "onOptionsItemSelected share work to hub");
        adapter.shareSelectionWorkToHub();
    }

    /**
     * Changes only the sort column and keeps the current direction. The choice is persisted and
     * the list reloaded.
     */
    private void sortByDate() {
        Logger.debug(TAG, "onOptionsItemSelected: DATE");
        sortType = "message_timestamp";
        savePreferencesAndReload();
    }

    private void sortByFilename() {
        Logger.debug(TAG, "onOptionsItemSelected: FILENAME");
        sortType = "name";
        savePreferencesAndReload();
    }

    /**
     * Flips between ascending and descending. Outside search the menu is invalidated so the
     * sort-order label updates; during search the menu is left as it is. The new order is saved
     * and reloaded either way.
     */
    private void toggleSortOrder() {
        Logger.info(TAG, "onOptionsItemSelected: SORT_ORDER toggle, was %s", sortOrder);
        sortOrder = (sortOrder.equals("ascending")) ?
                "descending" : "ascending";

        if (!searchState.equals(SearchState.SEARCHING)) {
            Logger.info(TAG, "onOptionsItemSelected - invalidate options menu");
            invalidateOptionsMenu();
        }
        savePreferencesAndReload();
    }

    private void sortBySender() {
        Logger.debug(TAG, "onOptionsItemSelected: SENDER");
        sortType = "sender";
        savePreferencesAndReload();
    }

    private void saveSelected() {
        Logger.info(TAG, "onOptionsItemSelected save");
        adapter.saveSelection();
    }

    /**
     * Focuses the search view, shows the keyboard and switches to SEARCHING. It returns true so an
     * action-view expand goes ahead.
     */
    private boolean enterSearchMode() {
        searchView.requestFocus();
        KeyboardUtils.showKeyboard(searchView);
        searchState = SearchState.SEARCHING;
        return true;
    }

    /**
     * While anything is selected, a tap toggles selection just as a long press does. Otherwise the
     * attachment opens, and an active search becomes SEARCH_INACTIVE so onResume can restore and
     * reload it. The method returns false only when there is no adapter yet.
     */
    private boolean onItemClick(int position) {
        boolean handled = false;

        if (adapter != null) {
            Logger.debug(TAG, "onItemClicked:%d", position);
            if (adapter.getSelectionCount() > 0) {
                onItemLongClick(position);
            } else {
                adapter.openAttachment(position);
                if (searchState.equals(SearchState.SEARCHING)) {
                    searchState = SearchState.SEARCH_INACTIVE;
                }
            }

            handled = true;
        }

        return handled;
    }


    /**
     * Vibration fires only for the first selection, when the count is 0 before the toggle. The
     * integer pattern resource is copied into the long array Vibrator needs, and repeat -1 plays
     * it once. A SecurityException from the vibrator is logged and ignored.
     */
    private boolean onItemLongClick(int position) {
        boolean handled = false;
        if (adapter != null) {
            Logger.debug(TAG, "onItemLongClicked...:%d", position);
            adapter.dismissPopups();

            if (adapter.getSelectionCount() == 0) {
                Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

                int[] vibration_pattern_array = getResources().getIntArray(R.array.config_VibrationPattern);
                long[] vibration_pattern = new long[vibration_pattern_array.length];
                for (int i = 0; i < vibration_pattern_array.length; i++) {
                    vibration_pattern[i] = (long) vibration_pattern_array[i];
                }

                if (vibrator != null && vibrator.hasVibrator()) {
                    try {
                        vibrator.vibrate(vibration_pattern, -1);
                    } catch (SecurityException e) {
                        Logger.debug(TAG, "Vibrator not available");
                    }
                }
            }

            // toggleSelection returns the new count, which drives the state changes and the
            // toolbar title below.
            int selectionCount = adapter.toggleSelection(position);

            // Selecting during a search pauses it and hides the keyboard. Deselecting the last
            // item of a paused search resumes it. For example, while searching, a long press on
            // item A gives SEARCH_INACTIVE with count 1, and a second long press on A gives count
            // 0 and SEARCHING.
            if (searchState.equals(SearchState.SEARCHING)) {
                KeyboardUtils.hideKeyboard(searchView);
                searchState = SearchState.SEARCH_INACTIVE;
            } else if (selectionCount == 0 && searchState.equals(SearchState.SEARCH_INACTIVE)) {
                searchState = SearchState.SEARCHING;
            }

            updateToolbarTitle(selectionCount);
            handled = true;
        }

        return handled;
    }

    /**
     * Sets up the menu shown while items are selected. In picker mode Select is always visible,
     * but it is disabled and Download is shown while the selection needs downloading. Outside
     * picker mode, Open message appears only for exactly one selected item, and the share items
     * follow updateShareMenuVisibility.
     */
    private void prepareCabMenu(Menu menu, int selectionCount) {
        Drawable overflowIcon = getDrawable(R.drawable.action_ic_overflow_24dp);
        if (overflowIcon != null) {
            overflowIcon = androidx.core.graphics.drawable.DrawableCompat.wrap(overflowIcon);
            toolbar.setOverflowIcon(overflowIcon);
        }

        MenuItem download = menu.findItem(R.id.hubattachment_download);
        MenuItem openMessage = menu.findItem(R.id.hubattachment_open_message);
        MenuItem save = menu.findItem(R.id.hubattachment_save);
        MenuItem select = menu.findItem(R.id.hubattachment_select);
        MenuItem share = menu.findItem(R.id.hubattachment_share);
        MenuItem share_personal = menu.findItem(R.id.hubattachment_share_personal);

        if (filePickerMode) {
            select.setVisible(true);
            if (adapter != null && adapter.selectionNeedsDownload()) {
                select.setEnabled(false);
                download.setVisible(true);
            } else {
                select.setEnabled(true);
            }
        } else {
            openMessage.setVisible(selectionCount == 1);
            updateShareMenuVisibility(menu, download, save, share, share_personal);
        }
    }

    /**
     * Sets up the toolbar if it doesn't exist yet. With no selection the default title is restored
     * only while browsing, since otherwise the search view occupies the toolbar. With a selection
     * the formatted count is shown unless SEARCHING. The menu is always invalidated, so
     * onCreateOptionsMenu can switch between the selection and browse menus.
     */
    void updateToolbarTitle(int selectionCount) {
        if (toolbar == null) {
            setupToolbar();
        }
        if (selectionCount == 0) {
            if (searchState.equals(SearchState.BROWSING)) {
                toolbar.setTitleContainerGravity(2);
                toolbar.setTitle(R.string.hubattachment_toolbar_title);
            }
        } else {
            if (searchState.equals(SearchState.BROWSING) || searchState.equals(SearchState.SEARCH_INACTIVE)) {
                String toolbarTitle = String.format(getString(R.string.hubattachment_toolbar_selected_title), selectionCount);
                toolbar.setTitleContainerGravity(0);
                toolbar.setTitle(toolbarTitle);
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public void startIntent(Intent intent, boolean isForegroundService, ProfileValue profileValue) {
        // Only foreground-service intents are started, under the given profile. Success clears
        // messageId so the next reload no longer excludes that message; any failure is logged.
        if (intent != null && isForegroundService) {
            try {
                ProfileManager.startForegroundService(this, profileValue, intent);
                messageId = null;
            } catch (Exception e) {
                Logger.exception(TAG, e, "Failed to start delete intent");
            }
        }
    }

    @Override
    protected SnackBarView getAlertView() {
        // Returns null when the snackbar view is absent or is not a SnackBarView.
        final View alertView = findViewById(R.id.snackbar);
        if (alertView instanceof SnackBarView) {
            return (SnackBarView) alertView;
        }

        return null;
    }

    @Override
    public void showPrompt(String messageFormat, String message, AbstractSnackBarCallback callback) {

        // Throws IllegalArgumentException when message or callback is null. The callback is bound
        // to this activity and the snack bar before anything is shown.
        Preconditions.checkArgument(message != null && callback != null);

        callback.setActivity(this);
        callback.setSnackBar(getAlertView());
        showSnackBar(messageFormat, message, callback);

    }

    /**
     * Shown in the screen's snack bar, as the prompt is.
     */
    @Override
    public void showDialog(String action, String title1, String title2, AbstractSnackBarCallback callback) {
        callback.setActivity(this);
        callback.setSnackBar(getAlertView());
        showAlert(action, title1, title2, callback);
    }

    /**
     * The selection ends as back ends it.
     */
    @Override
    public void finishSelection() {
        // Does nothing when there is no selection, so it can never end a search or leave the
        // screen.
        if (adapter != null && adapter.getSelectionCount() > 0) {
            onBackPressed();
        }
    }

    /**
     * Snapshot of onActivityResult's arguments. onLoadFinished replays it once a new adapter
     * exists.
     */
    private class PendingResult {
        int requestCode;
        int resultCode;
        Intent resultData;

        PendingResult(int requestCode, int resultCode, Intent resultData) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
    }


    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        // Only the selection, its arguments and the sort order of the built query are handed to
        // the loader.
        ContentQuery query = buildQuery();
        return new AttachmentCursorLoader(this, query.getSelection(), query.getSelectionArgs(), query.getSortOrder());
    }

    /**
     * The first load after a reload creates the adapter with the cursor, sort type and retained
     * fragment. Later loads without a reload only swap the cursor. The empty view shows a
     * no-results message, search icon and themed background when search text exists, and the plain
     * empty message on a transparent background otherwise.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        progressBar.setVisibility(View.GONE);
        dataLoaded = true;
        if (adapter == null) {
            adapter = new AttachmentAdapter(this, cursor, sortType, retainedFragment);
            Logger.info(TAG, "onLoadFinished - new Adapter created %s", searchText);
            recyclerView.setAdapter(adapter);
            // Replayed only after the adapter exists and then cleared, so a deferred result runs
            // exactly once.
            if (pendingResult != null) {
                onActivityResult(pendingResult.requestCode, pendingResult.resultCode, pendingResult.resultData);
                pendingResult = null;
            }

            int selectionCount = adapter.getSelectionCount();
            // A restored selection outside active search shows its count. With no selection the
            // default title is set only while browsing.
            if (!searchState.equals(SearchState.SEARCHING) && selectionCount > 0) {
                updateToolbarTitle(selectionCount);
            } else if (searchState.equals(SearchState.BROWSING) && selectionCount == 0) {
                updateToolbarTitle(0);
            }
        } else {
            adapter.swapCursor(cursor);
        }

        // Skipped while SEARCHING, so the search menu isn't rebuilt while the user types.
        if (!searchState.equals(SearchState.SEARCHING)) {
            invalidateOptionsMenu();
        }

        if (cursor == null || cursor.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (searchText != null && !searchText.isEmpty()) {
                searchIcon.setVisibility(View.VISIBLE);
                emptyText.setText(getString(R.string.commonui_remote_search_no_results));

                // Reads the theme's emptySearchBackground color, defaulting to 0 when unset, and
                // recycles the TypedArray afterwards.
                TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{R.attr.emptySearchBackground});
                int defaultColor = 0;
                int color = typedArray.getColor(0, defaultColor);
                typedArray.recycle();

                emptyView.setBackgroundColor(color);
            } else {
                searchIcon.setVisibility(View.GONE);
                emptyText.setText(getString(R.string.commonui_emptyView));
                emptyView.setBackgroundColor(0);
            }

            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            searchIcon.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Request 5000 goes to the adapter. Request 2000 handles hide or data-removed results: it
     * restores a paused search, clears the selection and reloads. Request 2001 saves the selection
     * whatever the resultCode. Codes 5000 and 2001 are deferred when there is no adapter, code
     * 2000 is dropped in that case, and all other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5000:
                if (adapter == null) {
                    // The adapter is null between reloadAttachments and the next onLoadFinished,
                    // for example after recreation. The result is kept so it is not lost.
                    Logger.debug(TAG, "null adapter, must have rotated");
                    if (pendingResult == null) {
                        pendingResult = new PendingResult(requestCode, resultCode, data);
                    }
                    return;
                }
                adapter.handleActivityResult(resultCode, data);

                break;
            case 2000:
                if (adapter != null && data != null) {
                    if (handleMenuItemIntent(data) || data.getBooleanExtra("android.intent.extra.DATA_REMOVED", false)) {

                        if (searchState.equals(SearchState.SEARCH_INACTIVE)) {
                            searchState = SearchState.SEARCHING;
                        }
                        adapter.clearSelection();

                        reloadAttachments();
                    }
                }
                break;
            case 2001:
                if (adapter == null) {
                    if (pendingResult == null) {
                        pendingResult = new PendingResult(requestCode, resultCode, data);
                    }
                    return;
                }
                adapter.saveSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Back unwinds one level at a time. It first clears a selection, which also resumes a paused
     * search. Next it leaves an active search and reloads. Only then does it leave the screen
     * through exitToHub.
     */
    @Override
    public void onBackPressed() {
        int selectionCount = 0;
        if (adapter != null) {
            selectionCount = adapter.getSelectionCount();
        }

        if (selectionCount > 0) {
            adapter.clearSelection();
            if (searchState.equals(SearchState.SEARCH_INACTIVE)) {
                searchState = SearchState.SEARCHING;
            }
            updateToolbarTitle(0);
        } else if (searchState.equals(SearchState.SEARCHING)) {
            searchState = SearchState.BROWSING;
            KeyboardUtils.hideKeyboard(searchView);
            updateToolbarTitle(0);

            // need to reset the search query
            reloadAttachments();
        } else {
            exitToHub();
        }
    }

    /**
     * The search view's close button acts as back. Returning true consumes the default close
     * handling.
     */
    @Override
    public boolean onClose() {
        onBackPressed();
        return true;
    }

    /**
     * Preferences are loaded before the loader starts, so the first query uses the saved sort. An
     * existing retained fragment means recreation, and its stored text restores SEARCHING. The
     * empty view, icon, text and progress bar live inside the list widget. They are looked up
     * before initLoader because onLoadFinished uses them and can run as soon as an existing loader
     * has data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
        setContentView(R.layout.hubattachment_recyclerview);
        FragmentManager fragmentManager = getFragmentManager();
        retainedFragment = (AttachmentAdapter.StateFragment)
                fragmentManager.findFragmentByTag("fragment_tag");

        if (retainedFragment == null) {
            Logger.debug(TAG, "onCreate, create new Retained Fragment");
            retainedFragment = new AttachmentAdapter.StateFragment();
            fragmentManager.beginTransaction().add(retainedFragment,
                    "fragment_tag").commit();
        } else {
            searchText = retainedFragment.getSortKey();
            Logger.debug(TAG, "onCreate, recovered Search Text is %s", searchText);
            if (searchText != null) {
                searchState = SearchState.SEARCHING;
            }
        }

        Intent intent = getIntent();
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_GET_CONTENT)) {
            filePickerMode = true;
            Logger.info(TAG, "HubAttachmentView used as a File Picker");
        }

        setupToolbar();
        setupRecyclerView();
        menuItemHelper = new HideUtils(this,
                new SettingsPreferences(getApplicationContext()));

        priorityOnly = intent.getBooleanExtra("priority_only", false);

        emptyView = recyclerView.findViewById(R.id.empty_view);
        searchIcon = emptyView.findViewById(R.id.search_icon);
        emptyText = emptyView.findViewById(R.id.txt_empty);
        progressBar = recyclerView.findViewById(R.id.pbHeaderProgress);
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * With a selection, the selection menu is inflated. Otherwise the browse menu is inflated and
     * a new SearchView is set up, with search hidden until data has loaded. Platform views inside
     * the search view are found by resource name, and an id of 0 means the name wasn't found, so
     * that step is skipped.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        int selectionCount = 0;
        if (adapter != null) {
            selectionCount = adapter.getSelectionCount();
        }

        if (selectionCount > 0) {
            inflater.inflate(R.menu.hubattachment_menu_cab, menu);

        } else {
            inflater.inflate(R.menu.hubattachment_menu, menu);

            MenuItem searchItem = menu.findItem(R.id.hubattachment_search);
            searchItem.setVisible(dataLoaded);

            searchItem = menu.findItem(R.id.hubattachment_search);
            searchView = (SearchView) searchItem.getActionView();

            String hint = getResources().getString(R.string.hubattachment_search_hint);
            searchView.setQueryHint(hint);
            searchView.setIconifiedByDefault(false);
            // Integer.MAX_VALUE lifts the width cap, so the expanded search view can fill the
            // toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);

            // Tint the search bar and text to reflect the theme color.
            Resources resources = searchView.getContext().getResources();
            int tintColor = resources.getColor(R.color.commonui_app_bar_icon_tint);

            int plate_id = resources.getIdentifier("android:id/search_plate", null, null);
            if (plate_id != 0) {
                LinearLayout v = searchView.findViewById(plate_id);
                Drawable background = v.getBackground();
                if (background != null) {
                    background.mutate().setTint(tintColor);
                }
            }

            int text_id = resources.getIdentifier("android:id/search_src_text", null, null);
            if (text_id != 0) {
                EditText et = searchView.findViewById(text_id);
                et.setTextColor(tintColor);
            }

            int icon_id = resources.getIdentifier("android:id/search_mag_icon", null, null);
            if (icon_id != 0) {
                AppCompatImageView iv = searchView.findViewById(icon_id);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv.getLayoutParams();
                if (params != null) {
                    params.setMarginStart(0);
                    iv.setLayoutParams(params);
                }
            }

            int close_id = resources.getIdentifier("android:id/search_edit_frame", null, null);
            if (close_id != 0) {
                LinearLayout ll = searchView.findViewById(close_id);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
                if (params != null) {
                    params.setMarginStart(0);
                    ll.setLayoutParams(params);
                }
            }

            // The query is restored before the listeners are attached, so restoring it doesn't run
            // onQueryTextChange and reload a second time.
            if (searchState.equals(SearchState.SEARCHING)) {
                searchView.setQuery(searchText, true);
                searchItem.expandActionView();
            }

            setupSearchQueryListener();
            setupSearchExpandListener(searchItem);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
        // Frees the adapter's resources; onLoaderReset only drops the reference.
        if (adapter != null) {
            adapter.destroy();
        }
    }

    /**
     * The old cursor is no longer valid, so the adapter is dropped. The menu is rebuilt with
     * search hidden until the next load.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter = null;
        dataLoaded = false;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any open adapter popup is dismissed before an action runs, whichever item was chosen.
        if (adapter != null) {
            adapter.dismissPopups();
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                handleHomeClick();
                return true;
            case R.id.hubattachment_download:
                downloadSelected();
                return true;
            case R.id.hubattachment_select:
                selectSelected();
                return true;
            case R.id.hubattachment_search:
                searchSelected(item);
                return true;
            case R.id.hubattachment_sort_date:
                sortByDate();
                return true;
            case R.id.hubattachment_sort_filename:
                sortByFilename();
                return true;
            case R.id.hubattachment_sort_sender:
                sortBySender();
                return true;
            case R.id.hubattachment_sort_order:
                toggleSortOrder();
                return true;
            default:
                // Selection-menu items and unknown ids go to handleCabMenuItem.
                return handleCabMenuItem(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the current search text (possibly null) in the retained fragment, for onCreate to
        // restore after recreation.
        retainedFragment.setSortKey(searchText);

    }

    /**
     * Uses the same selection count as onCreateOptionsMenu to pick which menu to configure.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.debug(TAG, "onPrepareOptionsMenu");

        int selectionCount = 0;
        if (adapter != null) {
            selectionCount = adapter.getSelectionCount();
        }

        if (selectionCount > 0) {
            prepareCabMenu(menu, selectionCount);
        } else {
            prepareBrowseMenu(menu);
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from an opened attachment leaves the search paused. It resumes when nothing is
        // selected, and the list reloads either way.
        if (adapter != null && searchState.equals(SearchState.SEARCH_INACTIVE)) {
            if (adapter.getSelectionCount() == 0) {
                searchState = SearchState.SEARCHING;
            }
            reloadAttachments();
        }

        // Refreshes the title and menu for the current selection each time the screen returns.
        if (null != adapter) {
            updateToolbarTitle(adapter.getSelectionCount());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop");
    }

    // Attachment Listener Methods
    @Override
    public void onAttachmentStateChanged(MessageAttachmentValue attachment) {

        Logger.info(TAG, "onHubAttachmentDownloaded");
        if (filePickerMode) {
            if (null != attachment && !TextUtils.isEmpty(attachment.uri)) {
                if (adapter != null && adapter.getSelectionCount() == 0) {
                    returnSingleUri(Uri.parse(attachment.uri));
                } else {
                    invalidateOptionsMenu();
                }
            }
        } else if (adapter != null && adapter.getSelectionCount() == 0) {
            adapter.updateAttachment(attachment);
        }
    }

    @Override
    public void applyProfile(String[] loaderProjection, ProfileValue profileValue) {
        // Clears the excluded message before reloading, so the new query includes all messages
        // again.
        messageId = null;
        reloadAttachments();
    }

    @Override
    public boolean onMenuItemSelected(MenuItemDetails menuDetails) {
        // Returns false, so no menu item is reported as handled here.
        return false;
    }
}
