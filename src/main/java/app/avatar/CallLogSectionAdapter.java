/*
 * Binds call log cursor rows through a CallDetailsHandler along two paths. In the holder path,
 * createViewHolder is followed by bindViewHolder. In the tag path, newView stores the holder as
 * the view's tag and bindView reads it back. Both paths inflate the handler's inner layout and
 * hand each bind to the handler's bindCursor, which returns without binding when given a holder
 * that is not a call details holder.
 */
package app.avatar;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.BaseCursorAdapter;
import app.list.item.BaseListItemHandler;
import app.settings.ui.DefaultOptionFlags;

import com.garrobex.widget.listview.BBListView;

public class CallLogSectionAdapter extends BaseCursorAdapter {

    private BaseListItemHandler handler;
    private LayoutInflater inflater;

    /**
     * Constructor.
     *
     * @param context  the context.
     * @param cursor   the cursor.
     * @param optFlags the adapter flags.
     */
    public CallLogSectionAdapter(Context context, Cursor cursor, int optFlags) {
        super(context, cursor, optFlags);
        init(context);
    }

    /**
     * Initialize the inflater and the handler.
     *
     * @param context  the context.
     */
    private void init(Context context ) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Building the handler reads the theme's light or dark flavour once, so text colours
        // follow the theme that was active when this adapter was made.
        handler = new CallDetailsHandler(context, new DefaultOptionFlags());
    }

    @Override
    public void bindViewHolder(BBListView.ItemViewHolder sectionHolder, Cursor data) {
        handler.bindCursor(data, sectionHolder);
    }

    @Override
    public void bindViewHolderWithState(BBListView.ItemViewHolder holder, Cursor data, boolean isFocused, boolean isActivated) {
        // Focus and activation are ignored, and the row binds as it does without state.
        bindViewHolder(holder, data);
    }

    @Override
    public void bindView(View child, Context context, Cursor data) {
        // The tag is the holder set in newView; a view inflated elsewhere carries some other tag
        // and is left unbound.
        handler.bindCursor(data, child.getTag());
    }

    @Override
    public BBListView.ItemViewHolder createViewHolder(Cursor data, ViewGroup parent, boolean isScrolledOffTop, boolean isFading) {
        // getLayoutResId returns a layout resource id, which is inflated directly. With both
        // neighbour flags false, it is always the inner layout.
        int layoutId = handler.getLayoutResId(data, false, false);
        View view = inflater.inflate(layoutId, parent, false);

        Object result = handler.createViewHolder(view);

        if (result instanceof BBListView.ItemViewHolder) {
            return (BBListView.ItemViewHolder) result;
        }
        // Reached only if the handler returns a holder that is not an ItemViewHolder.
        return null;
    }

    @Override
    public View newView(Context context, Cursor data, ViewGroup parent) {
        int layoutId = handler.getLayoutResId(data, false, false);
        View child = inflater.inflate(layoutId, parent, false);

        child.setTag(handler.createViewHolder(child));
        return child;
    }

    public boolean isSectionViewType(int viewType) {
        // Only view type 1 is treated as a section view type.
        if (viewType == 1) {
            return true;
        }
        else {
            return false;
        }
    }
}
