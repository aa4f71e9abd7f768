package app.cursor;

import android.database.Cursor;

/**
 * Builds a model object from the current row of a cursor.
 */
public interface CursorCreator<T> {
    T create(Cursor cursor);
}
