package app.adapter;

/**
 * Moves a list to its next or previous item of one kind (keyboard shortcuts).
 */
public interface ListNavigator {

    void moveToNext();

    void moveToPrevious();

    void reset();
}
