package app.adapter;

import android.app.LoaderManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;

import com.garrobex.common.ui.list.ItemListAdapter;
import com.garrobex.common.ui.list.ListHost;
import com.garrobex.menu.MenuItemDetails;

import app.util.AbstractPredicate;
import appbar.styled.StyledAppBarItem;

/**
 * The {@link ListHost} of a {@link com.garrobex.common.ui.list.BbListFragment}: adds the
 * swipeable list's adapter, its row filters, the loader stops and the batch selection by date
 * header.
 */
public interface ListController extends ListHost {

    ItemListAdapter getItemListAdapter();

    void destroyLoader(LoaderManager loaderManager, int loaderId);

    void restartLoader(LoaderManager loaderManager, int loaderId);

    AbstractPredicate<Cursor> createFooterLoader();

    AbstractPredicate<Cursor> createHeaderLoader();

    AbstractPredicate<Cursor> createListLoader();

    void populateMenu(Menu menu, Bundle details, MenuItemDetails.MenuItemFilter filter);

    MenuItemDetails.MenuItemFilter getPrimaryAction();

    int getSectionIndex(StyledAppBarItem actionBar, long timestamp);
}
