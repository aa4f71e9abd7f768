package app.adapter;

import android.view.Menu;
import android.view.MenuItem;

/**
 * The selection of a list that offers none: no item can be selected.
 */
public class DefaultCursorFactory implements CursorFactory {

    @Override
    public boolean select(Object item) {
        return false;
    }

    @Override
    public void deselect(Object item) {
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public boolean onCreateSelectionMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onSelectionMenuItemClicked(MenuItem item) {
        return false;
    }
}
