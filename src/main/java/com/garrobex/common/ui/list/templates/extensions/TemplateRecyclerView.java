/*
 * Base class for horizontal RecyclerViews nested inside a BBListView. setup(args) asks the
 * subclass for an adapter through createAdapter. Only when one comes back does it show the view
 * and install a horizontal LinearLayoutManager, the subclass's optional item touch listener and a
 * ScrollTouchListener. On each move, ScrollTouchListener decides whether the parent may intercept:
 * it keeps horizontal drags while the list can still scroll that way, and hands vertical, edge or
 * no-scroll drags back to the parent. notifyParentListView stamps the nearest BBListView ancestor
 * with the current uptime.
 */
package com.garrobex.common.ui.list.templates.extensions;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.widget.listview.BBListView;

/**
 * An abstract class representing a recycler view which can be inline to a {@link BBListView}. This
 * class has built in logic to handle nested scrolls and touch interception. It requires you to specify
 * your implementation of a {@link RecyclerView.Adapter} as well as a {@link RecyclerView.OnItemTouchListener}.
 */
public abstract class TemplateRecyclerView<T extends RecyclerView.Adapter<?>> extends RecyclerView {

    protected Context context;
    /**
     * Holds the adapter from the latest setup call; a null result from createAdapter overwrites it
     * with null.
     */
    T adapter;

    public TemplateRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TemplateRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * The arguments go unchanged to createAdapter, whose subclass fixes their count and types.
     * When it returns null, the view's visibility, layout manager, RecyclerView adapter and
     * listeners all stay as they were.
     */
    public void setup(Object... args) {
        adapter = createAdapter(args);
        if (adapter != null) {
            setVisibility(VISIBLE);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL, false);
            setAdapter(adapter);
            setLayoutManager(linearLayoutManager);
            RecyclerView.OnItemTouchListener onItemTouchListener = getOnItemTouchListener();
            if(onItemTouchListener!=null) {
                addOnItemTouchListener(onItemTouchListener);
            }
            // ScrollTouchListener casts getLayoutManager() to LinearLayoutManager, which relies on
            // the manager set just above.
            setOnTouchListener(new ScrollTouchListener());
        }
    }

    protected abstract RecyclerView.OnItemTouchListener getOnItemTouchListener();

    protected abstract T createAdapter(Object... args);

    /**
     * Walks up the parent chain and stops at the first BBListView, giving it
     * SystemClock.uptimeMillis(). If a null view or a parent that is not a View (the view root)
     * comes first, nothing is stamped.
     */
    protected void notifyParentListView(View view) {
        while (view != null) {
            if (view instanceof BBListView) {
                ((BBListView)view).setLastEventTime(SystemClock.uptimeMillis());
                break;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
    }

    /**
     * Touch listener to handle horizontal scroll.
     * This will allow the scroll in both directions.
     */

    class ScrollTouchListener implements View.OnTouchListener {
        /**
         * These hold the coordinates of the previous DOWN or evaluated MOVE, and each evaluated
         * move overwrites them. So the 20-pixel thresholds compare consecutive events, not the
         * distance from the DOWN.
         */
        private float lastX;
        private float lastY;
        private boolean dragging;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (getAdapter() != null) {
                // Items must be completely visible, so an item cut off at an edge still counts as
                // room to scroll. With an empty adapter both lookups give NO_POSITION (-1):
                // isFirstVisible is false and isLastVisible is true.
                boolean isFirstVisible =
                        ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0;
                boolean isLastVisible =
                        ((LinearLayoutManager) getLayoutManager()).findLastCompletelyVisibleItemPosition() ==
                                (getAdapter().getItemCount() - 1);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:

                        // Record starting positions.

                        lastX = event.getX();
                        lastY = event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Once a horizontal drag is claimed, later moves are ignored until
                        // ACTION_UP or ACTION_CANCEL resets the flag, so the parent stays blocked from intercepting
                        // for the rest of the gesture.
                        if (!dragging) {
                            float x = event.getX();
                            float y = event.getY();

                            // Find relative scrolling.

                            boolean verticalDrag = Math.abs(y - lastY) > 20f;
                            boolean horizontalDrag = Math.abs(x - lastX) > 20f;

                            if (verticalDrag) {
                                // we want our parent (listview) to controls scrolling
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                            } else if (horizontalDrag) {
                                // Both values are truncated to int, so a sub-pixel change counts
                                // as neither direction. swipeRightOrUp means the finger moved
                                // toward smaller x, and swipeLeftOrDown toward larger x.
                                boolean swipeRightOrUp = (int) x < (int) lastX;
                                boolean swipeLeftOrDown = (int) x > (int) lastX;

                                // When all items fit there is nothing to scroll horizontally, so
                                // the parent keeps the gesture.
                                if (isFirstVisible && isLastVisible) {
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                                } else {
                                    // At the start with the finger moving right, or at the end
                                    // with it moving left, the list cannot scroll further, so the
                                    // parent may take the drag.
                                    if ((isFirstVisible && swipeLeftOrDown) ||
                                            (isLastVisible && swipeRightOrUp)) {
                                        view.getParent()
                                                .requestDisallowInterceptTouchEvent(false);
                                    } else {
                                        view.getParent()
                                                .requestDisallowInterceptTouchEvent(true);
                                        notifyParentListView(view);
                                        dragging = true;
                                    }
                                }
                            } else {
                                // Small moves, 20 pixels or less on both axes, keep the parent
                                // from intercepting only while the finger is over an item of this
                                // list.
                                view.getParent().requestDisallowInterceptTouchEvent
                                        (((RecyclerView) view).findChildViewUnder(x, y) != null);
                            }
                            lastX = x;
                            lastY = y;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            } else {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Every event is passed to RecyclerView's own touch handling after the checks above.
            // Returning true marks it consumed.
            view.onTouchEvent(event);
            return true;
        }
    }
}
