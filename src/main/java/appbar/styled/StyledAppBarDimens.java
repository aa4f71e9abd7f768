/*
 * Fixed dimension resource ids for the styled app bar's elevation and padding.
 */
package appbar.styled;

public final class StyledAppBarDimens {
    public static final int DIMEN_ELEVATION
                                        = 2131165300;

    public static final int DIMEN_PADDING
                                        = 2131165301;
}
