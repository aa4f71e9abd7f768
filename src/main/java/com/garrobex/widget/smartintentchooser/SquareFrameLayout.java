/*
 * A FrameLayout that can force itself to be square and that lets a listener decide touch
 * interception before its children see events. Squaring is read from the useSquareLayout
 * attribute, which defaults to true when attributes are present, and stays off when the view is
 * built without attributes.
 */
package com.garrobex.widget.smartintentchooser;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garrobex.hub.R.styleable;

public class SquareFrameLayout extends FrameLayout {
    private boolean squareEnabled;
    private OnInterceptTouchEventListener touchListener;

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUseSquareLayout(attrs);
    }

    private void setUseSquareLayout(AttributeSet attrs) {
        // With no attribute set there is no TypedArray, and squareEnabled keeps its default of
        // false.
        final TypedArray a = attrs == null ? null :
                getContext().obtainStyledAttributes(attrs, styleable.SquareFrameLayout, 0, 0);
        try {
            if (a != null) {
                squareEnabled = a.getBoolean(styleable.SquareFrameLayout_useSquareLayout, true);
            }
        } finally {
            if (a != null) {
                // Recycled in finally so the TypedArray is returned even if reading the attribute
                // throws.
                a.recycle();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            // The listener's result replaces the default interception decision.
            return touchListener.onInterceptTouch(this, ev);
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (squareEnabled) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            int minSide = Math.min(w, h);
            int measuredSize = MeasureSpec.makeMeasureSpec(minSide, MeasureSpec.EXACTLY);
            // Measures a second time with the smaller side exact in both directions, so children
            // are laid out for the square; for example, 300 by 200 becomes 200 by 200.
            super.onMeasure(measuredSize, measuredSize);
        }
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        touchListener = listener;
    }

    public interface OnInterceptTouchEventListener {
        boolean onInterceptTouch(ViewGroup viewGroup, MotionEvent motionEvent);
    }
}
