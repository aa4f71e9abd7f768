package com.garrobex.widget.tags;

/**
 * Stores resource IDs contained within the Tag project.
 */
public final class TagResourceIds {

    /**
     * A literal resource id, not tied to any generated resource field.
     */
    public static final int DEFAULT_TAG_LABEL = 2131689498;
}
