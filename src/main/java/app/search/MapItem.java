package app.search;

/**
 * This represents a mapped value of the list item
 */
public class MapItem {
    private String listItemColumn;
    private String mappedColumn;

    /**
     * This is the column SearchableInfo puts into the query projection.
     */
    public String getMappedColumn() {
        return mappedColumn;
    }

    void setMappedColumn(String mappedColumn) {
        this.mappedColumn = mappedColumn;
    }

    void setListItemColumn(String listItemColumn) {
        this.listItemColumn = listItemColumn;
    }
}
