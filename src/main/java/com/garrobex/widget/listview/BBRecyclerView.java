/*
 * Extends RecyclerView so that a single Callbacks object sees layout additions, touch input and
 * focus changes. Each addView and addViewInLayout overload runs the normal add and then calls
 * onLayoutCompleted. Intercept and touch handling consult the callbacks alongside the default
 * behaviour. requestChildFocus forwards the focused pair afterwards. Two helpers use the vertical
 * scroll metrics to report whether the list sits at its top or its end.
 */
package com.garrobex.widget.listview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

@SuppressLint("Instantiatable")
class BBRecyclerView extends RecyclerView {

    /**
     * Receives every hook below. The add, intercept and touch overrides call it without a null
     * check, so setCallbacks must run before children are added or events arrive; only
     * requestChildFocus tolerates null.
     */
    private Callbacks touchListener;

    public BBRecyclerView(Context context) {
        super(context);
    }

    public BBRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True once offset plus visible extent reaches the total range, e.g. offset 700 + extent 300
     * >= range 1000.
     */
    boolean isScrolledToEnd() {
        return computeVerticalScrollOffset() + computeVerticalScrollExtent() >= computeVerticalScrollRange();
    }

    boolean isScrolledToTop() {
        return computeVerticalScrollOffset() == 0;
    }

    public void setCallbacks(Callbacks touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Every way of adding a child notifies the listener
        touchListener.onLayoutCompleted();
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        boolean args = super.addViewInLayout(child, index, params, preventRequestLayout);
        touchListener.onLayoutCompleted();
        return args;
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        touchListener.onLayoutCompleted();
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        boolean args = super.addViewInLayout(child, index, params);
        touchListener.onLayoutCompleted();
        return args;
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        touchListener.onLayoutCompleted();
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        touchListener.onLayoutCompleted();
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        touchListener.onLayoutCompleted();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The default interception is tried first, and the callback is asked only when
        // RecyclerView itself declines, because of short-circuit evaluation.
        return super.onInterceptTouchEvent(e) || touchListener.interceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touchpad events are left to the default handling
        boolean notFromTouchpad = e.getSource() != InputDevice.SOURCE_TOUCHPAD;

        // A true result from the callback consumes the event and skips RecyclerView's own
        // scrolling for it.
        if (notFromTouchpad && touchListener.handleTouchEvent(e)) {
            return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);

        if (touchListener != null) touchListener.onChildFocused(child, focused);
    }

    public interface Callbacks {
        boolean interceptTouchEvent(MotionEvent e);

        boolean handleTouchEvent(MotionEvent e);

        void onLayoutCompleted();

        void onChildFocused(View child, View focused);
    }
}
