/*
 * Holds parallel arrays that describe the runtime permissions to request. Their contents are
 * chosen once, at class load, by whether the device runs API 33 (TIRAMISU) or later.
 * buildPermissions turns the main arrays into critical RuntimePermission objects by reading the
 * name, label and learn-more topic at the same index. The storage arrays form a separate
 * one-permission set, and quoteIfNeeded is a standalone string helper.
 */
package app.compose;

import android.Manifest;
import android.os.Build;

import app.resources.StringIds;

import com.garrobex.runtimepermissions.LearnMoreActivity;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;

/**
 * Static configuration of the permissions the application requests.
 */
public class PermissionConfig {
    /**
     * On API 33 and later, media audio access replaces external storage read as the fifth entry;
     * the first four entries are the same in both branches.
     */
    public static final String[] permissionNames = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ?
            new String[]{
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_MEDIA_AUDIO
            }
        :
            new String[]{
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };;

    /**
     * Both branches hold the same labels, one per permission name and in the same order.
     */
    public static final int[] permissionLabels = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ?
            new int[]{
                    StringIds.RUNTIMEPERMISSION_ACCOUNT,
                    StringIds.RUNTIMEPERMISSION_CALENDAR,
                    StringIds.RUNTIMEPERMISSION_CONTACTS,
                    StringIds.RUNTIMEPERMISSION_PHONE,
                    StringIds.RUNTIMEPERMISSION_STORAGE
            }
        :
            new int[]{
                    StringIds.RUNTIMEPERMISSION_ACCOUNT,
                    StringIds.RUNTIMEPERMISSION_CALENDAR,
                    StringIds.RUNTIMEPERMISSION_CONTACTS,
                    StringIds.RUNTIMEPERMISSION_PHONE,
                    StringIds.RUNTIMEPERMISSION_STORAGE
            };

    /**
     * Read by index alongside permissionNames, so entry i must describe permission i.
     * buildPermissions reads only as many entries as there are names.
     */
    public static final LearnMoreActivity.RationaleIcon[] learnMoreTopics = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ?
        new LearnMoreActivity.RationaleIcon[]{
                LearnMoreActivity.RationaleIcon.ACCOUNT,
                LearnMoreActivity.RationaleIcon.CALENDAR,
                LearnMoreActivity.RationaleIcon.CONTACTS,
                LearnMoreActivity.RationaleIcon.PHONE,
                LearnMoreActivity.RationaleIcon.STORAGE,
                LearnMoreActivity.RationaleIcon.STORAGE,
                LearnMoreActivity.RationaleIcon.STORAGE
        }
        :
        new LearnMoreActivity.RationaleIcon[]{
                LearnMoreActivity.RationaleIcon.ACCOUNT,
                LearnMoreActivity.RationaleIcon.CALENDAR,
                LearnMoreActivity.RationaleIcon.CONTACTS,
                LearnMoreActivity.RationaleIcon.PHONE,
                LearnMoreActivity.RationaleIcon.STORAGE
        };

    /**
     * Write access to external storage is listed on its own, with its own label and topic arrays
     * of matching length.
     */
    public static final String[] storagePermissionNames = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final int[] storagePermissionLabels = new int[]{
            StringIds.RUNTIMEPERMISSION_STORAGE
    };
    public static final LearnMoreActivity.RationaleIcon[] storageLearnMoreTopics = new LearnMoreActivity.RationaleIcon[]{
            LearnMoreActivity.RationaleIcon.STORAGE
    };

    /**
     * Example: abc becomes "abc", while a value that already starts and ends with a double quote
     * is returned unchanged, and null stays null. Because the regex dot does not match line
     * breaks, a quoted value that contains a newline gets wrapped in quotes again.
     */
    public static String quoteIfNeeded(String x) {
        if (x == null) return null;
        return x.matches("^\".*\"$") ? x : "\"" + x + "\"";
    }

    public static ArrayList<RuntimePermission> buildPermissions() {
        // The list is presized to the name count. The label and topic arrays need at least as many
        // entries, or the loop throws ArrayIndexOutOfBoundsException.
        ArrayList<RuntimePermission> permissions = new ArrayList<>(permissionNames.length);
        for (int i = 0; i < permissionNames.length; i++) {
            permissions.add(new RuntimePermission.RuntimePermissionBuilder(permissionNames[i])
                    .setCritical(true)
                    .setLabelResId(permissionLabels[i])
                    .setLearnMoreInfo(learnMoreTopics[i])
                    .build());
        }
        return permissions;
    }
}
