/*
 * Callback that VisitorRegistry.getVisitor runs on the cursor row it matched.
 */
package state.visitors;

import android.content.Context;
import android.database.Cursor;

public interface CursorVisitor {
    void applyTo(Context context, Cursor cursor);
}
