/*
 * Turns taps on thumbnails into OnItemTapListener calls that carry the tapped item's attachment
 * pair. onInterceptTouchEvent feeds events over a child to a GestureDetector. Its onDown bars the
 * parent from intercepting. Its onSingleTapUp releases the parent again, resolves the adapter
 * position and reports the pair.
 */
package com.garrobex.common.ui.list.templates.extensions.inlinegraphics;

import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener for supporting tap interactions for items in an inline view.
 */
public class InlineGraphicsTouchListener implements RecyclerView.OnItemTouchListener {
    private OnItemTapListener listener;
    private GestureDetector gestureDetector;

    public interface OnItemTapListener {
        void onItemTap(View childView, Pair<String, Long> attachment);
    }

    public InlineGraphicsTouchListener(final RecyclerView recyclerView, OnItemTapListener listener) {
        this.listener = listener;

        gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                recyclerView.getParent().requestDisallowInterceptTouchEvent(false);
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = recyclerView.getChildAdapterPosition(childView);

                // Only an InlineGraphicsAdapter can supply the pair. The pair passed on is still
                // null when getAttachment finds the position past the end.
                if (position != RecyclerView.NO_POSITION && recyclerView.getAdapter() instanceof InlineGraphicsAdapter) {
                    Pair uriProfilePair = ((InlineGraphicsAdapter)recyclerView.getAdapter()).getAttachment(position);
                    InlineGraphicsTouchListener.this.listener.onItemTap(childView, uriProfilePair);
                }

                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // Events away from any child, or arriving with no listener, never reach the detector and
        // are not intercepted. Otherwise the detector's result decides, and because onDown returns
        // true, a down over a child counts as handled.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
