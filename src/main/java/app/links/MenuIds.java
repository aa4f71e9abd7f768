/*
 * Two int resource-id constants named for a menu item and a menu group.
 */
package app.links;

public final class MenuIds {
    public static final int menuItemRes = 2131493146;

    public static final int menuGroupRes = 2131493147;
}
