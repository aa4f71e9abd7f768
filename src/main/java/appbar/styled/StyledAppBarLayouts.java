/*
 * Fixed layout resource ids for a styled app bar item and for its title.
 */
package appbar.styled;

public final class StyledAppBarLayouts {
    public static final int LAYOUT_ITEM =
                                            2131492913;

    public static final int LAYOUT_TITLE =
                                            2131492914;
}
