/*
 * Keeps two static tables of cursor visitors: one keyed by a system-state bit mask, the other by a
 * mime type plus an item-state bit mask. getVisitor tries the system_state column first, then the
 * state and mime_type columns, and applies the first matching visitor to the cursor before
 * returning it. Registering a key that already exists logs an error and then replaces the entry.
 * The tables are plain HashMaps shared by all callers with no synchronization.
 */
package state.visitors;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import app.log.Logger;

//所有的cursor visitors通过VisitorRegistry在这里注册
public class VisitorRegistry {
    private static final HashMap<Long, CursorVisitor> stateVisitors = new HashMap(5);
    private static final HashMap<StateKey, CursorVisitor> itemStateVisitors = new HashMap(5);

    public static void clearVisitors() {
        if (itemStateVisitors != null) {
            itemStateVisitors.clear();
        }
        if (stateVisitors != null) {
            stateVisitors.clear();
        }
    }

    /**
     * getColumnIndexOrThrow makes state and mime_type required here: a missing column throws
     * IllegalArgumentException, whereas a missing system_state column only yields null.
     */
    private static CursorVisitor findItemStateVisitor(Context context, Cursor cursor) {
        String mimeType;
        Long itemState;
        itemState = Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("state")));
        mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        return mimeType != null ? matchItemStateVisitor(mimeType, itemState) : null;
    }

    private static CursorVisitor matchItemStateVisitor(String mimeType, Long itemState) {
        // HashMap iteration order is unspecified, so when several keys match, which visitor is
        // returned is not fixed.
        for (StateKey visitorState : itemStateVisitors.keySet()) {
            if (visitorState.matches(mimeType, itemState.longValue())) {
                return itemStateVisitors.get(visitorState);
            }
        }
        return null;
    }


    private static CursorVisitor findSystemStateVisitor(Context context, Cursor cursor) {
        int columnIndex = cursor.getColumnIndex("system_state");
        return columnIndex != -1 ? matchSystemStateVisitor(cursor.getInt(columnIndex))
                : null;
    }

    private static CursorVisitor matchSystemStateVisitor(long systemState) {
        for (Long visitorState : stateVisitors.keySet()) {
            long mask = visitorState.longValue();
            // A key matches when all of its bits are set in systemState. Example: mask 0b0101
            // matches 0b0111 but not 0b0110, and a mask of 0 matches every row.
            if ((systemState & mask) == mask) {
                return stateVisitors.get(visitorState);
            }
        }
        return null;
    }


    public static CursorVisitor getVisitor(Context context, Cursor cursor) {
        CursorVisitor visitor = findSystemStateVisitor(context, cursor);
        if (visitor == null) {
            visitor = findItemStateVisitor(context, cursor);
        }
        if (visitor != null) {
            // The visitor is applied here, before being returned, so callers receive one that has
            // already run on this row.
            visitor.applyTo(context, cursor);
        }
        return visitor;
    }

    /**
     * A duplicate key is only logged, and the new visitor still overwrites the old one.
     */
    public static void registerStateVisitor(long state, CursorVisitor visitor) {
        if (stateVisitors.containsKey(Long.valueOf(state))) {
            Logger.error(
                    "DFact",
                    "installing visitor on the same state!");
        }
        stateVisitors.put(Long.valueOf(state), visitor);
    }

    public static void registerItemStateVisitor(String mimeType, long ItemState, CursorVisitor visitor) {
        StateKey key = new StateKey(mimeType, Long.valueOf(ItemState));
        if (itemStateVisitors.containsKey(key)) {
            Logger.error(
                    "DFact",
                    "installing itemState visitor on same state!");
        }
        itemStateVisitors.put(key, visitor);
    }

    public static boolean isEmpty() {
        // Returns true when either table is empty, not only when both are.
        if (itemStateVisitors == null || stateVisitors == null || itemStateVisitors.isEmpty() || stateVisitors.isEmpty()) {
            return true;
        }
        return false;
    }

    private static final class StateKey {
        String mimeType;
        Long state;

        StateKey(String mimeType, Long state) {
            this.state = state;
            this.mimeType = mimeType;
        }

        /**
         * The mime type must match exactly, and all bits of the stored state must be present in
         * the row's state.
         */
        public boolean matches(String mimeType, long state) {
            return mimeType.equals(this.mimeType) && (this.state.longValue() & state) == this.state.longValue();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof StateKey) {
                StateKey s = (StateKey) o;
                if (s.state.equals(this.state) && s.mimeType.equals(this.mimeType)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Sums the hashes of both fields, consistent with equals, which compares both.
            return this.state.hashCode() + this.mimeType.hashCode();
        }
    }
}
