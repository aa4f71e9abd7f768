package com.garrobex.widget.tags;

/**
 * A filterable list whose filtering may first refresh its sources.
 */
public interface FilterRefreshable {
    void setRefreshOnFilter(boolean refresh);
}
