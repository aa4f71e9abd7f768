package com.garrobex.widget.tags;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A horizontal strip of tag views supplied by an adapter. It has a single background.
 */
public class RelatedTagsStrip extends LinearLayout {

    /** The maximum number of tags we display at once. */
    private int maxTagCount;

    private Adapter adapter;

    /**
     * Keeps the strip in step with the adapter. A data change rebuilds every tag view, and
     * invalidation only empties the strip.
     */
    DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshFromAdapter();
        }
        @Override
        public void onInvalidated() {
            clearTags();
        }
    };

    /**
     * Rebuilds from scratch. Passing a null convertView makes the adapter create fresh views.
     * Adapter items past the limit are skipped because addTagIfRoom refuses them.
     */
    private void refreshFromAdapter() {
        clearTags();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                addTagIfRoom(adapter.getView(i, null, this));
            }
        }
    }

    public RelatedTagsStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelatedTagsStrip(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public RelatedTagsStrip(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        Resources res = context.getResources();
        maxTagCount = res.getInteger(StopAccountTask.max_related_tags);
        // The strip is not attached yet, so the root view here is the strip itself.
        getRootView().setBackgroundResource(DrawableIds.strip_background);
        setOrientation(LinearLayout.HORIZONTAL);
        setPaddingRelative((int) res.getDimension(DimenIds.strip_padding_start), 0, 0, 0);
    }

    boolean addTagIfRoom(View tagView) {
        // Returns false without adding once the strip already holds maxTagCount
        // children.
        if (getChildCount() < maxTagCount) {
            addView(tagView);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remove all tags from the strip.
     */
    public void clearTags() {
        removeAllViews();
    }

    /**
     * Remove tags that cannot fit in the current layout or exceed the maximum tag count.
     * This can happen when the width of the tag strip has changed.
     * @return true if a tag was removed, otherwise false.
     */
    public boolean removeExtraTags() {
        // Does any tag exceed the boundary or the maximum count?
        boolean removed = false;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            // A child flagged too small, or any child at index maxTagCount or later, causes it and
            // every later child to be dropped.
            if ((getChildAt(i).getMeasuredState() & MEASURED_STATE_TOO_SMALL) == MEASURED_STATE_TOO_SMALL
                    || i >= maxTagCount) {
                for(int j = i; j < childCount; j++) {
                    // Always removes index i, because each removal shifts the remaining children
                    // down. This runs childCount - i times.
                    removeView(getChildAt(i));
                }
                removed = true;
                break;
            }
        }
        return removed;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public int getMaxTagCount() {
        return maxTagCount;
    }

    public int getTagCount() {
        return getChildCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Trims only after super.onMeasure, so each child's measured state reflects the current
        // width.
        removeExtraTags();
    }

    public void setAdapter(Adapter dataAdapter) {
        // Detaches from the old adapter first, so its changes no longer rebuild this strip.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataObserver);
        }
        adapter = dataAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
            refreshFromAdapter();
        } else {
            clearTags();
        }
    }

    public void setMaxTagCount(int count) {
        maxTagCount = count;
    }

    /**
     * A primary strip gets the highlighted background; otherwise it gets the default one.
     */
    public void setStripBackground(boolean primary) {
        if (primary) {
            setBackgroundResource(DrawableIds.strip_background_highlighted);
        } else {
            setBackgroundResource(DrawableIds.strip_background);
        }
    }
}
