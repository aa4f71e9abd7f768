package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class Ids {
    public static final int attachment_header = R.id.attachment_header;
    public static final int attachment_list = R.id.attachment_list;
    public static final int attachment_summary_subtitle = R.id.attachment_summary_subtitle;
    public static final int attachment_summary_title = R.id.attachment_summary_title;
    public static final int collapse_indicator = R.id.collapse_indicator;
    public static final int download_all = R.id.download_all;
    public static final int expand_indicator = R.id.expand_indicator;
}
