package selection;

/**
 * A list view that can hold its rows in place while a selection is being made.
 */
public interface FreezableListView {

    void freeze();

    void unfreeze();
}
