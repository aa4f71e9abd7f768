/*
 * Binds cursor rows to list item views by picking a per-row handler from the TemplateManager,
 * which supplies the layout, creates the view holder and fills it. Both the holder-based
 * (BBListView) and the View-based bind paths delegate to that handler and then call
 * prefetchAround. prefetchAround moves the cursor ahead or behind so its cursor window is refilled
 * before scrolling reaches the window's edge. getItem(0) arms a one-shot flag, and the next holder
 * bind consumes it to log a first-bind timing line. swapCursor places the incoming cursor at the
 * old window's start so the rows on screen stay loaded.
 */
package app.adapter;

import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.list.item.BaseListItemHandler;
import app.list.item.TemplateManager;
import app.log.Logger;
import com.google.common.base.Preconditions;

import com.garrobex.widget.listview.BBListView;

import java.util.ArrayList;
import java.util.HashMap;

public class TemplateCursorAdapter extends BaseCursorAdapter {

    /**
     * One-shot latch: markFirstBind arms it, and consumeFirstBind then returns true once and false
     * until it is armed again.
     */
    private class FirstBindFlag {
        boolean flag;

        boolean consumeFirstBind() {
            boolean flag = this.flag;
            this.flag = false;
            return flag;
        }

        void markFirstBind() {
            flag = true;
        }
    }

    private static class PrefetchTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            Cursor cursor = (Cursor) params[0];
            Integer position = (Integer) params[1];

