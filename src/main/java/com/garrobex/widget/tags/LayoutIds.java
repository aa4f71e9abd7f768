package com.garrobex.widget.tags;

import com.garrobex.hub.R;

/**
 * Layouts of the tags fields.
 */
public final class LayoutIds {
    public static final int tag_detail_view = R.layout.tags_detail_view;
    public static final int emailExpandedView = R.layout.tags_email_expanded_view;
    public static final int remoteSearchExpandedView = R.layout.tags_remote_search_expanded_view;
    public static final int remoteSearchWarning = R.layout.tags_remote_search_warning;
}
