/*
 * Keeps the section's pinned header drawn at the top of a vertical LinearLayoutManager list while
 * its items scroll under it. onDraw runs before the children and hides the real header item once
 * it starts leaving the top, so only one copy shows. onDrawOver runs after the children and draws
 * a separately bound header view. That view shrinks toward minTop as the real header exits and is
 * pushed upward when the following header arrives. The two passes share stickyHolder (the off-list
 * header copy, reused while its item id matches) and hiddenHolder with savedVisibility (the list
 * item made invisible and non-recyclable until restored).
 */
package com.garrobex.widget.listview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private Paint paint;
    /**
     * Smallest height the pinned header is measured at, taken from the stickyHeaderHeight
     * dimension.
     */
    private float minTop;

    private BBListView.ItemViewHolder stickyHolder;
    private BBListView.ItemViewHolder hiddenHolder;
    private int savedVisibility;
    private boolean dividerEnabled;

    public StickyHeaderDecoration(Resources resources, boolean dividerEnabled) {
        this.stickyHolder = null;
        this.hiddenHolder = null;

        this.paint = new Paint();
        this.minTop = resources.getDimensionPixelSize(DimenIds.stickyHeaderHeight);
        // The line under the pinned header is twice dividerWidth, matching the highlighted
        // divider.
        paint.setStrokeWidth(resources.getDimensionPixelSize(DimenIds.dividerWidth) * 2);
        paint.setColor(resources.getColor(ColorIds.dividerColor));

        this.dividerEnabled = dividerEnabled;
    }

    private void drawDivider(Canvas canvas, View view) {
        if (!dividerEnabled) return;

        int left = (int) view.getX();
        int right = (int) view.getX() + view.getWidth();
        float y = (int) view.getY() + view.getHeight();
        canvas.drawLine(left, y, right, y, paint);
    }

    /**
     * Picks the children whose layout position equals firstVisiblePos and firstVisiblePos + 1. Either may
     * be null when no child matches.
     */
    private HeaderPair findHeaderPair(RecyclerView parent) {
        int firstVisiblePos = ((LinearLayoutManager) parent.getLayoutManager())
                .findFirstVisibleItemPosition();
        View currentView = null;
        View nextView = null;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Layout positions, not child indices, identify the two items; the loop stops as soon
            // as the following item is found.
            if (parent.getChildLayoutPosition(child) == firstVisiblePos) currentView = child;
            else if (parent.getChildLayoutPosition(child) == firstVisiblePos + 1) {
                nextView = child;
                break;
            }
        }

        BBListView.ItemViewHolder current = null;
        BBListView.ItemViewHolder next = null;
        if (currentView != null) {
            current = (BBListView.ItemViewHolder) parent.getChildViewHolder(currentView);
        }
        if (nextView != null) {
            next = (BBListView.ItemViewHolder) parent.getChildViewHolder(nextView);
        }
        return new HeaderPair(current, next);
    }

    private boolean isHeader(RecyclerView parent, BBListView.ItemViewHolder viewHolder) {
        return ((BBListView.SelectableAdapter)parent.getAdapter())
                .isPinnedHeader(viewHolder.getItemViewType());
    }

    private void hideHolder(BBListView.ItemViewHolder holder) {
        int visibility = holder.itemView.getVisibility();
        // Only a VISIBLE item is hidden, so savedVisibility always holds VISIBLE. Marking it not
        // recyclable keeps the invisible view from being reused for another position while it is
        // pinned.
        if (visibility == View.VISIBLE) {
            this.hiddenHolder = holder;
            this.savedVisibility = visibility;
            holder.setIsRecyclable(false);
            holder.itemView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Visibility is reset only if the item is still INVISIBLE, which keeps any change made
     * elsewhere meanwhile. setIsRecyclable(true) and clearing the reference happen either way.
     */
    private void restoreHiddenHolder() {
        if (hiddenHolder != null) {
            if (hiddenHolder.itemView.getVisibility() == View.INVISIBLE) {
                hiddenHolder.itemView.setVisibility(savedVisibility);
            }
            hiddenHolder.setIsRecyclable(true);
            hiddenHolder = null;
        }
    }

    /**
     * A non-negative sizeTwo caps the height at sizeTwo plus vertical padding; a negative one
     * measures without a bound. Throws unless getOrientation() reports VERTICAL.
     */
    private void measureHeader(RecyclerView parent, View child, int sizeTwo) {
        if (((LinearLayoutManager) parent.getLayoutManager()).getOrientation() != LinearLayoutManager.VERTICAL) {
            throw new IllegalStateException("Only vertical layout supported");
        }

        // Combined vertical padding; it is added to the cap here and subtracted again by
        // getChildMeasureSpec.
        int sizeOne = parent.getPaddingTop() + parent.getPaddingBottom();
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // E.g. sizeTwo 70 with 10 px top and bottom padding gives AT_MOST 90.
        int heightMeasureSpec = sizeTwo >= 0
                ? View.MeasureSpec.makeMeasureSpec(sizeTwo + sizeOne, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidthSpec = ViewGroup.getChildMeasureSpec(
                widthMeasureSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                child.getLayoutParams().width
        );
        int childHeightSpec = ViewGroup.getChildMeasureSpec(
                heightMeasureSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                child.getLayoutParams().height
        );

        // A fixed layout height larger than the cap is replaced by the cap itself: with AT_MOST
        // 90, a 100 px header is measured at most 90 tall.
        if (sizeTwo >= 0 && View.MeasureSpec.getSize(childHeightSpec) > View.MeasureSpec.getSize(heightMeasureSpec)) {
            childHeightSpec = heightMeasureSpec;
        }

        child.measure(childWidthSpec, childHeightSpec);
        // Laid out at top 0 so that drawing onto the list canvas places it at the list's top edge,
        // shifted right by the left padding.
        child.layout(
                parent.getPaddingLeft(),
                0,
                parent.getPaddingLeft() + child.getMeasuredWidth(),
                child.getMeasuredHeight()
        );
    }

    /**
     * Looks up the pinned header before next.getLayoutPosition(). Throws when there is none or the header has
     * NO_ID, so the adapter needs stable ids. The held holder is reused while its item id matches.
     */
    private BBListView.ItemViewHolder bindHeader(RecyclerView parent, BBListView.ItemViewHolder next, int bindAtHeight) {
        BBListView.SelectableAdapter adapter = (BBListView.SelectableAdapter) parent.getAdapter();
        int headerPos = adapter.findPreviousPinned(next.getLayoutPosition());
        if (headerPos < 0) {
            Log.e("StickyHeaderItemDecor", "No header position for item " + next);
            throw new IllegalStateException("Header position < 0");
        }

        long headerId = parent.getAdapter().getItemId(headerPos);
        if (headerId == RecyclerView.NO_ID) {
            Log.e("StickyHeaderItemDecor", "No header ID for item " + next);
            throw new IllegalStateException("No header ID for item");
        }

        // A new holder is needed when none is held or the section changed; otherwise the held one
        // is only remeasured if its height differs from bindAtHeight.
        if (stickyHolder == null || stickyHolder.getItemId() != headerId) {
            if (stickyHolder != null) {
                // The old holder goes back to the pool before a replacement is taken, created
                // through createViewHolder() if the pool has none, and bound through bindViewHolder().
                parent.getRecycledViewPool().putRecycledView(stickyHolder);
                stickyHolder = null;
            }
            BBListView.ItemViewHolder holder = (BBListView.ItemViewHolder) parent.getRecycledViewPool()
                    .getRecycledView(adapter.getItemViewType(headerPos));
            if (holder == null) {
                holder = (BBListView.ItemViewHolder) parent.getAdapter().createViewHolder(parent, adapter.getItemViewType(headerPos));
            }
            // Binding happens even for a holder just taken from the pool, because it may still
            // carry another position's data.
            parent.getAdapter().bindViewHolder(holder, headerPos);
            measureHeader(parent, holder.itemView, bindAtHeight);
            stickyHolder = holder;
        } else if (bindAtHeight != stickyHolder.itemView.getHeight()) {
            measureHeader(parent, stickyHolder.itemView, bindAtHeight);
        }
        return stickyHolder;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        HeaderPair pair = findHeaderPair(parent);
        BBListView.ItemViewHolder current = pair.current;
        BBListView.ItemViewHolder next = pair.next;

        if (current == null) {
            return;
        }

        // Hide the pinned header item while it scrolls off the top; otherwise restore a hidden one
        boolean mustRestoreVisible = false;
        // Hiding applies only while the header is the first visible item, sits partly above the
        // top edge, and is followed by a non-header item.
        if (isHeader(parent, current) && next != null && !isHeader(parent, next)
                && current.itemView.getY() < 0) {
            // When the same holder is already hidden nothing changes; a different one is first
            // restored, so at most one item is hidden at a time.
            if (hiddenHolder != current) {
                restoreHiddenHolder();
                hideHolder(current);
            }
        } else {
            // Any other layout brings a hidden item back, including a header back at y 0 or a
            // header followed directly by another header.
            mustRestoreVisible = hiddenHolder != null;
        }

        if (mustRestoreVisible) {
            restoreHiddenHolder();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

        HeaderPair pair = findHeaderPair(parent);
        BBListView.ItemViewHolder current = pair.current;
        BBListView.ItemViewHolder next = pair.next;

        if (current == null) {
            return;
        }

        BBListView.ItemViewHolder bindHolder = null;
        float translateY = 0;

        // When the first visible item is a header, the copy is drawn only while the real header
        // leaves the top. At y >= 0 the item itself shows, since onDraw restores any hidden item
        // then.
        if (isHeader(parent, current)) {
            if (next != null && !isHeader(parent, next) && current.itemView.getY() < 0) {
                // The copy shrinks with the visible part of the header but never below minTop:
                // with minTop 48, a 100 px header at y -30 gives 70, and at y -80 gives 48.
                int height = (int) Math.max(minTop, current.itemView.getHeight() - (0 - current.itemView.getY()));
                bindHolder = bindHeader(parent, next, height);
            }
        } else if (current.getLayoutPosition() != RecyclerView.NO_POSITION) {
            // When a regular item comes first, a copy is drawn only if some pinned header precedes
            // it.
            int headerPosition = ((BBListView.SelectableAdapter)parent.getAdapter()).findPreviousPinned(current.getLayoutPosition());
            if (headerPosition >= 0) {
                int height = (int) minTop;
                if (next != null && isHeader(parent, next)) {
                    bindHolder = bindHeader(parent, current, height);
                    if (bindHolder != null) {
                        // When the next item is a header, the copy slides up by the overlap: next
                        // at y 30 and a 48 px copy give -18. Once next reaches y 48 or below, the
                        // result is clamped to 0.
                        translateY = Math.min(next.itemView.getY() - bindHolder.itemView.getHeight(), 0);
                    }
                } else {
                    bindHolder = bindHeader(parent, current, height);
                }
            }
        }

        if (bindHolder != null) {
            // The canvas is saved and restored only around the shift, so later drawing is not
            // offset.
            if (translateY != 0) {
                canvas.save();
                canvas.translate(0, translateY);
                bindHolder.itemView.draw(canvas);
                drawDivider(canvas, bindHolder.itemView);
                canvas.restore();
            } else {
                bindHolder.itemView.draw(canvas);
                drawDivider(canvas, bindHolder.itemView);
            }
        }
    }

    public boolean isDividerEnabled() {
        return dividerEnabled;
    }

    /**
     * Returns the last bound header copy, which may belong to a header no longer shown, or null
     * before the first bind.
     */
    public View getHeaderView() {
        return stickyHolder != null ? stickyHolder.itemView : null;
    }

    private class HeaderPair {
        public BBListView.ItemViewHolder current;
        public BBListView.ItemViewHolder next;

        HeaderPair(BBListView.ItemViewHolder current, BBListView.ItemViewHolder next) {
            this.current = current;
            this.next = next;
        }
    }
}
