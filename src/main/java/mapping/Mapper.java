package mapping;

import android.database.Cursor;

/**
 * Maps the current row of a cursor to a value of type T.
 */
public interface Mapper<T> {
    T map(Cursor cursor);
}
