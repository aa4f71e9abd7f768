/*
 * Wraps a cursor so that its row is read as a SecureEmailDecodeInfo through that class's cursor
 * creator, and hands back that model.
 */
package app.viewmodel;

import android.database.Cursor;

import app.cursor.CursorResult;

public class SecureEmailDecodeInfoWrapper extends CursorResult<SecureEmailDecodeInfo> {
    public SecureEmailDecodeInfoWrapper(Cursor cursor) {
        super(cursor, SecureEmailDecodeInfo.CURSOR_CREATOR);
    }

    public SecureEmailDecodeInfo getDecodeInfo() {
        return getModel();
    }
}
