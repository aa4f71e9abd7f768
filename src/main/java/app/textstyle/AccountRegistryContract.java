package app.textstyle;

import android.net.Uri;

/**
 * The account registry's decor elements: per account, mime type, template and item state, the
 * icons and text styles that list rows show.
 */
final class AccountRegistryContract {

    static final class DecorElements {
        static final Uri contentUri = Uri.parse("content://com.garrobex.unified.account.registry/decor_element");

        static final String[] projection = {
                "account_id", "mime_type", "template_id", "item_state", "element_type", "package_name",
                "element_resource_id", "element_resource_name", "element_position", "element_style",
                "element_description_resource_id", "element_description_resource_name"};
    }
}
