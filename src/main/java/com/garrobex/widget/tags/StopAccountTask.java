package com.garrobex.widget.tags;

import com.garrobex.hub.R;

/**
 * Integer resources of the tags fields.
 */
public final class StopAccountTask {
    public static final int max_related_tags = R.integer.tags_max_related_tags;
}
