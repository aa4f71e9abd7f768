package com.garrobex.widget.tags;

import com.garrobex.hub.R;

/**
 * View ids inside the tags layouts.
 */
public final class ItemIds {
    public static final int detail_container = R.id.tags_detail_container;
    public static final int left_image = R.id.tags_left_image;
    public static final int title = R.id.tags_title;
    public static final int status = R.id.tags_status;
    public static final int description = R.id.tags_description;
    public static final int information = R.id.tags_information;
    public static final int message = R.id.tags_message;
    public static final int right_image = R.id.tags_right_image;
    public static final int delete_image = R.id.tags_delete_image;
    public static final int view_details = R.id.tags_view_details;
    public static final int emailExpandedArea = R.id.tags_email_expanded_area;
    public static final int remoteSearchExpandedArea = R.id.tags_remote_search_expanded_area;
    public static final int internal_warning_text = R.id.tags_internal_warning_text;
    public static final int external_warning_text = R.id.tags_external_warning_text;
}
