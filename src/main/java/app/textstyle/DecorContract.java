package app.textstyle;

import android.net.Uri;

/**
 * The account registry's decor elements (per account, mime type, template and item state, the
 * icons and text styles that list rows show) and each account's template per mime type.
 */
public final class DecorContract {

    public static final class MimeTemplates {
        public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.unified.account.registry/mime_template");

        /** The template id is at index 2 (WidgetListItem reads it there). */
        public static final String[] PROJECTION = {"account_id", "mime_type", "template_id"};
    }

    static final class DecorElements {
        static final Uri contentUri = Uri.parse("content://com.garrobex.unified.account.registry/decor_element");

        static final String[] projection = {
                "account_id", "mime_type", "template_id", "item_state", "element_type", "package_name",
                "element_resource_id", "element_resource_name", "element_position", "element_style",
                "element_description_resource_id", "element_description_resource_name"};
    }
}
