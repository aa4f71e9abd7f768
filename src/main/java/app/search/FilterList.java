package app.search;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a collection of SearchFilter objects in a searchable
 */
public class FilterList {
    private List<SearchFilter> filters;

    public FilterList() {
        filters = new ArrayList<SearchFilter>();
    }

    void addFilter(SearchFilter filter) {
        filters.add(filter);
    }

    /**
     * Returns the live list in XML order, not a copy.
     */
    public List<SearchFilter> getFilters() {
        return filters;
    }
}