            return cursor.moveToPosition(position);
        }
    }

    private LayoutInflater layoutInflater;
    /**
     * Sets the prefetch margin as a fraction of the window: with 3 and a 90-row window, threshold
     * is 30 rows.
     */
    private int windowDivisor = 3;
    /**
     * Keyed by "accountId,duid". The constructor may replace it with null, which
     * findConversationList treats the same as an empty index.
     */
    private HashMap<String, ArrayList<Pair<String, Long>>> conversationIndex = new HashMap<>();
    private LruCache<String, Bitmap> bitmapCache;

    private TemplateManager templateManager;

    private FirstBindFlag firstBindFlag = new FirstBindFlag();

    public TemplateCursorAdapter(Context context, TemplateManager manager,
            HashMap<String, ArrayList<Pair<String, Long>>> conversationIndex,
            LruCache<String, Bitmap> bitmapCache) {

        // Starts with no cursor; rows arrive through swapCursor.
        super(context, null, 0 /* flags */);

        Preconditions.checkNotNull(manager, "TemplateManager cannot be null");

        templateManager = manager;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.conversationIndex = conversationIndex;
        this.bitmapCache = bitmapCache;
    }

    /**
     * Requests a window fill when the bound row is at or before the window start, or at
     * or past its end. Any exception, such as from a cursor that is not a CursorWrapper, is
     * printed and ignored, so binding goes on.
     */
    private void prefetchAround(Cursor cursor) {
        try {
            CursorWrapper wrapper = (CursorWrapper) cursor;
            AbstractWindowedCursor windowedCursor = unwrapWindowedCursor(wrapper);
            CursorWindow window = windowedCursor.getWindow();

            if (window == null) {
                return;
            }

            // Positions are read from the innermost windowed cursor, which the CursorWrappers
            // around it delegate to.
            int pos = windowedCursor.getPosition();
            int winStart = window.getStartPosition();
            int winSize = window.getNumRows();
            int threshold = winSize / windowDivisor;

            // Start case, e.g. winStart 100, pos 100, winSize 90, threshold 30: requestedPos = 100
            // - 60 = 40, so a window from row 40 can be loaded with pos 30 rows before its end.
            // Row 0 never enters this branch.
            if (pos > 0 && winStart >= pos) {
                // We're at the beginning of the window

                // Move the window back so the current position sits one threshold before its end
                int requestedPos = pos - (winSize - threshold);
                // Clamped so the requested row is never negative.
                if (requestedPos < 0) {
                    requestedPos = 0;
                }

                // If we haven't requested before, request now
                int endOfWindow = requestedPos;
                if (endOfWindow != winStart) {
                    // Moving a windowed cursor such as SQLiteCursor outside its current window
                    // makes it refill the window around the new position; the cursor is left at
                    // that row after this bind.
                    cursor.moveToPosition(requestedPos);
                }
            }

            // Check end of window
            if (winSize + winStart <= pos) {
                // Request a new window by aligning to our thresold
                int requestedPos = pos - threshold;
                if (requestedPos != winStart) {
                    cursor.moveToPosition(requestedPos);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks through any depth of CursorWrapper nesting to the innermost cursor and returns it only
     * if it is windowed, else null. A null here makes the callers' getWindow() call throw inside
     * their try blocks.
     */
    private AbstractWindowedCursor unwrapWindowedCursor(CursorWrapper cursor) {
        Cursor c = cursor.getWrappedCursor();
        while (c instanceof CursorWrapper) {
            c = ((CursorWrapper) c).getWrappedCursor();
        }

        if (c instanceof AbstractWindowedCursor) {
            return (AbstractWindowedCursor) c;
        } else {
            return null;
        }
    }


    /**
     * Returns null unless the index has entries and the row's mime_type is an email message or
     * conversation. Both duid and account_id must parse as decimal longs, or Long.parseLong
     * throws.
     */
    private ArrayList<Pair<String, Long>> findConversationList(Cursor cursor) {
        if (conversationIndex == null || conversationIndex.size() == 0) {
            return null;
        }

        ArrayList<Pair<String, Long>> conversationlist = null;

        String type = cursor.getString(cursor.getColumnIndex("mime_type"));
        if ("vnd.android.cursor.item/vnd.bb.email-message".equals(type)
                || "vnd.android.cursor.item/vnd.bb.email-conversation".equals(type)) {
            // Message list rendering
            long duid = Long.parseLong(cursor.getString(cursor.getColumnIndex("duid")));
            long accountId = Long.parseLong(cursor.getString(cursor.getColumnIndex("account_id")));
            // Lookup key example: account_id "3" and duid "42" give "3,42".
            conversationlist = conversationIndex.get(accountId + "," + duid);
        }
        return conversationlist;
    }

    private BaseListItemHandler templateFor(Cursor cursor) {
        return templateManager.getTemplate(cursor);
    }

    @Override
    public void bindViewHolder(BBListView.ItemViewHolder holder, Cursor cursor) {
        // True only for the first holder bind after getItem(0) armed the flag.
        if (firstBindFlag.consumeFirstBind()) {
            Logger.debug("HUB-KPI", "KPI:Binding first viewHolder in list");
        }
        templateFor(cursor).bindCursor(cursor, holder);
        // Runs after binding because it may move the cursor; if it ran first, the handler would
        // read a different row.
        prefetchAround(cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The tag holds the view holder that newView created.
        templateFor(cursor).bindCursor(cursor, view.getTag());
        prefetchAround(cursor);
    }

    @Override
    public void bindViewHolderWithState(BBListView.ItemViewHolder holder, Cursor cursor,
            boolean isFocused, boolean isActivated) {
        if (firstBindFlag.consumeFirstBind()) {
            Logger.debug("HUB-KPI", "KPI:Binding first viewHolder in list");
        }
        // This path also passes the row's conversation list, which may be null, and the shared
        // bitmap cache to the handler.
        templateFor(cursor).bindListItem(cursor, holder, isFocused, isActivated,
                findConversationList(cursor), bitmapCache);
        prefetchAround(cursor);
    }

    @Override
    public BBListView.ItemViewHolder createViewHolder(Cursor cursor, ViewGroup parent, boolean isFocused,
            boolean isActivated) {
        BaseListItemHandler template = templateFor(cursor);

        // The handler's getLayoutResId result is used as the layout resource to inflate.
        int layout = template.getLayoutResId(cursor, isFocused,
                isActivated);
        Object holder = template.createViewHolder(layoutInflater.inflate(layout, parent, false));

        // A holder that is not a BBListView.ItemViewHolder yields null.
        if (holder instanceof BBListView.ItemViewHolder) {
            return (BBListView.ItemViewHolder) holder;
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 arms the first-bind latch, so the next holder bind logs once.
        if (position == 0) {
            Logger.debug("HUB-KPI", "KPI:List requested first item to be rendered");
            firstBindFlag.markFirstBind();
        }
        return super.getItem(position);
    }

    public void setMode(boolean compact) {
        // Called on the class rather than on this adapter's handlers, so the mode is not scoped to
        // this adapter.
        BaseListItemHandler.setCompactMode(compact);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        BaseListItemHandler template = templateFor(cursor);

        // Inflated as neither focused nor activated; the holder is kept in the view's tag for
        // bindView.
        int layout = template.getLayoutResId(cursor, false, false);
        View newView = layoutInflater.inflate(layout, parent, false);

        Object holder = template.createViewHolder(newView);
        newView.setTag(holder);

        return newView;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Reads the outgoing cursor's window start before calling super, then moves the new cursor
        // there so its first window covers the same rows. Any failure, including a cursor that is
        // not a CursorWrapper, is printed and the swap still happens.
        if (getCursor() != null && newCursor != null) {
            // Move the new cursor to the position of the current cursor window
            try {
                CursorWrapper wrapper = (CursorWrapper) getCursor();
                CursorWindow window = unwrapWindowedCursor(wrapper).getWindow();
                if (window != null) {
                    newCursor.moveToPosition(window.getStartPosition());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.swapCursor(newCursor);
    }
}
