package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.garrobex.widget.listview.BBListView;

/**
 * Cursor adapter whose rows are also bound as BBListView view holders. The two flags are the
 * row's state in its list (for a sectioned list: first and last in its section).
 */
public abstract class BaseCursorAdapter extends CursorAdapter {

    public BaseCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    public abstract void bindViewHolder(BBListView.ItemViewHolder holder, Cursor cursor);

    public abstract void bindViewHolderWithState(BBListView.ItemViewHolder holder, Cursor cursor,
            boolean isFocused, boolean isActivated);

    public abstract BBListView.ItemViewHolder createViewHolder(Cursor cursor, ViewGroup parent,
            boolean isFocused, boolean isActivated);
}
