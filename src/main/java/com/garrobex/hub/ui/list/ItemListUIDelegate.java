package com.garrobex.hub.ui.list;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.LruCache;
import android.util.Pair;
import android.view.Menu;
import android.widget.BaseAdapter;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.common.ui.bblist.SwipeLayout;
import com.garrobex.common.ui.list.ItemListAdapter;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.ui.PriorIntentActivity;
import com.garrobex.hub.ui.search.CustomSearchDelegate;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileManager;

import app.adapter.CursorFactory;
import app.adapter.HubBaseAdapter;
import app.adapter.ListController;
import app.adapter.TemplateCursorAdapter;
import app.list.item.ItemListController;
import app.list.item.SwipeStateListener;
import app.log.Logger;
import app.shortcut.ShortcutTarget;
import app.swipe.callback.SwipeItemListener;
import app.util.AbstractPredicate;
import appbar.styled.StyledAppBarItem;
import ixtevex.MuteVisitor;
import ixtevex.SnoozeStatusPresenter;
import state.visitors.VisitorRegistry;
import swipe.SwipeActionListener;
import swipe.SwipeHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The hub's item list: loads the shown perspective's items (its query for the current selection)
 * into rows drawn by the row handlers the ItemListController picks, opens a tapped item, and runs
 * the swipe actions of the rows through the SwipeHandler.
 */
