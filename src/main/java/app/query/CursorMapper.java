/*
 * Mapper contract that produces a T from a Cursor and a Context.
 */
package app.query;

import android.content.Context;
import android.database.Cursor;

import mapping.Mapper;

public interface CursorMapper<T> extends Mapper<T> {
    public T map(Cursor cursor, Context context);
}
