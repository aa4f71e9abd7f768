package app.pager.widget;

import com.garrobex.hub.R;

/**
 * Styleable of PagerNavigationStrip.
 */
final class Styleable {
    static final int[] PagerNavigationStrip = R.styleable.PagerNavigationStrip;
    static final int PagerNavigationStrip_backButtonDimension = R.styleable.PagerNavigationStrip_backButtonDimension;
    static final int PagerNavigationStrip_backButtonDrawable = R.styleable.PagerNavigationStrip_backButtonDrawable;
    static final int PagerNavigationStrip_backButtonForegroundColor = R.styleable.PagerNavigationStrip_backButtonForegroundColor;
    static final int PagerNavigationStrip_backButtonPadding = R.styleable.PagerNavigationStrip_backButtonPadding;
    static final int PagerNavigationStrip_backButtonText = R.styleable.PagerNavigationStrip_backButtonText;
    static final int PagerNavigationStrip_forwardButtonDimension = R.styleable.PagerNavigationStrip_forwardButtonDimension;
    static final int PagerNavigationStrip_forwardButtonDrawable = R.styleable.PagerNavigationStrip_forwardButtonDrawable;
    static final int PagerNavigationStrip_forwardButtonForegroundColor = R.styleable.PagerNavigationStrip_forwardButtonForegroundColor;
    static final int PagerNavigationStrip_forwardButtonPadding = R.styleable.PagerNavigationStrip_forwardButtonPadding;
    static final int PagerNavigationStrip_forwardButtonText = R.styleable.PagerNavigationStrip_forwardButtonText;
}
