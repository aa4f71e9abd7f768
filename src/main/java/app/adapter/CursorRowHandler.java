package app.adapter;

/**
 * A selection that keeps its items, so a click can toggle them and the count can be shown.
 */
public interface CursorRowHandler extends CursorFactory {

    boolean contains(Object item);

    int getSelectedCount();
}
