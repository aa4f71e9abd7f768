package app.adapter;

import android.view.Menu;
import android.view.MenuItem;

/**
 * The selection of a list, given by its host: selects the items and fills and handles the
 * selection's action bar menu.
 */
public interface CursorFactory {

    boolean select(Object item);

    void deselect(Object item);

    void clearSelection();

    boolean onCreateSelectionMenu(Menu menu);

    boolean onSelectionMenuItemClicked(MenuItem item);
}