public class ItemListUIDelegate implements ListController, SwipeItemListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "ItemListUIDelegate";

    protected final Context context;
    protected final PerspectiveView view;
    private final SettingsPreferences settings;
    private final TemplateCursorAdapter cursorAdapter;
    private final ItemListAdapter listAdapter;
    /** The selection of rows and its menu (the Menu Service's items for the selected items). */
    private CursorFactory selection;
    /** Swipe actions started on rows, by item URI, until they end or are undone. */
    private final HashMap<String, SwipeActionListener> swipeActions = new HashMap<>();
    private SwipeHandler swipeHandler;
    /** The in-hub search: while it is active, the list shows its results. */
    private CustomSearchDelegate search;

    public ItemListUIDelegate(Context context, ItemListController list, PerspectiveView view) {
        this.context = context;
        this.view = view;
        settings = new SettingsPreferences(context);
        cursorAdapter = new TemplateCursorAdapter(context, list,
                new HashMap<String, ArrayList<Pair<String, Long>>>(),
                new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount();
                    }
                });
        listAdapter = new HubBaseAdapter(context, cursorAdapter);
        selection = new ListAdapterHelper(context, view);
        // The rows' status lines, which the row handlers take from the registry: muted
        // (system_state bit 32), snoozed or restored (bit 1 or 8, SnoozeUtils.isUnsnoozeState).
        VisitorRegistry.clearVisitors();
        VisitorRegistry.registerStateVisitor(32L, new MuteVisitor(view));
        SnoozeStatusPresenter snoozeStatus = new SnoozeStatusPresenter();
        VisitorRegistry.registerStateVisitor(1L, snoozeStatus);
        VisitorRegistry.registerStateVisitor(8L, snoozeStatus);
    }

    /**
     * Hands on the swipe handler that runs the rows' swipe actions.
     */
    public void setSwipeHandler(SwipeHandler swipeHandler) {
        this.swipeHandler = swipeHandler;
    }

    public void setSearchDelegate(CustomSearchDelegate search) {
        this.search = search;
    }

    /**
     * The selection menu's items also become the keyboard shortcuts of the target.
     */
    public void setShortcutTarget(ShortcutTarget<?, MenuItemDetails> shortcuts) {
        selection = new CallbackListMenu(context, view, shortcuts);
    }

    /**
     * Rows that are neither swiped away nor locked: none here.
     */
    public AbstractPredicate<Cursor> getAcceptAllFilter() {
        return new AbstractPredicate<Cursor>() {
            @Override
            public boolean test(Cursor cursor) {
                return false;
            }
        };
    }

    public AbstractPredicate<Cursor> getUnfilteredFilter() {
        return getAcceptAllFilter();
    }

    /**
     * Rows that are not items (the remote search "fetch more" row): none here.
     */
    protected AbstractPredicate<Cursor> getFetchMoreFilter() {
        return getAcceptAllFilter();
    }

    /**
     * Opens the tapped item with the app that shows its type, handing on what the viewer
     * (SwipeableEmailActivity) reads of the row (its account and states) and the list's query,
     * whose items its pager pages through.
     */
    public void onItemLoaded(Object item) {
        if (!(item instanceof Cursor)) {
            return;
        }
        Cursor cursor = (Cursor) item;
        String uri = cursor.getString(cursor.getColumnIndex("uri"));
        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uri), mimeType);
        for (String column : new String[]{"account_id", "state", "priority_state", "system_state"}) {
            // a list whose rows lack a column (the remote search's results: no priority or system state)
            if (cursor.getColumnIndex(column) != -1) {
                intent.putExtra(column, cursor.getLong(cursor.getColumnIndex(column)));
            }
        }
        Perspective perspective = view.getPerspective();
        if (perspective != null) {
            Bundle prior = new Bundle();
            prior.putParcelable("prior_content_query", listQuery(perspective));
            intent.putExtra("prior_content_query", prior);
        }
        view.startIntent(intent, false, ProfileManager.getProfileFromCursor(context, cursor));
    }

    /**
     * Remote search cannot run now (no network or no searchable account).
     */
    protected void onRemoteSearchUnavailable() {
        Logger.info(TAG, "remote search unavailable");
    }

    @Override
    public void onItemClicked(Object selected) {
        onItemLoaded(selected);
    }

    @Override
    public void onItemLongPressed(Object selected) {
    }

    @Override
    public void setSelectionActive(boolean active) {
    }

    @Override
    public ViewType getViewType() {
        return ViewType.STICKY_LIST;
    }

    @Override
    public BaseAdapter getAdapter() {
        return cursorAdapter;
    }

    @Override
    public ItemListAdapter getItemListAdapter() {
        return listAdapter;
    }

    @Override
    public CursorFactory getSelection() {
        return selection;
    }

    @Override
    public void initLoader(LoaderManager loaderManager, int loaderId) {
        loaderManager.initLoader(loaderId, null, this);
    }

    @Override
    public void loadData(LoaderManager loaderManager, int loaderId) {
        loaderManager.restartLoader(loaderId, null, this);
    }

    @Override
    public void restartLoader(LoaderManager loaderManager, int loaderId) {
        loaderManager.restartLoader(loaderId, null, this);
    }

    @Override
    public void destroyLoader(LoaderManager loaderManager, int loaderId) {
        loaderManager.destroyLoader(loaderId);
    }

    @Override
    public AbstractPredicate<Cursor> createFooterLoader() {
        return getUnfilteredFilter();
    }

    @Override
    public AbstractPredicate<Cursor> createHeaderLoader() {
        return getAcceptAllFilter();
    }

    @Override
    public AbstractPredicate<Cursor> createListLoader() {
        return getFetchMoreFilter();
    }

    /**
     * The menu of a day header's batch selection (BbListFragment: header_date, the end of that
     * day, and prior_items_count): Delete prior and Mark prior read, which PriorIntentActivity
     * hands to the services of the listed item types with the shown perspective's query.
     */
    @Override
    public void populateMenu(Menu menu, Bundle details, MenuItemDetails.MenuItemFilter filter) {
        Perspective perspective = view.getPerspective();
        Cursor cursor = cursorAdapter.getCursor();
        if (perspective == null || cursor == null) {
            return;
        }
        ArrayList<String> mimeTypes = new ArrayList<>();
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
            if (!mimeTypes.contains(mimeType)) {
                mimeTypes.add(mimeType);
            }
        }
        Intent intent = new Intent(context, PriorIntentActivity.class).putExtras(details)
                .putStringArrayListExtra("prior_mimetype_list", mimeTypes)
                .putExtra("prior_content_query", perspective.createQuery(PerspectiveManager.getSelection(), settings))
                .putExtra("prior_account_ids", new ArrayList<>(perspective.getAccountIds()));
        addPriorItem(menu, new Intent(intent).setAction("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR"),
                R.string.delete_prior_item, filter);
        addPriorItem(menu, intent.setAction("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ"),
                R.string.mark_prior_read_item, filter);
    }

    private void addPriorItem(Menu menu, Intent intent, int labelRes, MenuItemDetails.MenuItemFilter filter) {
        MenuItemDetails item = new MenuItemDetails(intent, 0, context.getPackageName(), labelRes,
                R.drawable.abc_btn_default_mtrl_shape);
        item.setStartAsService(false);
        item.replaceListener(filter);
        item.addToMenu(menu, context);
    }

    @Override
    public MenuItemDetails.MenuItemFilter getPrimaryAction() {
        return null;
    }

    /**
     * The number of listed items up to a day header's date (the end of its day): the prior items
     * its batch menu acts on.
     */
    @Override
    public int getSectionIndex(StyledAppBarItem actionBar, long timestamp) {
        Cursor cursor = cursorAdapter.getCursor();
        int count = 0;
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            if (cursor.getLong(cursor.getColumnIndex("timestamp")) <= timestamp) {
                count++;
            }
        }
        return count;
    }

    /**
     * The shown perspective's items for the current selection (the search's results while it is
     * active), or the view's own query where it shows no perspective (the remote search); no rows
     * while there is neither.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Perspective perspective = view.getPerspective();
        ContentQuery query = perspective != null ? listQuery(perspective) : view.getQuery();
        if (query == null) {
            return new CursorLoader(context) {
                @Override
                public Cursor loadInBackground() {
                    return null;
                }
            };
        }
        return new CursorLoader(context, query.getUri(), query.getProjection(), query.getSelection(),
                query.getSelectionArgs(), query.getSortOrder());
    }

    private ContentQuery listQuery(Perspective perspective) {
        ContentQuery query = search != null && search.isActive() ? search.getContentQuery(settings) : null;
        return query != null ? query : perspective.createQuery(PerspectiveManager.getSelection(), settings);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        cursorAdapter.swapCursor(cursor);
        view.onAdapterChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cursorAdapter.swapCursor(null);
    }

    private static String uriOf(Object tag) {
        if (!(tag instanceof Cursor)) {
            return null;
        }
        Cursor cursor = (Cursor) tag;
        return cursor.getString(cursor.getColumnIndexOrThrow("uri"));
    }

    /**
     * A swipe starts on a row: each side's action is prepared for it.
     */
    @Override
    public void onItemStartOpen(SwipeStateListener listener, Object tag) {
        if (swipeHandler != null && tag instanceof Cursor) {
            swipeHandler.onSwipeLeft((Cursor) tag, listener, false);
            swipeHandler.onSwipeRight((Cursor) tag, listener, false);
        }
    }

    /**
     * A swipe is done: the action of the side swiped runs (a row swiped to the left is the right
     * side's, SwipeLayout.isRightSwiped).
     */
    @Override
    public void onItemSelected(SwipeStateListener listener, Object tag) {
        if (swipeHandler == null || !(tag instanceof Cursor)) {
            return;
        }
        boolean leftToRight = !(listener instanceof SwipeLayout) || !((SwipeLayout) listener).isRightSwiped();
        if (leftToRight) {
            swipeHandler.onSwipeLeft((Cursor) tag, listener, false);
        } else {
            swipeHandler.onSwipeRight((Cursor) tag, listener, false);
        }
        SwipeActionListener action = swipeHandler.createSwipeAction((Cursor) tag, listener, this, leftToRight,
                view, view.getPerspective());
        if (action != null) {
            swipeActions.put(uriOf(tag), action);
            action.finish();
            // The row shows the action's undo label while it can be undone (a tap on it: onItemClick).
            listener.setSwipeActionInProgress(getSwipeLayout(tag));
        }
    }

    @Override
    public void onItemOpened(SwipeStateListener listener, Object tag) {
    }

    @Override
    public void onItemClosed(SwipeStateListener listener, Object tag) {
    }

    /**
     * The row is put back: its swipe is over.
     */
    @Override
    public void onItemRemoved(Object tag) {
        String uri = uriOf(tag);
        if (uri != null) {
            swipeActions.remove(uri);
            if (swipeHandler != null) {
                swipeHandler.clearItem(uri);
            }
        }
    }

    /**
     * The undo label of the row's swipe action, while it can be undone.
     */
    @Override
    public SwipeLayout.SwipeAction getSwipeLayout(Object tag) {
        String uri = uriOf(tag);
        SwipeActionListener action = uri == null ? null : swipeActions.get(uri);
        if (action == null || !action.canUndo()) {
            return null;
        }
        String text = action.getText();
        return new SwipeLayout.SwipeAction(uri, text, true, text != null);
    }

    /**
     * The row's undo label was tapped: its swipe action is undone.
     */
    @Override
    public void onItemClick(Object tag) {
        String uri = uriOf(tag);
        SwipeActionListener action = uri == null ? null : swipeActions.remove(uri);
        if (action != null) {
            action.reset();
        }
    }

    /**
     * The swipe action of a row (tag: its uri) is over. Unchecked, it is applied (an undoable one
     * once its undo time has run out); checked, it had nothing to do and the row is put back.
     */
    @Override
    public void setItemChecked(Object tag, boolean isChecked) {
        SwipeActionListener action = tag instanceof String ? swipeActions.remove(tag) : null;
        if (action != null && !isChecked) {
            action.onResult(false, false);
        }
    }

    @Override
    public void onItemLongPress(SwipeStateListener listener, Object tag) {
    }
}
