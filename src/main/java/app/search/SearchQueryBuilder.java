package app.search;

import android.os.Bundle;

import data.query.ContentQueryBuilder;

import app.query.QueryClauses;

import java.util.List;

/**
 * The SearchQueryBuilder extends ContentQueryBuilder in order to provide support for query constraints and filters.
 * Based on the Searchable XML, the filters in the searchable may be applied as query parameters which are appended to the Content Uri. The list of columns
 * to query back is fixed based on the list item in the searchable. During construction of the SearchQueryBuilder, the list item columns and content URI for the searchable
 * are bound to the query. The call to #addFilterValue wraps the filter and value with the QueryClauses factory object and adds it as a where clause.
 * <p/>
 * SearchQueryBuilder overrides the ContentQueryBuilder#appendQueryParameter method to support assigning the filter value as a URI parameter as defined in the XML.
 * SearchQueryBuilder overrides ContentQueryBuilder#groupBy, ContentQueryBuilder#orderByAsc, ContentQueryBuilder#orderByDesc, ContentQueryBuilder#orderByAscCollated
 * and ContentQueryBuilder#orderByDescCollated to return this builder for chaining.
 */
public class SearchQueryBuilder extends ContentQueryBuilder {
    SearchableInfo searchable;
    private int textColumn = -1;
    private int iconColumn = -1;
    private String queryText;
    private Bundle extras;

    public SearchQueryBuilder(SearchableInfo searchable) {
        super();
        if (searchable == null) {
            throw new IllegalArgumentException("searchable parameter must not be null");
        }
        this.searchable = searchable;
        // The URI and projection are fixed here from the searchable and are not refreshed if it
        // changes later.
        super.setUri(searchable.buildContentUri());
        super.setProjection(searchable.getListItemColumns());
    }


    /**
     * Find the SearchFilter for the domain column, if it exists.
     *
     * @param domainColumn domain column on which the filter is defined on
     */
    private SearchFilter findFilter(String domainColumn) {
        FilterList filterList = searchable.getFilters();
        if (filterList != null) {
            List<SearchFilter> filters = filterList.getFilters();
            if (filters != null) {
                for (SearchFilter filter : filters) {
                    // Exact, case-sensitive match on the domain column; the first matching filter
                    // in XML order wins.
                    if (filter.getDomainColumn().equals(domainColumn)) {
                        return filter;
                    }
                }
            }
        }
        return null;
    }

    /**
     * These overrides only narrow the return type so chains keep SearchQueryBuilder methods
     * available.
     */
    @Override
    public SearchQueryBuilder groupBy(String... columns) {
        super.groupBy(columns);
        return this;
    }

    @Override
    public SearchQueryBuilder orderByAsc(String... columns) {
        super.orderByAsc(columns);
        return this;
    }

    @Override
    public SearchQueryBuilder orderByDesc(String... columns) {
        super.orderByDesc(columns);
        return this;
    }

    @Override
    public SearchQueryBuilder orderByAscCollated(String... columns) {
        super.orderByAscCollated(columns);
        return this;
    }

    @Override
    public SearchQueryBuilder orderByDescCollated(String... columns) {
        super.orderByDescCollated(columns);
        return this;
    }

    @Override
    public SearchQueryBuilder where(QueryClauses clauses) {
        super.where(clauses);
        return this;
    }

    /**
     * Adds a filter value for the given column. Filters defined to be applied as URI parameters are appended to the Uri,
     * numeric filters are added as numeric where clauses and all others as text where clauses.
     *
     * @param column the column to use for the where clause
     * @param value the value the column will be checked for.
     * @return the builder object for chaining
     */
    public SearchQueryBuilder addFilterValue(String column, String value) {
        SearchFilter filter = findFilter(column);
        if (filter != null) {
            // URI_PARAM takes precedence over type, so NUMERIC only affects selection filters.
            // Unmatched columns and TEXT filters fall through to a text clause.
            if (filter.getApplyAs().equals("URI_PARAM")) {
                // Calls super directly because this class's appendQueryParameter routes back into
                // addFilterValue and would recurse without end.
                super.appendQueryParameter(column, value);
                return this;
            } else if (filter.getType().equals("NUMERIC")) {
                where(QueryClauses.numericEquals(column, value));
                return this;
            }
        }
        // default apply as a String filter
        where(QueryClauses.textEquals(column, value));
        return this;
    }

    /**
     * Add the filter value to the builder chain.
     * @param key the column
     * @param value the value to be added
     * @return the updated SearchQueryBuilder
     */
    @Override
    public SearchQueryBuilder appendQueryParameter(String key, String value) {
        // Callers using the base method also get searchable filter handling, so a key that is not
        // a URI_PARAM domain column becomes a where clause.
        return addFilterValue(key, value);
    }

    /**
     * return the build search request with the given parameters.
     * @return the search request.
     */
    public SearchRequest buildRequest() {
        // Text column, icon column, query text and extras are not set anywhere in this class, so
        // the request carries -1, -1, null and null.
        SearchRequest request = new SearchRequest(searchable, super.build());
        request.setTextColumn(textColumn);
        request.setIconColumn(iconColumn);
        request.setQueryText(queryText);
        request.setExtras(extras);
        return request;
    }

    /**
     * Clears the group by clause
     */
    @Override
    public SearchQueryBuilder clearGroupBy() {
        super.clearGroupBy();
        return this;
    }

    /**
     * Clears the order by clause
     */
    @Override
    public SearchQueryBuilder clearOrderBy() {
        super.clearOrderBy();
        return this;
    }


}
