package com.garrobex.widget.actiondrawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ui.actiondrawer.ButtonContent;

public class FlexibleGridLayoutManager extends GridLayoutManager {

    /**
     * Positions each child in its cell of the current row. Rows with three children get their outer
     * buttons shifted towards the center; rows with more than two children are spread evenly over the
     * full width. The order is mirrored for right-to-left layouts.
     *
     * @param view   View Child view to position
     * @param left   int Left bound
     * @param top    int Top bound
     * @param right  int Right bound
     * @param bottom int Bottom bound
     */
    @Override
    public void layoutDecoratedWithMargins(View view, int left, int top, int right, int bottom) {

        View child = view;
        ViewGroup group = view != null ? (ViewGroup) view.getParent() : null;
        // Views that are detached or have zero width keep the bounds they were given, which avoids
        // dividing by zero.
        if (view != null && group instanceof RecyclerView && group.getWidth() != 0) {

            boolean rtl = getLayoutDirection() == 1;
            RecyclerView recycler = (RecyclerView) group;

            int position = recycler.getChildAdapterPosition(view);
            int childCount = getItemCount();
            // Clamped to the child count, e.g. 2 children with 5 spans use 2 cells.
            int spanCount = Math.min(getSpanCount(), childCount);
            int spanPos = position % spanCount;
            // Row index, e.g. position 7 with 5 spans: ceil(8 / 5) - 1 = 1.
            int spanGroup = (int) Math.ceil((position + 1) / (double) spanCount) - 1;
            int spanGroupSize = Math.min(childCount, (spanGroup + 1) * spanCount);
            // Children in this row, e.g. 7 children: min(7, 10) - 5 = 2.
            int spanGroupChildCount = spanGroupSize - spanGroup * spanCount;
            int spanSize = group.getWidth() / spanGroupChildCount;

            if (view instanceof ButtonContent) {
                child = ((ButtonContent) view).getButtonLayout();
            }

            if (spanGroupChildCount == 3) {
                // For 3 children in 1000 px: 400 - 333 = 67. The first button moves 67 px right
                // and the last one 67 px left, mirrored in RTL.
                int translateOffset = (int) Math.round(group.getWidth() * .4) - spanSize;
                if ((spanPos == 0 && !rtl) || (spanPos == spanGroupChildCount - 1 && rtl)) {
                    child.setTranslationX(translateOffset);
                } else if ((spanPos == spanGroupChildCount - 1 && !rtl) || (spanPos == 0 && rtl)) {
                    child.setTranslationX(-translateOffset);
                } else {
                    child.setTranslationX(0);
                }
            } else {
                child.setTranslationX(0);
            }

            // In RTL, cells are counted from the end.
            int spanCellPos = rtl ? (spanGroupChildCount - 1 - spanPos) : spanPos;

            // Rows of one or two keep the bounds passed in.
            if (spanGroupChildCount > 2) {
                left = spanCellPos * spanSize;
                right = left + spanSize;
            }
        }

        super.layoutDecoratedWithMargins(view, left, top, right, bottom);
    }

    public FlexibleGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public FlexibleGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
