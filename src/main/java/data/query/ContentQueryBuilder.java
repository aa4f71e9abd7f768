/*
 * Collects a URI, projection, where and having clauses, group-by columns and sort orders on one
 * mutable instance, with each setter returning this for chaining; build() turns that state into a
 * ContentQuery. The selection string is the where SQL followed by GROUP BY and HAVING. Its
 * argument list puts where arguments before having arguments, so they line up with the
 * placeholders in that order. build() leaves the state in place, so later calls keep adding to
 * what earlier builds used, and only group-by and sort order can be cleared.
 */
package data.query;

import android.net.Uri;

import com.garrobex.common.content.query.ContentQuery;

import app.query.FilterWrapper;
import app.query.QueryClauses;
import database.query.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility to build a {@link ContentQuery} in a fluent manner, like so:
 * <p/>
 * builder.where(clause).orderByAsc("a").build()
 * <p/>
 * this is non-thread safe.
 */
public class ContentQueryBuilder {
    private Uri uri;
    private QueryClauses selection;
    private String[] projection;
    private List<SortOrder> orderBy = new ArrayList<SortOrder>();
    private List<String> groupBy = new ArrayList<String>();
    private QueryClauses having;


    /**
     * Returns an empty list, not null, when neither clause is set.
     */
    private List<Object> selectionArgs() {
        List<Object> result = new ArrayList<Object>();

        if (selection != null) {
            result.addAll(selection.getArgs());
        }
        if (having != null) {
            result.addAll(having.getArgs());
        }

        return result;
    }

    private void appendGroupAndHaving(StringBuilder builder) {
        if (groupBy.size() > 0) {
            builder.append(" GROUP BY ");

            for (String item : groupBy) {

                builder.append(item);
                builder.append(", ");
            }
            // Drops the trailing comma and space, so groups a and b give " GROUP BY a, b".
            builder.setLength(builder.length() - 2);
        }

        // HAVING is appended even when no group-by columns were given.
        if (having != null) {
            builder.append(" HAVING ");
            builder.append(having.toSql());
        }
    }

    /**
     * With no where clause the result starts with the leading space of " GROUP BY", and with
     * nothing set it is the empty string.
     */
    private String buildSelection() {
        final StringBuilder builder = new StringBuilder();
        appendSelection(builder);
        appendGroupAndHaving(builder);
        return builder.toString();
    }

    private String buildOrderBy() {
        StringBuilder builder = new StringBuilder();
        if (orderBy.size() > 0) {
            for (SortOrder item : orderBy) {
                builder.append(item.toSql());
                builder.append(", ");
            }

            // Trims the last separator; with no sort orders the result is the empty string.
            builder.setLength(builder.length() - 2);
        }
        return builder.toString();

    }

    private void appendSelection(StringBuilder builder) {
        if (selection != null) {
            builder.append(selection.toSql());
        }
    }

    public ContentQueryBuilder appendQueryParameter(String key, String value) {
        // setUri must come first, since a null uri here throws NullPointerException; each call
        // adds the parameter to the current uri.
        uri = uri.buildUpon().appendQueryParameter(key, value).build();
        return this;
    }

    public ContentQuery build() {
        return new ContentQuery(uri, projection, buildSelection(), selectionArgs(), buildOrderBy());
    }

    public ContentQueryBuilder clearGroupBy() {
        groupBy.clear();
        return this;
    }

    public ContentQueryBuilder clearOrderBy() {
        orderBy.clear();
        return this;
    }

    public ContentQueryBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public ContentQueryBuilder groupBy(String... groups) {
        if (groups != null)
            Collections.addAll(groupBy, groups);
        return this;
    }

    /**
     * Replaces any earlier having clause but appends the groups to those already collected.
     */
    public ContentQueryBuilder having(QueryClauses having, String... groups) {
        if (groups != null)
            Collections.addAll(groupBy, groups);
        this.having = having;
        return this;
    }

    /**
     * Columns are added after any earlier sort keys, so keys from earlier calls take precedence.
     */
    public ContentQueryBuilder orderByAsc(String... columns) {
        if (columns != null) {
            for (String c : columns) {
                orderBy.add(SortOrder.ascending(c));
            }
        }
        return this;
    }

    public ContentQueryBuilder orderByDesc(String... columns) {
        if (columns != null) {
            for (String c : columns) {
                orderBy.add(SortOrder.descending(c));
            }
        }
        return this;
    }

    public ContentQueryBuilder orderByAscCollated(String... columns) {
        if (columns != null) {
            for (String c : columns) {
                orderBy.add(SortOrder.ascendingNoCase(c));
            }
        }
        return this;
    }

    public ContentQueryBuilder orderByDescCollated(String... columns) {
        if (columns != null) {
            for (String c : columns) {
                orderBy.add(SortOrder.descendingNoCase(c));
            }
        }
        return this;
    }

    /**
     * A null projection is ignored, so an earlier projection cannot be reset to null.
     */
    public ContentQueryBuilder setProjection(String[] projection) {
        if (projection != null)
            this.projection = projection;
        return this;
    }

    /**
     * Each further clause is ANDed onto the current selection, and null clauses are skipped.
     */
    public ContentQueryBuilder where(QueryClauses clause) {
        if (clause != null) {
            if (selection == null) {
                selection = clause;
            } else {
                selection = selection.and(clause);
            }
        }
        return this;
    }

    /**
     * NOT of the clause in brackets, with the clause's arguments.
     */
    private static QueryClauses not(QueryClauses clause) {
        FilterWrapper wrapped = new FilterWrapper(clause);
        return new QueryClauses("NOT " + wrapped.toSql(), wrapped.getArgs()) {};
    }

    /**
     * ANDs the negated, bracketed clause onto the selection.
     */
    public ContentQueryBuilder whereNotAnd(QueryClauses clause) {
        if (clause != null) {
            if (selection == null) {
                // With no selection yet, the negated clause alone becomes the selection.
                selection = not(clause);
            } else {
                selection = selection.and(not(clause));
            }
        }
        return this;
    }

    /**
     * ORs the negated, bracketed clause with the whole existing selection.
     */
    public ContentQueryBuilder whereNotOr(QueryClauses clause) {
        if (clause != null) {
            if (selection == null) {
                selection = not(clause);
            } else {
                selection = selection.or(not(clause));
            }
        }
        return this;
    }
}
