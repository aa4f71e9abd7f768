/*
 * Exposes a call log section adapter through the ListController contract without loading anything
 * itself. The loader, click, selection and menu hooks do nothing, and the loader factories return
 * null, so rows appear only when a caller passes a cursor to setCursor, which swaps it into the
 * section adapter. Both adapter getters show that one cursor, and getSelection hands back a cursor
 * factory made once at construction.
 */
package app.avatar;

import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.widget.BaseAdapter;

import app.adapter.CursorFactory;
import app.adapter.DefaultCursorFactory;
import app.adapter.HubBaseAdapter;
import app.adapter.ListController;
import app.util.AbstractPredicate;

import appbar.styled.StyledAppBarItem;

import com.garrobex.common.ui.list.ItemListAdapter;
import com.garrobex.common.ui.list.ListHost;
import com.garrobex.menu.MenuItemDetails;

public class CallLogListController implements ListController {

    private String accountId;
    private final HubBaseAdapter listAdapter;
    private final CallLogSectionAdapter adapter;
    private DefaultCursorFactory selectionState;

    public CallLogListController(Context context, String accountId) {
        this.accountId = accountId;
        // The section adapter starts with no cursor and zero flags, so the list stays empty until
        // setCursor runs.
        adapter = new CallLogSectionAdapter(context, null, 0);
        // Wraps the same section adapter, so getItemListAdapter() and getAdapter() both reflect the
        // same cursor.
        listAdapter = new HubBaseAdapter(context, adapter);
        selectionState = new DefaultCursorFactory();
    }

    /**
     * No loader is started here; the cursor has to come through setCursor.
     */
    @Override
    public void initLoader(LoaderManager loaderManager, int index) {

    }

    @Override
    public void destroyLoader(LoaderManager loaderManager, int index) {

    }

    @Override
    public void setSelectionActive(boolean selectable) {

    }

    @Override
    public void onItemClicked(Object index) {

    }

    @Override
    public void onItemLongPressed(Object index) {

    }

    @Override
    public AbstractPredicate<Cursor> createFooterLoader() {
        return null;
    }

    @Override
    public AbstractPredicate<Cursor> createHeaderLoader() {
        return null;
    }

    @Override
    public AbstractPredicate<Cursor> createListLoader() {
        return null;
    }

    @Override
    public ItemListAdapter getItemListAdapter() {
        return listAdapter;
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void loadData(LoaderManager loaderManager, int index) {

    }

    @Override
    public void restartLoader(LoaderManager loaderManager, int index) {

    }

    @Override
    public void populateMenu(Menu menu, Bundle savedInstanceState, MenuItemDetails.MenuItemFilter bottomFilter) {
    }

    @Override
    public MenuItemDetails.MenuItemFilter getPrimaryAction() {
        return null;
    }

    /**
     * Every timestamp maps to section 0, so all items fall in a single section.
     */
    @Override
    public int getSectionIndex(StyledAppBarItem item, long timestamp) {
        return 0;
    }

    @Override
    public ListHost.ViewType getViewType() {
        return ListHost.ViewType.STICKY_LIST;
    }

    /**
     * The same factory instance is returned on every call.
     */
    @Override
    public CursorFactory getSelection() {
        return selectionState;
    }

    /**
     * This is the only path by which rows reach the list.
     */
    public void setCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }
}
