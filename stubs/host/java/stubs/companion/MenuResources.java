/*
 * Stand-in for the companion's menu resources: for each action code of its menu items, the label
 * that its Menu Service serves (content://com.garrobex.menu.service/resources, columns action, icon,
 * label) to items that name only their action (MenuItemDetails resolves those through
 * menu.service.MenuResourceCache), and the string that label id names in the companion's package.
 */
package stubs.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

final class MenuResources {
    /** The companion's labels of the email actions (its EmailMenuProvider's items, the hub's snooze), by code. */
    private static final Object[][] LABELS = {{1, "Delete"}, {2, "Mark read"}, {3, "Mark unread"},
            {6, "Flag"}, {8, "File"}, {19, "Quick file"}, {42, "Snooze"}};
    /** The companion's string ids: its string type, the action code as the entry. */
    private static final int STRINGS = 0x7f130000;

    private MenuResources() {
    }

    static void install(Application app) {
        for (Object[] label : LABELS) {
            int action = (Integer) label[0];
            shadowOf(app.getPackageManager()).addStringResource(Companion.PACKAGE, STRINGS + action, (String) label[1]);
            ContentValues row = new ContentValues();
            row.put("action", action);
            row.put("icon", 0);
            row.put("label", STRINGS + action);
            app.getContentResolver().insert(Uri.parse("content://com.garrobex.menu.service/resources"), row);
        }
    }
}
