package com.garrobex.widget.tags;

import com.garrobex.hub.R;

/**
 * String resources of the tags fields.
 */
public final class StringIds {
    public static final int contactPickerMissing = R.string.tags_contact_picker_missing;
    public static final int pickerMissing = R.string.tags_picker_missing;
    public static final int label_favorite = R.string.tags_label_favorite;
    public static final int label_favorite_primary = R.string.tags_label_favorite_primary;
    public static final int no_email_addresses = R.string.tags_no_email_addresses;
    public static final int remoteSearchLabelFormat = R.string.tags_remote_search_label_format;
    public static final int remoteSearchTitleFormat = R.string.tags_remote_search_title_format;
    public static final int searchQueryFormat = R.string.tags_search_query_format;
    public static final int searchResultsStatus = R.string.tags_search_results_status;
    public static final int selectedContactMessage = R.string.tags_selected_contact_message;
}
