/*
 * Navigation bar for the slideshow pager that handles its own back and forward callbacks. It
 * builds both buttons as themed TextViews and shows icons, or a text label on the last page. Back
 * on the first page and forward on the last page hand control to the SlideshowPager, and it
 * supplies the slideshow BookmarkView as its bookmark strip.
 */
package app.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.bookmark.BookmarkPagerAdapter;
import app.bookmark.BookmarkTextView;
import app.pager.widget.PagerNavigationStrip;

public class PagerNavigationBar extends BookmarkTextView implements PagerNavigationStrip.NavigateListener {

  public PagerNavigationBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    // Registers itself so clicks reach onBackClicked and onForwardClicked below.
    setOnNavigateListener(this);
  }

  @Override
  public void onBackClicked() {
    // Acts only on the first item. Clicks on other pages do nothing here.
    if (pager instanceof SlideshowPager) {
      if (pager.getCurrentItem()==0) {
        ((SlideshowPager) pager).dispatchScrollActive();
      }
    }
  }

  @Override
  public void onForwardClicked() {
    if (pager instanceof SlideshowPager) {
      // Another adapter type throws ClassCastException. With 5 pages this fires at index 4, and an
      // empty adapter gives -1, which never matches.
      BookmarkPagerAdapter adapter = (SlideshowAdapter) pager.getAdapter();
      if (adapter != null && pager.getCurrentItem()==adapter.getCount()-1) {
        ((SlideshowPager) pager).dispatchScrollIdle();
      }
    }
  }

  public BookmarkView getBookmarkView() {
    // Holds only while bookmarkView comes from createBookmarkView below.
    return (BookmarkView) bookmarkView;
  }

  protected int computeInset(int scale, int high) {
    // Returns 0 for every input.
    return 0;
  }

  @Override
  protected View createBackView() {
    Context context = getContext();
    // The wrapper applies the button style to the new view. An itemBackground of 0 leaves the
    // default background.
    View backView = new TextView(new ContextThemeWrapper(context, app.slideshow.SlideshowStyles.styleButton));
    backView.setId(ResourceIds.backButtonId);
    int resId = itemBackground;
    if (resId != 0) {
      backView.setBackgroundResource(resId);
    }
    return backView;
  }

  @Override
  protected View createForwardView() {
    Context context = getContext();
    View forwardView = new TextView(new ContextThemeWrapper(context, app.slideshow.SlideshowStyles.styleButton));
    forwardView.setId(ResourceIds.forwardButtonId);
    int resId = itemBackground;
    if (resId != 0) {
      forwardView.setBackgroundResource(resId);
    }
    return forwardView;
  }

  @Override
  public void setBackButtonText(int resId) {
    // 0 means icon only: the drawable is set and the text emptied. Any other id shows text and
    // clears the icon.
    if (resId == 0) {
      setBackButtonDrawable(DrawableIds.backDrawable);
      super.setBackButtonText("");
    } else {
      setBackButtonDrawable(null);
      super.setBackButtonText(resId);
    }
  }

  @Override
  public void setForwardButtonText(int resId) {
    if (resId == 0) {
      setForwardButtonDrawable(DrawableIds.forwardDrawable);
      super.setForwardButtonText("");
    } else {
      setForwardButtonDrawable(null);
      super.setForwardButtonText(resId);
    }
  }

  @Override
  protected void updateChildVisibilities() {
    super.updateChildVisibilities();

    if (pager != null) {
      PagerAdapter adapter = pager.getAdapter();
      if (adapter != null) {
        // On the last page the forward button shows the last-page label, and the back button stays
        // an icon. For an empty adapter the current item 0 never equals -1, so both stay icons.
        if (pager.getCurrentItem() == adapter.getCount() - 1) {
          setBackButtonText(0);
          setForwardButtonText(app.slideshow.StringIds.lastPageText);
        } else {
          setBackButtonText(0);
          setForwardButtonText(0);
        }
      }
    }
  }

  @Override
  protected app.bookmark.BookmarkView createBookmarkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    // Returns this package's subclass, so the cast in getBookmarkView holds.
    return new BookmarkView(context, attrs, defStyleAttr, defStyleRes);
  }
}
