package navigation;

/**
 * Moves to the next or previous item of what a screen shows.
 */
public interface Navigator {
    void moveToNext();

    void moveToPrevious();

    default void detach() {
    }

    default void onRefresh() {
    }
}
