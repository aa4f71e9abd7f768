package mapping;

import android.database.Cursor;

/**
 * Maps the current row of a cursor to a value of type T. Implementations written against either
 * name override one of the two; each defaults to the other.
 */
public interface Mapper<T> {
    default T map(Cursor cursor) {
        return convert(cursor);
    }

    default T convert(Cursor cursor) {
        return map(cursor);
    }
}
