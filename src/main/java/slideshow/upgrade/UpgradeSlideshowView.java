/*
 * Upgrade slideshow controls that add nothing to PagerNavigationBar; the constructor passes the
 * attributes and both style arguments through unchanged.
 */
package slideshow.upgrade;

import android.content.Context;
import android.util.AttributeSet;

import app.slideshow.PagerNavigationBar;

/**
 * The controls of the upgrade slideshow.
 */
public class UpgradeSlideshowView extends PagerNavigationBar {

    public UpgradeSlideshowView(Context context, AttributeSet attrs, int defStyle, int defaultStyleRes) {
        super(context, attrs, defStyle, defaultStyleRes);
    }
}
