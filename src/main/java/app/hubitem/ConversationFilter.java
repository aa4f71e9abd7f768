package app.hubitem;

import app.query.QueryClauses;
import data.query.ContentQueryBuilder;

public class ConversationFilter {
    /**
     * Name of the column used for restricting the rows
     */
    private String name;

    /**
     * Constructor which sets up the Conversation Filter with the column name that will be
     * tested in the query.
     * @param name of the column to be restricted
     */
    public ConversationFilter(String name) {
        this.name = name;
    }

    /**
     * Adds the restrictions for conversations and for folders
     * @param query to be modified
     */
    public void applyFilters(ContentQueryBuilder query) {
        // Excludes rows whose value is exactly the conversation mime type.
        query.where(QueryClauses.notEqualTo(name, "vnd.android.cursor.item/vnd.bb.email-conversation"));
        // Also excludes any value that contains "folder" anywhere.
        query.where(QueryClauses.notContaining(name, "folder"));
    }
}
