package list;

/**
 * Interface that defines a list of items.
 *
 */
public interface ItemList {

    /**
     * Returns the number of items in the list.
     *
     * @return Number of items in the list
     */
    int getLength();

    /**
     * Returns the label of this list.
     */
    String getLabel();

    /**
     * Returns the item at the given index.
     */
    String item(int index);

}
