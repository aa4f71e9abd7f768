package slideshow.upgrade;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import app.bookmark.BookmarkTextView;
import app.slideshow.PhotoSlideshowFragment;

import com.garrobex.ui.slideshow.Slideshow;

/**
 * A {@code UpgradeSlideshowFragment} displays the upgrade slideshow.
 */

public class UpgradeSlideshowFragment extends PhotoSlideshowFragment {

    /**
     * Return a new instance of PhotoSlideshowFragment initialized from the supplied intent.
     * @param context The application context.
     * @param intent The intent containing the slideshow configuration.
     * @return A new instance of the fragment.
     */
    public static PhotoSlideshowFragment fromIntent(Context context, Intent intent) {
        // Passing Factory is what gives an UpgradeSlideshowFragment, because its build() creates
        // that subclass instead of the base type.
        return PhotoSlideshowFragment.newInstance(context, intent, new Factory());
    }

    /**
     * Override to return the fragment's slideshow subclass.
     * @param context An application context.
     * @param attrs XML attributes.
     * @return The slideshow.
     */
    @Override
    protected Slideshow createSlideshow(Context context, AttributeSet attrs) {
        return new UpgradeSlideshowController(context, attrs);
    }

    /**
     * Override to return the fragment controls subclass.
     * @param context An application context.
     * @param attrs XML attributes.
     * @return The slideshow controls.
     */
    @Override
    protected BookmarkTextView createControls(Context context, AttributeSet attrs) {
        // Both style arguments are zero, so the controls get no default style attribute or style
        // resource.
        return new UpgradeSlideshowView(context, attrs, 0, 0);
    }

    /**
     * Extend PhotoSlideshowFragment.Builder to create new instances of UpgradeSlideshowFragment.
     */
    public static class Factory extends PhotoSlideshowFragment.Builder {

        /**
         * Return a new instance of UpgradeSlideshowFragment.
         * @return The new fragment.
         */
        @Override
        public PhotoSlideshowFragment build() {
            UpgradeSlideshowFragment fragment = new UpgradeSlideshowFragment();
            // The arguments gathered by the Builder are attached through setArguments, so Android
            // keeps them when it recreates the fragment.
            fragment.setArguments(args);
            return fragment;
        }
    }
}
