package intro.slides;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.slideshow.PagerNavigationBar;
import app.slideshow.BookmarkView;
import app.slideshow.SlideshowDimens;
import app.slideshow.SlideshowHelper;
import app.slideshow.SlideshowStrings;

/**
 * Custom version of the Navigation bar to make behavior custom.
 */
public class SlideshowNavigationView extends BookmarkView {

    public SlideshowNavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Extra start and end padding applies only in desk mode and landscape. Top and bottom
        // padding are kept.
        if (SlideshowHelper.isDeskMode(context) && SlideshowHelper.isLandscape(context)) {
            final int padding = (int) context.getResources().getDimension(SlideshowDimens.horizontalMargin);
            setPaddingRelative(padding, getPaddingTop(),
                    padding, getPaddingBottom());
        }
    }

    @Override
    protected void onBookmarkLayout(PagerNavigationBar pagerNavigationBar, View forwardView, View backView) {
        // Obtain the navigation bar's back view and an unspecified measure spec.
        final View textView = pagerNavigationBar.getBackView();
        // UNSPECIFIED with size 0 lets the back view measure to its natural size. If it is not a
        // TextView, or the bar has no back view, its existing measurement sets the height.
        final int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // Set the text and copy the padding of the bar's back view, then re-measure.
        if (backView instanceof TextView && textView != null) {
            TextView tvBackView = (TextView) backView;
            tvBackView.setText(SlideshowStrings.skip);
            backView.setPaddingRelative(textView.getPaddingStart(),
                    textView.getPaddingTop(),
                    textView.getPaddingEnd(),
                    textView.getPaddingBottom());
            // Re-measured after the text and padding change, so the height computed below reflects
            // the skip text.
            backView.measure(measureSpec, measureSpec);
        }

        // Use the height of the larger of the two views.
        bookmarkHeight = Math.max(forwardView.getMeasuredHeight(), backView.getMeasuredHeight());
    }

}
