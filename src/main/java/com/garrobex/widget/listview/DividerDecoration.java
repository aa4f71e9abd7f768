/*
 * Draws a horizontal line under each recyclable child after the children are drawn. onDrawOver
 * walks the children in order with two reused cursors, and findHeader supplies the next recyclable
 * one. For each child it decides whether the line is inset on the start side (between two regular
 * items) or doubled in width and drawn in the highlight color (under a section header). Children
 * marked not recyclable are skipped, which is how an item hidden by StickyHeaderDecoration gets no
 * line.
 */
package com.garrobex.widget.listview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class DividerDecoration extends RecyclerView.ItemDecoration {

    private Paint paint = new Paint();

    private int inset;
    private float strokeWidth;

    private int color;
    private int highlightColor;

    public DividerDecoration(Resources resources, int inset, int colorId, int highlightColorId) {
        // Both strokes derive from this value, e.g. a 2 px dividerWidth gives 2 px lines and 4 px
        // lines under headers.
        strokeWidth = resources.getDimensionPixelSize(DimenIds.dividerWidth);
        paint.setStrokeWidth(strokeWidth);

        color = colorId;
        highlightColor = highlightColorId;
        paint.setColor(color);

        this.inset = inset;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        HeaderCursor current = new HeaderCursor(null, 0);
        HeaderCursor next = new HeaderCursor(null, 0);

        // With no recyclable child there is nothing to draw.
        if (!findHeader(parent, 0, current)) return;

        while (true) {
            boolean hasNext = findHeader(parent, current.position + 1, next);

            View currentView = current.holder.itemView;
            int left = (int) currentView.getX();
            int right = (int) currentView.getX() + currentView.getWidth();

            // Dividers between two regular items are inset; below a section header they are thicker and highlighted
            boolean normal = !isHeader(parent, current.holder) && next.holder != null && !isHeader(parent, next.holder);
            boolean highlighted = false;
            if (normal) {
                // The inset trims the start edge: the right end in right-to-left layouts, the left
                // end otherwise.
                if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    right -= inset;
                } else {
                    left += inset;
                }
            } else {
                highlighted = isHeader(parent, current.holder);

                if (highlighted) {
                    paint.setStrokeWidth(strokeWidth * 2);
                    paint.setColor(highlightColor);
                }
            }

            float y = (int) currentView.getY() + currentView.getHeight();
            canvas.drawLine(left, y, right, y, paint);

            // The shared paint is reset so the next line uses the normal width and color.
            if (highlighted) {
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(color);
            }

            current.holder = next.holder;
            current.position = next.position;
            // The last recyclable child still gets its line, since the break comes after drawing.
            if (!hasNext) break;
        }
    }

    private boolean isHeader(RecyclerView parent, BBListView.ItemViewHolder viewHolder) {
        return ((BBListView.SelectableAdapter)parent.getAdapter())
                .isSectionHeader(viewHolder.getItemViewType());
    }

    /**
     * Accepts any recyclable child at or after startPosition, which is a child index rather than
     * an adapter position; the cursor is left unchanged when none is found.
     */
    private boolean findHeader(RecyclerView parent, int startPosition, HeaderCursor cursor) {
        for (int i = startPosition; i < parent.getChildCount(); i++){
            View child = parent.getChildAt(i);
            BBListView.ItemViewHolder holder = (BBListView.ItemViewHolder) parent.getChildViewHolder(child);
            if (holder.isRecyclable()) {
                cursor.holder = holder;
                cursor.position = i;
                return true;
            }
        }
        return false;
    }

    private class HeaderCursor {
        BBListView.ItemViewHolder holder;
        int position;

        public HeaderCursor(BBListView.ItemViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }
    }

    public int getInset() {
        return inset;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public int getColor() {
        return color;
    }
}
