/*
 * Draws a line under each grid row, on top of the items, in the given color. The stroke width
 * comes from a dimension resource. A layout manager that is not a GridLayoutManager gets no lines.
 */
package actiondrawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a horizontal divider below each row of a grid.
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {
    private int color;

    public GridDividerDecoration(int color) {
        this.color = color;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        int span = gridLayoutManager.getSpanCount();
        // Rounds up so a partly filled last row still gets a line; e.g. 7 items with span 3 gives
        // ceil(2.33) = 3 rows.
        int rows = (int) Math.ceil((double) gridLayoutManager.getItemCount() / span);

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        int childIndex = 0;

        // A new Paint is built on every draw pass.
        Paint paint = new Paint();
        paint.setStrokeWidth(parent.getContext().getResources().getDimension(DrawerDimenIds.dividerWidth));
        paint.setColor(color);
        //horizontal dividers
        for (int i = 0; i < rows; i++) {
            left = (int) parent.getX();
            right = (int) parent.getX() + parent.getWidth();
            // The first child of row i is at attached index i × span. The loop ends at the first
            // row that has no attached child there.
            View childAt = gridLayoutManager.getChildAt(childIndex);
            if (childAt == null) {
                break;
            }
            // The line is horizontal at the bottom edge of the row's first child and spans the
            // parent's width starting at its x.
            top = bottom = (int) childAt.getY() + childAt.getHeight();
            c.drawLine(left, top, right, bottom, paint);

            childIndex += span;
        }
    }
}
