package database.query;

/**
 * Helper class that can be used to build an order by clause for database queries.
 */
public class SortOrder {

    private String column;
    private String suffix;

    /**
     * Creates a new sort order clause.
     *
     * @param column column to sort by
     * @param suffix collate or sort direction (ASC/DESC)
     */
    public SortOrder(String column, String suffix) {

        this.column = column;
        this.suffix = suffix;
    }

    /**
     * Creates a new sort order clause that sorts a given column in ascending order.
     *
     * @param column column to sort by
     */
    public static SortOrder ascending(String column) {

        // The suffix carries its own surrounding spaces, so the column can be concatenated
        // directly.
        return new SortOrder(column, " ASC ");
    }

    /**
     * Creates a new sort order clause that sorts a given column in ascending order, ignoring case.
     *
     * @param column column to sort by
     */
    public static SortOrder ascendingNoCase(String column) {

        // COLLATE must come before the direction, as in "name COLLATE NOCASE ASC ".
        return new SortOrder(column, " COLLATE NOCASE ASC ");
    }

    /**
     * Creates a new sort order clause that sorts a given column in descending order.
     *
     * @param column column to sort by
     */
    public static SortOrder descending(String column) {

        return new SortOrder(column, " DESC ");
    }

    /**
     * Creates a new sort order clause that sorts a given column in descending order, ignoring case.
     *
     * @param column column to sort by
     */
    public static SortOrder descendingNoCase(String column) {

        return new SortOrder(column, " COLLATE NOCASE DESC ");
    }

    /**
     * Generates an order by SQL clause. This string can then be used with database queries.
     *
     * @return order by clause, or null if no column was specified
     */
    public String toSql() {

        String result = null;

        // A null column yields null rather than an empty clause.
        if (column != null) {

            // For example, descending("date") gives "date DESC ", with the trailing space from the
            // suffix.
            result = column + suffix;
        }

        return result;
    }
}
