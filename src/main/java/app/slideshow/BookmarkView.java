/*
 * Extends the bookmark strip for the slideshow navigation bar. bindTab gives each tab fixed
 * padding, and ImageView tabs also get a selected or unselected image. On every measure pass
 * inside a PagerNavigationBar, onMeasure asks the bar for fresh forward and back views.
 * updateBookmarkWidth then derives bookmarkWidth from the page images and the forward button's
 * width. The view is measured once unconstrained, then again with exact specs when the stored
 * width or height is larger than that natural size.
 */
package app.slideshow;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import app.pager.widget.PagerAdapterBase;

public class BookmarkView extends app.bookmark.BookmarkView {

  /**
   * Read once in the constructor and applied to every bound tab.
   */
  protected final  int                         horizontalPadding;
  protected final  int                         verticalPadding;
  /**
   * Zero until updateBookmarkWidth assigns it, and zero never forces a width. It keeps its last
   * value when a later pass cannot compute one.
   */
  protected        int                         bookmarkWidth;
  /**
   * At zero it has no effect, since a measured height is never negative.
   */
  protected        int                         bookmarkHeight;

  public BookmarkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    Resources resources     = context.getResources();
    // getDimension returns float pixels, and the cast truncates them, so 12.75 becomes 12.
    horizontalPadding = (int) resources.getDimension(ModelTarget.horizontalPaddingRes);
    verticalPadding   = (int) resources.getDimension(ModelTarget.verticalPaddingRes);
  }

  @Override
  protected void bindTab(PagerAdapterBase adapter, View view, int position, boolean selected) {
    // Base binding runs first, so the image chosen below replaces whatever it set.
    super.bindTab(adapter, view, position, selected);

    // Other view types keep the base binding and only get the padding below.
    if (view instanceof ImageView) {
      ImageView imageView = (ImageView) view;

      if (selected) {
        imageView.setImageResource(DrawableIds.selectedImage);
      } else {
        imageView.setImageResource(DrawableIds.unselectedImage);
      }
    }
    view.setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
  }

  /**
   * Measures each page at the pager's exact width and unbounded height, then folds the image
   * children's widths into a running minimum that restarts whenever it drops to zero. For images
   * 200, 0, 300 this gives 300.
   */
  protected void updateBookmarkWidth(PagerNavigationBar bar, View forwardView, View backView) {
    // A null pager or adapter leaves width at 0, so nothing is assigned. An adapter of another
    // type throws ClassCastException.
    SlideshowAdapter adapter = pager == null ? null : (SlideshowAdapter) pager.getAdapter();

    int width = 0;

    if (adapter != null) {
      // The pager must already be measured. Otherwise the pages are measured at exactly zero
      // width.
      int widthSpec  = MeasureSpec.makeMeasureSpec(pager.getMeasuredWidth(), MeasureSpec.EXACTLY);
      int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

      for (View view : adapter.getPageViews()) {
        view.measure(widthSpec, heightSpec);
        View imageView = view.findViewById(ResourceIds.imageId);
        if (imageView != null) {
          if (width <= 0) {
            width = imageView.getMeasuredWidth();
          } else {
            width = Math.min(width, imageView.getMeasuredWidth());
          }
        }
      }
    }

    if (width > 0) {
      View barForwardView = bar.getForwardView();
      if (forwardView instanceof TextView && barForwardView != null) {
        int measuredSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        ((TextView) forwardView).setText(app.slideshow.StringIds.lastPageText);

        forwardView.setPaddingRelative(
          barForwardView.getPaddingStart(), barForwardView.getPaddingTop(),
          barForwardView.getPaddingEnd(), barForwardView.getPaddingBottom()
        );
        forwardView.measure(measuredSpec, measuredSpec);
        // Reserves one button width on each side. In landscape mobile, image width 400 and button
        // 80 give 240; otherwise bar 1080 and button 120 give 840. A negative result never exceeds
        // the measured width, so it has no effect.
        bookmarkWidth = (SlideshowHelper.isLandscapeMobile(getContext()) ? width : bar.getMeasuredWidth()) - 2 * forwardView.getMeasuredWidth();
      }
    }
  }

  /**
   * Empty hook called right after updateBookmarkWidth with the same freshly created views.
   */
  protected void onBookmarkLayout(PagerNavigationBar bar, View forwardView, View backView) {}

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    ViewParent parent = getParent();

    if (parent instanceof PagerNavigationBar) {
      PagerNavigationBar bar = (PagerNavigationBar) parent;
      // New views are created on each pass and serve only for measuring.
      View forwardView = bar.createForwardView();
      View backView    = bar.createBackView();
      updateBookmarkWidth(bar, forwardView, backView);
      onBookmarkLayout(bar, forwardView, backView);
    }
    int measuredSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    // This first pass measures the natural content size with no constraint.
    super.onMeasure(measuredSpec, measuredSpec);

    // This only widens the view: a bookmarkWidth of 840 over content of 500 forces EXACTLY 840,
    // while content of 900 keeps the caller's spec.
    if (bookmarkWidth > getMeasuredWidth()) {
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(bookmarkWidth, MeasureSpec.EXACTLY);
    }

    if (bookmarkHeight > getMeasuredHeight()) {
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(bookmarkHeight, MeasureSpec.EXACTLY);
    }
    // Second pass with the caller's specs or the forced exact ones.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

}
