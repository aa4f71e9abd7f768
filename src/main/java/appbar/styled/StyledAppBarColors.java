package appbar.styled;

/**
 * Color resource ids; COLOR_DEFAULT is resolved with ContextCompat and COLOR_TEXT through
 * ThemeManager.
 */
public final class StyledAppBarColors {
    /**
     * Default color for the background tint of {@link StyledAppBar}s.
     */
    public static final int COLOR_DEFAULT
                                =
                                            2131099682;

    /**
     * Default color for the text in Styled AppBars.
     */
    public static final int COLOR_TEXT
                                = 2131100074;
}
