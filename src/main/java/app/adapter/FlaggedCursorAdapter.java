package app.adapter;

import android.database.Cursor;

import com.garrobex.common.ui.list.AbstractListNavigator;
import com.garrobex.widget.listview.BBListView;

/**
 * A list navigator over {@link Cursor} rows that accepts the rows whose state column
 * has the 0x80 bit set.
 */
public class FlaggedCursorAdapter extends AbstractListNavigator<Cursor> {

    /**
     * A constructor that requires a {@link BBListView} to be provided.
     *
     * @param listView The {@code BBListView} that will be used.
     */
    public FlaggedCursorAdapter(BBListView listView) {
        super(Cursor.class, listView);
    }

    /**
     * Only the 0x80 bit decides. For example, state 0x81 is accepted and 0x7F is not.
     */
    @Override
    protected boolean accepts(final Cursor cursor) {
        return (cursor.getLong(cursor.getColumnIndex("state"))
                & 0x80L) != 0L;
    }
}
