package app.cursor;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor that builds the model of its current row with the given creator.
 */
public class CursorResult<T> extends CursorWrapper {
    private final CursorCreator<T> creator;

    public CursorResult(Cursor cursor, CursorCreator<T> creator) {
        super(cursor);
        this.creator = creator;
    }

    public T getModel() {
        return creator.create(this);
    }
}
