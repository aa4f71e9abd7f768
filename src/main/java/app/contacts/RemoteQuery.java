/*
 * Holds the URI, account id and phone-or-email type of one remote query, along with the fixed
 * column list that every remote query uses.
 */
package app.contacts;

import android.net.Uri;

/**
 * POJO for remote queries
 */
public class RemoteQuery {
    /**
     * The generic data1, data2 and data3 columns are the ones named by the ContactsContract Phone
     * NUMBER, TYPE and LABEL constants.
     */
    final static String[] PROJECTION = new String[]{"display_name",
            "lookup",
            "data1",
            "data2",
            "data3",
            "_id"};

    public enum RemoteQueryType {
        PHONE, EMAIL
    }

    private final Uri uri;
    private final long accountId;
    private final RemoteQueryType type;

    RemoteQuery(Uri uri, long accountId, RemoteQueryType type) {
        this.uri = uri;
        this.accountId = accountId;
        this.type = type;
    }

    /**
     * The projection used by remote queries
     * @return The projection to query.
     */
    public static String[] getProjection() {
        // Returns the shared static array itself, not a copy.
        return PROJECTION;
    }

    public long getAccountId() {
        return accountId;
    }

    /**
     * The query URI.
     */
    public Uri getUri() {
        return uri;
    }

    public RemoteQueryType getType() {
        return type;
    }
}
