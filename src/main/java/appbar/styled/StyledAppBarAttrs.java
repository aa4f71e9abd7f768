/*
 * Fixed attribute resource ids; ATTR_THEME is used by StyledAppBarItem to look up its text color.
 */
package appbar.styled;

public final class StyledAppBarAttrs {
    public static final int ATTR_THEME =
                                            2130968711;

    public static final int ATTR_TITLE_STYLE =
                                            2130969235;
}
