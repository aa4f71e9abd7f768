/*
 * Implements Menu over a plain list of ActionMenuItem objects, kept sorted by each item's order
 * value so that index-based calls such as getItem see the items in ascending order. Every add goes
 * through the four-argument add, which re-sorts after each insert. Lookups by id or by shortcut
 * scan the list and act on the first match. Group operations scan the whole list and touch every
 * item with the given group id. The qwertyMode flag, set through setQwertyMode, decides which
 * shortcut findItemByShortcut compares.
 */
package com.garrobex.widget.fab.toolbar;

import androidx.appcompat.view.menu.ActionMenuItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** A minimal Menu that only stores menu items; sub menus are not supported. */
class ToolbarMenu implements Menu {
    private ArrayList<ActionMenuItem> items;
    private Context context;
    private boolean qwertyMode;

    // Keeps the items sorted by their order
    Comparator<ActionMenuItem> itemComparator = new Comparator<ActionMenuItem>() {
        @Override
        public int compare(ActionMenuItem lhs, ActionMenuItem rhs) {
            // Negative when lhs sorts first; for orders 3 and 1 it returns 2, which places the
            // order-1 item ahead.
            return lhs.getOrder() - rhs.getOrder();
        }
    };

    public ToolbarMenu(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    private int findIndexById(int id) {
        ArrayList<ActionMenuItem> items = this.items;
        int size = items.size();
        for (int i = 0; i < size; i ++) {
            // Ids need not be unique (the short add overloads all use id 0), so the first match in
            // sorted order wins.
            if (items.get(i).getItemId() == id) {
                return i;
            }
        }
        return -1;
    }

    private ActionMenuItem findItemByShortcut(int keyCode, KeyEvent event) {
        boolean qwerty = qwertyMode;
        ArrayList<ActionMenuItem> items = this.items;
        int size = items.size();
        for (int i = 0; i < size; i ++) {
            ActionMenuItem item = items.get(i);
            // In qwerty mode the key code is compared with the alphabetic shortcut, otherwise with
            // the numeric one; the first matching item in sorted order is returned.
            if (keyCode == (qwerty
                    ? item.getAlphabeticShortcut() : item.getNumericShortcut())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Group, id and order all default to 0.
        return add(0, 0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(0, 0, 0, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getResources().getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        ActionMenuItem item = new ActionMenuItem(getContext(), groupId, itemId, 0, order, title);
        items.add(item);
        // Collections.sort is stable, so items with equal order stay in insertion order; adding A
        // (order 2), B (order 0) and C (order 2) yields B, A, C.
        Collections.sort(items, itemComparator);
        return item;
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order,
            ComponentName caller, Intent[] specifics, Intent intent, int flags,
            MenuItem[] outSpecificItems) {
        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> lri =
                pm.queryIntentActivityOptions(caller, specifics, intent, 0);
        // A null query result is treated as no matching activities, so the loop adds nothing and 0
        // is returned.
        final int N = lri != null ? lri.size() : 0;

        // Without FLAG_APPEND_TO_GROUP, the group's existing items are dropped first, so the group
        // ends up holding only the newly resolved activities.
        if ((flags & FLAG_APPEND_TO_GROUP) == 0) {
            removeGroup(groupId);
        }

        for (int i = 0; i < N; i++) {
            final ResolveInfo ri = lri.get(i);
            // A non-negative specificIndex means the activity matched that entry of specifics,
            // whose intent is copied; otherwise the general intent is copied.
            final Intent rintent = new Intent(ri.specificIndex < 0
                    ? intent : specifics[ri.specificIndex]);
            ActivityInfo activityInfo = ri.activityInfo;
            // Pinning the component makes the item's intent launch exactly the resolved activity.
            rintent.setComponent(new ComponentName(
                    activityInfo.applicationInfo.packageName, activityInfo.name));
            final MenuItem item = add(groupId, itemId, order, ri.loadLabel(pm))
                    .setIcon(ri.loadIcon(pm))
                    .setIntent(rintent);
            // Items found through specifics are also reported in the caller's array at the same
            // index.
            if (outSpecificItems != null && ri.specificIndex >= 0) {
                outSpecificItems[ri.specificIndex] = item;
            }
        }

        // This counts the resolved activities, which equals the number of items added.
        return N;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return null;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return null;
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void close() {
    }

    public Context getContext() {
        return context;
    }

    @Override
    public MenuItem findItem(int id) {
        int index = findIndexById(id);
        if (index < 0) {
            return null;
        }
        return items.get(index);
    }

    @Override
    public MenuItem getItem(int index) {
        // Indexes follow sorted order; an index outside 0 to size()-1 throws
        // IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    public boolean hasVisibleItems() {
        ArrayList<ActionMenuItem> items = this.items;
        int size = items.size();
        for (int i = 0; i < size; i ++) {
            if (items.get(i).isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return findItemByShortcut(keyCode, event) != null;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        int index = findIndexById(id);
        if (index < 0) {
            return false;
        }
        // Returns whatever invoke reports for the first item with this id; an unknown id returns
        // false without invoking anything.
        return items.get(index).invoke();
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        ActionMenuItem item = findItemByShortcut(keyCode, event);
        if (item == null) {
            return false;
        }
        return item.invoke();
    }

    @Override
    public void removeGroup(int groupId) {
        ArrayList<ActionMenuItem> items = this.items;
        int size = items.size();
        // The index advances only when nothing is removed, since a removal shifts the next item
        // into slot i; removing group 1 from groups 1, 1, 2 deletes at index 0 twice, then keeps
        // the 2.
        for (int i = 0; i < size;) {
            if (items.get(i).getGroupId() == groupId) {
                items.remove(i);
                size --;
            } else {
                i ++;
            }
        }
    }

    @Override
    public void removeItem(int id) {
        // Removes only the first item with this id and leaves any duplicates.
        int index = findIndexById(id);
        if (index >= 0) {
            items.remove(index);
        }
    }

    @Override
    public void setGroupCheckable(int groupId, boolean checkable, boolean exclusive) {
        ArrayList<ActionMenuItem> items = this.items;
        int size = items.size();
        for (int i = 0; i < size; i ++) {
            ActionMenuItem item = items.get(i);
            if (item.getGroupId() == groupId) {
                // Every item in the group gets the same checkable and exclusive flags.
                item.setCheckable(checkable);
                item.setExclusiveCheckable(exclusive);
            }
        }
    }

    @Override
    public void setGroupEnabled(int groupId, boolean enabled) {
        ArrayList<ActionMenuItem> items = this.items;
        int size = items.size();
        for (int i = 0; i < size; i ++) {
            ActionMenuItem item = items.get(i);
            if (item.getGroupId() == groupId) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public void setGroupVisible(int groupId, boolean visible) {
        ArrayList<ActionMenuItem> items = this.items;
        int size = items.size();
        for (int i = 0; i < size; i ++) {
            ActionMenuItem item = items.get(i);
            if (item.getGroupId() == groupId) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        this.qwertyMode = isQwerty;
    }

    @Override
    public int size() {
        return items.size();
    }
}
