package list;

/**
 * Interface that defines a titled section holding a list of items.
 *
 */
public interface Section {

    boolean isEnabled();

    ItemList getItems();

    String getTitle();

    String getSubtitle();
}
