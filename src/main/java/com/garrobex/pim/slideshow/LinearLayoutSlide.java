/*
 * A LinearLayout base for slides that places its children side by side on landscape phones and
 * stacked otherwise, then passes its measured result to SlideshowHelper.adjustTabletHeight.
 */
package com.garrobex.pim.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.slideshow.SlideshowHelper;

public class LinearLayoutSlide extends LinearLayout {

    public LinearLayoutSlide(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinearLayoutSlide(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LinearLayoutSlide(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Orientation is chosen once, at construction, from the context it is built with.
        setOrientation(SlideshowHelper.isLandscapeMobile(context)
                ? LinearLayout.HORIZONTAL
                : LinearLayout.VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures first so the helper sees the measured size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        SlideshowHelper.adjustTabletHeight(this);
    }
}
