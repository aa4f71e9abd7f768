/*
 * A search request pairs a built content query with the searchable it came from. It also holds
 * text and icon column indices that stay -1 unless set, the query text and a Bundle of extras.
 */
package app.search;

import android.os.Bundle;

import com.garrobex.common.content.query.ContentQuery;

/**
 * This class describes a search request.
 */
public class SearchRequest {

    private ContentQuery query;
    private SearchableInfo searchable;
    private int textColumn = -1;
    private int iconColumn = -1;
    private String queryText;
    private Bundle extras;
    /**
     * Wall-clock time in epoch milliseconds, taken when the constructor runs.
     */
    private long createdAt;

    public SearchRequest(SearchableInfo searchable, ContentQuery query) {
        this.searchable = searchable;
        this.query = query;
        this.createdAt = System.currentTimeMillis();
    }

    public ContentQuery getQuery() {
        return query;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setTextColumn(int textColumn) {
        this.textColumn = textColumn;
    }

    public void setIconColumn(int iconColumn) {
        this.iconColumn = iconColumn;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }
}
