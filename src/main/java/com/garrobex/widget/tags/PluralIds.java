package com.garrobex.widget.tags;

import com.garrobex.hub.R;

/**
 * Plural resources of the tags fields.
 */
public final class PluralIds {
    public static final int remoteSearchResults = R.plurals.tags_remote_search_results;
}
