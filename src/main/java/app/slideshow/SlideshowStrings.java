package app.slideshow;

import com.garrobex.hub.R;

/**
 * String resources of the intro slides and their navigation bar.
 */
public final class SlideshowStrings {
    public static final int skip = R.string.slideshow_skip;
    public static final int learnMore = R.string.slideshow_learn_more;
    public static final int grantPermission = R.string.slideshow_grant_permission;
    public static final int permissionGranted = R.string.slideshow_permission_granted;
    public static final int permissionHeader = R.string.slideshow_permission_header;
    public static final int permissionParagraph = R.string.slideshow_permission_paragraph;
    public static final int accountHeader = R.string.slideshow_account_header;
    public static final int accountParagraph = R.string.slideshow_account_paragraph;
    public static final int signOut = R.string.slideshow_account_skip;
    public static final int singleAccount = R.string.slideshow_single_account;
    public static final int accountCount = R.string.slideshow_account_count;
}
