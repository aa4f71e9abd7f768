package com.garrobex.widget.tags;

import com.garrobex.hub.R;

/**
 * Colour resources of the tags fields.
 */
public final class Colors {
    public static final int tag_text = R.color.tags_tag_text;
    public static final int contact_background = R.color.tags_contact_background;
    public static final int detail_background = R.color.tags_detail_background;
    public static final int detail_title_dark = R.color.tags_detail_title_dark;
    public static final int detail_description_dark = R.color.tags_detail_description_dark;
    public static final int detail_title_light = R.color.tags_detail_title_light;
    public static final int detail_description_light = R.color.tags_detail_description_light;
    public static final int invalidAddressBackground = R.color.tags_invalid_address_background;
    public static final int unsupportedAddressBackground = R.color.tags_unsupported_address_background;
    public static final int unsupportedAddressForeground = R.color.tags_unsupported_address_foreground;
    public static final int searchErrorBackground = R.color.tags_search_error_background;
    public static final int remote_search_results = R.color.tags_remote_search_results;
    public static final int remote_search_no_results = R.color.tags_remote_search_no_results;
    public static final int placeholder_color = R.color.tags_placeholder;
}
