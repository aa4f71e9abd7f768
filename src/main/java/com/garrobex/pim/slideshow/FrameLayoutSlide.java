/*
 * A FrameLayout that measures normally and then hands itself to
 * SlideshowHelper.adjustTabletHeight, so its final height on tablets follows that helper.
 */
package com.garrobex.pim.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.slideshow.SlideshowHelper;

public class FrameLayoutSlide extends FrameLayout {

    public FrameLayoutSlide(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameLayoutSlide(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FrameLayoutSlide(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The helper runs after super.onMeasure so it works from the measured dimensions.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        SlideshowHelper.adjustTabletHeight(this);
    }
}
