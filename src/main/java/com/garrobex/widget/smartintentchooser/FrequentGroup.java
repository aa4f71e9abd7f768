/*
 * Lays out up to eight adapter items as a grid of square cells, picking one of several inflated
 * layouts by item count and screen orientation. A registered data observer and setAdapter both run
 * refreshCells, which first makes sure the right layout is inflated and then fills each cell with
 * the adapter's view for that position, passing the cell's current child as the convert view. Taps
 * reach the listener as the cell's index, reported both from intercepted touch-up events and from
 * ordinary clicks. The group, and an optional header view, are hidden when the adapter is empty.
 */
package com.garrobex.widget.smartintentchooser;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

import com.garrobex.hub.R.id;
import com.garrobex.hub.R.layout;

public class FrequentGroup extends FrameLayout {
    private View headerView;
    private Adapter adapter;
    private ItemClickListener itemClickListener;

    /**
     * -1 matches no layout resource, so the next update is forced to inflate.
     */
    private int currentLayoutRes = -1;
    /**
     * Filled from ids frequent_cell_1 to frequent_cell_8; slots the inflated layout lacks become
     * null, and later loops stop at the first null.
     */
    private SquareFrameLayout[] cells = new SquareFrameLayout[8];

    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshCells();
        }

        @Override
        public void onInvalidated() {
            refreshCells();
        }
    };

    private SquareFrameLayout.OnInterceptTouchEventListener touchListener = new SquareFrameLayout.OnInterceptTouchEventListener() {
        @Override
        public boolean onInterceptTouch(ViewGroup viewGroup, MotionEvent motionEvent) {
            // Returns false in all cases, so the touch stream still reaches the cell's children;
            // only ACTION_UP is reported as a click.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                onCellClicked(viewGroup);
            }

            return false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCellClicked(v);
        }
    };

    public FrequentGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only indices below the adapter count, capped at eight, can match, so a cell that is still
     * laid out but has no data gives -1 and no click.
     */
    private int indexOfCell(View v) {
        int count = 0;
        if (adapter != null) {
            count = adapter.getCount();
        }

        int maxCells = Math.min(count, 8);
        for (int i = 0; i < maxCells; ++i) {
            if (v == cells[i]) {
                return i;
            }
        }

        return -1;
    }

    private void onCellClicked(View v) {
        if (itemClickListener != null) {
            int index = indexOfCell(v);
            if (index >= 0) {
                itemClickListener.onItemClick(index);
            }
        }
    }

    private void updateLayout() {
        // Always update the layout when empty
        if (adapter == null || adapter.getCount() == 0) {
            // Clearing the cells and resetting currentLayoutRes forces frequent_group_1 to be
            // inflated again below.
            removeAllViews();
            for (int i=0; i<8; i++) {
                cells[i] = null;
            }

            currentLayoutRes = -1;
        }

        boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        int count = Math.min(adapter == null ? 0 : adapter.getCount(), 8);
        // Counts 0 and 1 both use frequent_group_1, which has no landscape variant.
        int layoutRes = layout.frequent_group_1;
        switch (count) {
            case 2:
                layoutRes = landscape ? layout.frequent_group_2_land : layout.frequent_group_2;
                break;
            case 3:
                layoutRes = landscape ? layout.frequent_group_3_land : layout.frequent_group_3;
                break;
            case 4:
                layoutRes = landscape ? layout.frequent_group_4_land : layout.frequent_group_4;
                break;
            case 5:
                layoutRes = landscape ? layout.frequent_group_5_land : layout.frequent_group_5;
                break;
            case 6:
                layoutRes = landscape ? layout.frequent_group_6_land : layout.frequent_group_6;
                break;
            case 7:
                layoutRes = landscape ? layout.frequent_group_7_land : layout.frequent_group_7;
                break;
            case 8:
                layoutRes = landscape ? layout.frequent_group_8_land : layout.frequent_group_8;
                break;
        }

        // Inflates again only when count or orientation selects a different layout, so plain data
        // updates keep the existing cells and their children.
        if (currentLayoutRes != layoutRes) {
            removeAllViews();

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(layoutRes, this, true);

            cells[0] = (SquareFrameLayout)findViewById(id.frequent_cell_1);
            cells[1] = (SquareFrameLayout)findViewById(id.frequent_cell_2);
            cells[2] = (SquareFrameLayout)findViewById(id.frequent_cell_3);
            cells[3] = (SquareFrameLayout)findViewById(id.frequent_cell_4);
            cells[4] = (SquareFrameLayout)findViewById(id.frequent_cell_5);
            cells[5] = (SquareFrameLayout)findViewById(id.frequent_cell_6);
            cells[6] = (SquareFrameLayout)findViewById(id.frequent_cell_7);
            cells[7] = (SquareFrameLayout)findViewById(id.frequent_cell_8);

            // Listeners are attached in cell order until the first id the layout doesn't have.
            for (int i = 0; i < 8; ++i) {
                if (cells[i] != null) {
                    cells[i].setOnInterceptTouchEventListener(touchListener);
                    cells[i].setOnClickListener(clickListener);
                } else {
                    break;
                }
            }

            currentLayoutRes = layoutRes;
        }

        int originalVisibleCount = count;
        count = Math.max(count, 2);

        for (int i = 0; i < 8; ++i) {
            if (cells[i] != null) {
                // Cells at or beyond the item count are INVISIBLE rather than GONE, so they keep
                // their place in the grid.
                int visibility = i < originalVisibleCount ? View.VISIBLE : View.INVISIBLE;
                cells[i].setVisibility(visibility);
            } else {
                break;
            }
        }
    }

    private void refreshCells() {
        updateLayout();

        View v;
        int count = (adapter == null) ? 0 : adapter.getCount();
        for (int i=0; i<8; i++) {
            ViewGroup row = cells[i];
            if (row == null) {
                continue;
            }

            // Cells past the data are emptied but stay in the layout.
            if (i >= count) {
                row.removeAllViews();
                continue;
            }

            // Passing the cell's first child as convertView lets a holder-based adapter rebind it;
            // if the adapter returns a different view, it replaces the old children.
            v = row.getChildAt(0);
            View newView = adapter.getView(i, v, cells[i]);
            if (v != newView) {
                // Remove old view(s)
                if (v != null) {
                    cells[i].removeAllViews();
                }

                cells[i].addView(newView);
            }
        }

        // Zero items hide the group and header with GONE, so they take no space.
        int visibility = (count > 0) ? View.VISIBLE : View.GONE;
        setVisibility(visibility);
        if (headerView != null) {
            headerView.setVisibility(visibility);
        }
    }

    public void setHeaderView(View view) {
        headerView = view;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            // The old observer is removed first so that a replaced adapter can no longer refresh
            // this group.
            this.adapter.unregisterDataSetObserver(dataObserver);
        }

        this.adapter = adapter;
        // Runs before registering and also handles a null adapter, which hides the group.
        refreshCells();

        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataObserver);
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(int index);
    }
}
