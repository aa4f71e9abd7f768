/*
 * Navigation strip whose back and forward items are text views when label text is set and image
 * views otherwise. Each item gets the theme's borderless selectable background when that resolves.
 * It can also hold a single BookmarkView child, created in the constructor when the layout
 * supplies a bookmark style, or on the first call to any bookmark setter. The constructor reads
 * the strip's width, height and style from attrsPadding. Each bookmark setter calls ensureInflated
 * first, so it works whether or not the constructor created the strip.
 */
package app.bookmark;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.pager.widget.PagerNavigationStrip;

public class BookmarkTextView extends PagerNavigationStrip {

    protected final int itemBackground;

    protected BookmarkView bookmarkView;

    public BookmarkTextView(final Context context, final AttributeSet attributeSet, int defStyle,
                            final int textStyle) {
        super(context, attributeSet, defStyle, textStyle);

        // When the theme attribute does not resolve, resourceId stays 0 and the item views keep
        // their default background.
        TypedValue value = new TypedValue();

        context.getTheme()
                .resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);

        itemBackground = value.resourceId;

        // Defaults used when the layout gives no value. A style of 0 means no strip is created
        // here.
        int bookmarkWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
        int bookmarkHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int bookmarkStyle = 0;

        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, BookmarkStyleables.attrsPadding);

            if (a.hasValue(BookmarkStyleables.edgeEnd)) {
                // getDimension returns pixels as a float, and the cast truncates, so 48.7 becomes
                // 48.
                bookmarkWidth = (int) a.getDimension(BookmarkStyleables.edgeEnd, bookmarkWidth);
            }

            if (a.hasValue(BookmarkStyleables.edgeMiddle)) {
                bookmarkHeight = (int) a.getDimension(BookmarkStyleables.edgeMiddle, bookmarkHeight);
            }

            if (a.hasValue(BookmarkStyleables.edgeStart)) {
                bookmarkStyle = a.getResourceId(BookmarkStyleables.edgeStart, bookmarkStyle);
            }

            // The TypedArray must be recycled once read; it is not used after this line.
            a.recycle();
        }

        // The bookmark strip is only created up front when a bookmark style is given.
        if (bookmarkStyle != 0) {
            // defStyle is passed on as the BookmarkView's default style, and the attributes go
            // with it.
            inflateBookmarkView(context, attributeSet, defStyle, bookmarkStyle);
            // These overwrite the match-parent and wrap-content params set by inflateBookmarkView.
            setBookmarkLayoutWidth(bookmarkWidth);
            setBookmarkLayoutHeight(bookmarkHeight);
        }
    }

    @Override
    protected View createBackView() {
        View tab;

        // backText comes from the base strip; a null or empty label gives an image view instead.
        if (!TextUtils.isEmpty(backText)) {
            tab = new TextView(getContext());
        } else {
            tab = new ImageView(getContext());
        }

        // Skipped when the theme lookup above yielded no resource.
        if (itemBackground != 0) {
            tab.setBackgroundResource(itemBackground);
        }

        return tab;
    }

    @Override
    protected View createForwardView() {
        View tab;

        if (!TextUtils.isEmpty(forwardText)) {
            tab = new TextView(getContext());
        } else {
            tab = new ImageView(getContext());
        }

        if (itemBackground != 0) {
            tab.setBackgroundResource(itemBackground);
        }

        return tab;
    }

    public void setBookmarkBackground(final int backgroundRes) {
        ensureInflated();
        bookmarkView.setBookmarkBackground(backgroundRes);
    }

    public void setBookmarkForeground(final int foregroundRes) {
        ensureInflated();
        bookmarkView.setBookmarkForeground(foregroundRes);
    }

    public void setBookmarkLayoutHeight(final int height) {
        ensureInflated();
        // Changes the strip's existing layout params object in place.
        bookmarkView.getLayoutParams().height = height;
    }

    public void setBookmarkLayoutWidth(final int width) {
        ensureInflated();
        bookmarkView.getLayoutParams().width = width;
    }

    protected BookmarkView createBookmarkView(final Context context, final AttributeSet attributeSet,
                                              final int originId, final int bookmarkStyle) {
        return new BookmarkView(context, attributeSet, originId, bookmarkStyle);
    }

    /**
     * Creates the strip with no attributes and style 0 if none exists, so a lazily created strip
     * takes only theme defaults. If a strip already exists, this does nothing.
     */
    protected void ensureInflated() {
        inflateBookmarkView(getContext(), null, 0, 0);
    }

    protected void inflateBookmarkView(final Context context, final AttributeSet attributeSet,
                                       final int originId, final int bookmarkStyle) {
        // Inflation happens at most once; a later call with different attributes or a different
        // style is ignored.
        if (bookmarkView == null) {
            bookmarkView = createBookmarkView(context, attributeSet, originId, bookmarkStyle);
            addView(bookmarkView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
