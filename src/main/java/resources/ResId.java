package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class ResId {
    public static final int accounts_loading_view = R.id.accounts_loading_view;
    public static final int compose_content_view = R.id.compose_content_view;
    public static final int menu_attach = R.id.menu_attach;
    public static final int menu_edit_quoted_text = R.id.menu_edit_quoted_text;
    public static final int menu_expand_recipients = R.id.menu_expand_recipients;
    public static final int menu_formatting = R.id.menu_formatting;
    public static final int menu_insert_picture = R.id.menu_insert_picture;
    public static final int menu_options = R.id.menu_options;
    public static final int menu_quick_response = R.id.menu_quick_response;
    public static final int menu_resize_images = R.id.menu_resize_images;
    public static final int menu_save = R.id.menu_save;
    public static final int menu_save_draft = R.id.menu_save_draft;
    public static final int menu_send = R.id.menu_send;
}
