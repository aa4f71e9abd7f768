package app.touch;

/**
 * Touch handling handed to a list adapter through ItemListAdapter.setTouchHelper.
 */
public interface TouchHelper {
}
