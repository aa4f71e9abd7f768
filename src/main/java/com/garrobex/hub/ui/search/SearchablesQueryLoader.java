package com.garrobex.hub.ui.search;

import android.content.Context;

import app.account.AccountLoader;
import app.query.QueryClauses;
import com.garrobex.common.content.query.ContentQuery;
import data.query.ContentQueryBuilder;

/**
 *  Provides the constraints on the accounts you would like to search
 */
public class SearchablesQueryLoader extends AccountLoader {


    public SearchablesQueryLoader(final Context context) {
        super(context);
    }

    /**
     *
     * @return the content query that selects accounts by their capability bits.
     */
    @Override
    protected ContentQuery createQuery() {
        // Adds two clauses on the capabilities column, each requiring every bit of its mask to be
        // set.
        ContentQueryBuilder builder = new ContentQueryBuilder();
        builder.where(QueryClauses.bitsSet(
            "capabilities",
            1073741824L));
        builder.where(QueryClauses.bitsSet(
            "capabilities",
            2147483648L));
        return builder.build();
    }
}
