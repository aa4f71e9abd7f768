package intro.slides;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.bookmark.BookmarkView;
import app.slideshow.PagerNavigationBar;
import app.slideshow.SlideshowDimens;
import app.slideshow.SlideshowHelper;
import app.slideshow.SlideshowStrings;

/**
 * Custom version of the Navigation bar to make behavior custom.
 */
public class IntroNavigationView extends PagerNavigationBar {

    public IntroNavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Same desk-mode landscape padding rule as the bookmark view.
        if (SlideshowHelper.isDeskMode(context) && SlideshowHelper.isLandscape(context)) {
            final int padding = (int) context.getResources().getDimension(SlideshowDimens.horizontalMargin);
            setPaddingRelative(padding, getPaddingTop(),
                    padding, getPaddingBottom());
        }
    }

    /**
     * On the first of several slides, shows the skip text on the back button and clears
     * the forward button text.
     */
    @Override
    protected void updateChildVisibilities() {

        // First apply standards visibility requirements.
        super.updateChildVisibilities();

        // Affect our pager if possible.
        final ViewPager pager = this.pager;
        if (pager != null) {
            final PagerAdapter adapter = pager.getAdapter();
            if (adapter != null) {
                int pageIndex = pager.getCurrentItem();
                // lastIndex is -1 for an empty adapter and 0 for one page, so neither counts as a
                // first slide. For example, 3 pages at index 0 shows skip.
                int lastIndex = adapter.getCount() - 1;

                // Only on the first slide when there is more than one.
                boolean firstSlide = lastIndex > 0 && pageIndex == 0;
                if (firstSlide) {
                    setBackButtonText(SlideshowStrings.skip);
                    setForwardButtonText(0);
                }
            }
        }
    }

    @Override
    protected BookmarkView createBookmarkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // This bookmark view relabels the back view as skip and sizes to the taller button.
        return new SlideshowNavigationView(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int computeBackVisibility(int pageIndex, int lastIndex) {
        // Back stays visible on every page, whatever the index.
        return VISIBLE;
    }
}
