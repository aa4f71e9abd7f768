/*
 * Bookmark tab row whose tabs are image views, each drawing a background resource and a foreground
 * image. The background defaults to the theme's borderless selectable item and can be replaced by
 * the attrsSpacing entry at iconStart. The foreground comes from iconEnd and defaults to 0. Both
 * setters store the resource for tabs made later by createTabView and reapply it to every existing
 * child, so old and new tabs match.
 */
package app.bookmark;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import app.pager.widget.PagerBookmarkView;

public class BookmarkView extends PagerBookmarkView {

    protected int backgroundRes;

    protected int foregroundRes;

    public BookmarkView(final Context context, final AttributeSet attributeSet,
                        final int defStyle, final int bookmarkStyle) {
        super(context, attributeSet, defStyle, bookmarkStyle);

        TypedValue value = new TypedValue();

        context.getTheme()
                .resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);

        // These locals shadow the fields. The fields are set only through the two setter calls
        // below, which also update children already present.
        int backgroundRes = value.resourceId;
        int foregroundRes = 0;

        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, BookmarkStyleables.attrsSpacing);

            if (a.hasValue(BookmarkStyleables.iconStart)) {
                // Read only when the layout sets the attribute, so the theme default survives
                // otherwise.
                backgroundRes = a.getResourceId(BookmarkStyleables.iconStart, backgroundRes);
            }

            if (a.hasValue(BookmarkStyleables.iconEnd)) {
                foregroundRes = a.getResourceId(BookmarkStyleables.iconEnd, foregroundRes);
            }

            a.recycle();
        }

        setBookmarkBackground(backgroundRes);
        setBookmarkForeground(foregroundRes);
    }

    @Override
    protected View createTabView() {
        ImageView tab = new ImageView(getContext());

        // 0 stands for no resource here, so the tab keeps the ImageView defaults.
        if (backgroundRes != 0) {
            tab.setBackgroundResource(backgroundRes);
        }

        if (foregroundRes != 0) {
            tab.setImageResource(foregroundRes);
        }

        return tab;
    }

    public void setBookmarkBackground(final int backgroundRes) {
        this.backgroundRes = backgroundRes;

        for (int i = 0, n = getChildCount(); i < n; ++i) {
            View child = getChildAt(i);
            // Applied to every child regardless of type; a value of 0 removes the background.
            child.setBackgroundResource(backgroundRes);
        }
    }

    public void setBookmarkForeground(final int foregroundRes) {
        this.foregroundRes = foregroundRes;

        for (int i = 0, n = getChildCount(); i < n; ++i) {
            View child = getChildAt(i);

            // Only image-view children can show the foreground, so other children are skipped.
            if (child instanceof ImageView) {
                ((ImageView) child).setImageResource(foregroundRes);
            }
        }
    }
}
