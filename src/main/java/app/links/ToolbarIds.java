/*
 * Two int resource-id constants named for a toolbar title and icon.
 */
package app.links;

public final class ToolbarIds {
    public static final int titleRes = 2131297077;

    public static final int iconRes = 2131297081;
}
