package appbar.styled;

/**
 * Style resource ids. STYLE_TITLE and STYLE_SUBTITLE are passed to setTextAppearance, so they must
 * stay text appearance styles.
 */
public final class StyledAppBarStyles {
    public static final int STYLE_BASE
                                    = 2131886810;

    /**
     * Style used for the title within a {@link StyledAppBarTextView}.
     */
    public static final int STYLE_TITLE
                                    = 2131886812;

    /**
     * Style used for the subtitle within a {@link StyledAppBarTextView}.
     */
    public static final int STYLE_SUBTITLE
                                    = 2131886814;
}
