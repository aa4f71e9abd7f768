/*
 * Orders lists of Account2 either by a user-saved custom order of record ids or by a fixed rank
 * per package name, with ties broken by display name. The static fields packageGroups and
 * customOrder are shared by every method and are filled by initialize, which must run before
 * sorting; until then getPackageGroup puts every account in the unknown group. sortItems picks the
 * custom order when one is loaded and the group order otherwise. saveCustomOrder stores a new
 * order, or clears it when it equals the group order, and getSortGroup appends unseen ids to the
 * stored order.
 */
package app.bootstrap;

import android.content.Context;
import android.text.TextUtils;

import app.account.Account2;
import com.garrobex.hub.settings.SettingsPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AccountGroupSorter {
    /**
     * Maps a package name or intent type string to its group; null until initGroupMaps runs.
     */
    private static HashMap<String, AccountGroup> packageGroups;
    /**
     * Record ids as decimal strings in the user's chosen order; null means no custom order, which
     * makes sorting fall back to groups.
     */
    private static ArrayList<String> customOrder;

    /**
     * Callers build custom from the same items, so both lists have equal size and list.get(index)
     * stays in range.
     */
    private static boolean matchesCustomOrder(ArrayList<Account2> accounts, ArrayList<String> custom) {
        // sortByGroup sorts the passed list in place, so list and accounts are the same object;
        // custom must already hold the earlier order before this call.
        ArrayList<Account2> list = sortByGroup(accounts);

        for (int index = 0; index < custom.size(); index++) {
            String id = custom.get(index);
            String other = Long.toString(list.get(index).getRecordId());
            if (!id.equals(other)) {
                return false;
            }
        }

        return true;
    }

    public static int getCustomGroupId() {
        return AccountGroup.CUSTOM_GROUP.getGroupId();
    }

    public static int getHubViewGroupId() {
        return AccountGroup.HUB_VIEW_GROUP.getGroupId();
    }

    public static int getPriorityHubGroupId() {
        return AccountGroup.PRIORITY_HUB_GROUP.getGroupId();
    }

    /**
     * Returns 11, the unknown group, both for unmapped names and before the map is built.
     */
    private static int getPackageGroup(String packageName) {
        if (packageGroups != null && packageGroups.containsKey(packageName)) {
            return packageGroups.get(packageName).getGroupId();
        } else {
            return AccountGroup.SINGLE_ACCOUNT_UNKNOWN_GROUP.getGroupId();
        }
    }

    /**
     * With a custom order, the result is the custom group id plus the id's position, e.g. the
     * third entry gives 3 + 2 = 5; without one it is the package's group id.
     */
    public static int getSortGroup(SettingsPreferences settings, Long id, String packageName) {
        if (customOrder != null) {
            String theId = Long.toString(id);

            // An id not yet listed is appended at the end and the whole list is saved again at
            // once, so the stored string keeps every id handed out.
            if (!customOrder.contains(theId)) {
                customOrder.add(theId);
                settings.setAccountSortOrder(TextUtils.join(",", customOrder));
            }

            return getCustomGroupId() + customOrder.indexOf(theId);
        } else {
            return getPackageGroup(packageName);
        }
    }

    /**
     * Returns null when nothing is saved; otherwise a saved "12,7" becomes the mutable list ["12",
     * "7"].
     */
    private static ArrayList<String> loadCustomOrder(Context context) {
        SettingsPreferences settings = new SettingsPreferences(context);
        String savedOrder = settings.getAccountSortOrder();
        ArrayList<String> order = null;

        if (savedOrder != null) {
            order = new ArrayList<>(Arrays.asList(savedOrder.split(",")));
        }

        return order;
    }

    private static void initGroupMaps(Context context) {
        // The map is built only once, but the custom order below is reloaded from settings on
        // every call.
        if (packageGroups == null) {
            packageGroups = new HashMap<>();

            packageGroups.put("com.bbm", AccountGroup.SINGLE_ACCOUNT_BBM_GROUP);
            packageGroups.put("vnd.android-dir/mms-sms-conversation", AccountGroup.SINGLE_ACCOUNT_TEXTMESSAGE_GROUP);
            // All four email package names share group 6, so accounts from them are ordered by
            // display name only.
            packageGroups.put("com.garrobex.email.unified", AccountGroup.SINGLE_ACCOUNT_EMAIL_GROUP);
            packageGroups.put("com.garrobex.eas", AccountGroup.SINGLE_ACCOUNT_EMAIL_GROUP);
            packageGroups.put("com.garrobex.email.imap", AccountGroup.SINGLE_ACCOUNT_EMAIL_GROUP);
            packageGroups.put("com.garrobex.email.pop3", AccountGroup.SINGLE_ACCOUNT_EMAIL_GROUP);
            packageGroups.put("com.facebook.auth.login", AccountGroup.SINGLE_ACCOUNT_SOCIAL_FACEBOOK_GROUP);
            packageGroups.put("com.linkedin.android", AccountGroup.SINGLE_ACCOUNT_SOCIAL_LINKEDIN_GROUP);
            packageGroups.put("vnd.android.cursor.dir/vnd.blackberry.callGroup", AccountGroup.SINGLE_ACCOUNT_CALLLOG_GROUP);
        }

        customOrder = loadCustomOrder(context);
    }

    public static void initialize(Context context) {
        initGroupMaps(context);
    }

    public static void saveCustomOrder(Context context, ArrayList<Account2> items) {
        ArrayList<String> custom = new ArrayList<>();

        for (Account2 item : items) {
            custom.add(Long.toString(item.getRecordId()));
        }

        SettingsPreferences settings = new SettingsPreferences(context);

        if (matchesCustomOrder(items, custom)) {
            // don't save settings that match the default order
            settings.setAccountSortOrder(null);
            // Clearing the field makes sortItems fall back to group order right away.
            customOrder = null;
        } else {
            // Ids are joined with commas, e.g. "12,7", the same format loadCustomOrder splits.
            settings.setAccountSortOrder(TextUtils.join(",", custom));
            customOrder = custom;
        }
    }

    /**
     * Both branches sort the given list in place and return that same list.
     */
    public static ArrayList<Account2> sortItems(ArrayList<Account2> items) {
        if (customOrder != null) {
            return sortByCustomOrder(items);
        }

        return sortByGroup(items);
    }

    private static ArrayList<Account2> sortByCustomOrder(ArrayList<Account2> items) {
        Collections.sort(items, new CustomOrderComparator(customOrder));
        return items;
    }

    public static ArrayList<Account2> sortByGroup(ArrayList<Account2> items) {
        Collections.sort(items, new GroupComparator());
        return items;
    }

    /**
     * Uses the caller's order list instead of the stored customOrder.
     */
    public static ArrayList<Account2> sortByOrderList(ArrayList<Account2> items, ArrayList<String> order) {
        Collections.sort(items, new CustomOrderComparator(order));
        return items;
    }

    private static class CustomOrderComparator implements Comparator<Account2> {
        private ArrayList<String> order;

        public CustomOrderComparator(ArrayList<String> order) {
            this.order = order;
        }

        @Override
        public int compare(Account2 lhs, Account2 rhs) {
            // indexOf gives -1 for ids not in the list, so those accounts sort before all listed
            // ones; Collections.sort is stable, so they keep their relative order.
            return Integer.compare(order.indexOf(Long.toString(lhs.getRecordId())), order.indexOf(Long.toString(rhs.getRecordId())));
        }
    }

    private static class GroupComparator implements Comparator<Account2> {
        @Override
        public int compare(Account2 lhs, Account2 rhs) {
            int result;

            // Lower group ids come first, e.g. BBM (4) before email (6); within one group the
            // display names are compared with case-sensitive String.compareTo.
            if (getPackageGroup(lhs.getPackageName()) == getPackageGroup(rhs.getPackageName())) {
                result = lhs.getDisplayName().compareTo(rhs.getDisplayName());
            } else {
                result = Integer.compare(getPackageGroup(lhs.getPackageName()), getPackageGroup(rhs.getPackageName()));
            }

            return result;
        }
    }

    /**
     * Ranks used as group ids; no constant has the value 9.
     */
    private enum AccountGroup {
        HUB_VIEW_GROUP(1),
        PRIORITY_HUB_GROUP(2),
        CUSTOM_GROUP(3),
        SINGLE_ACCOUNT_BBM_GROUP(4),
        SINGLE_ACCOUNT_TEXTMESSAGE_GROUP(5),
        SINGLE_ACCOUNT_EMAIL_GROUP(6),
        SINGLE_ACCOUNT_SOCIAL_FACEBOOK_GROUP(7),
        SINGLE_ACCOUNT_SOCIAL_LINKEDIN_GROUP(8),
        SINGLE_ACCOUNT_CALLLOG_GROUP(10),
        SINGLE_ACCOUNT_UNKNOWN_GROUP(11);

        private int groupId;

        AccountGroup(int id) {
            groupId = id;
        }

        public int getGroupId() {
            return groupId;
        }
    }
}
