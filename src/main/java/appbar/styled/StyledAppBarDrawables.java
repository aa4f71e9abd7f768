package appbar.styled;

/**
 * Passed to setBackgroundRes, so it must stay a drawable resource id.
 */
public final class StyledAppBarDrawables {
    /**
     * Background used for Styled AppBarItems.
     */
    public static final int DRAWABLE_BACKGROUND =
                                                            2131230850;
}
