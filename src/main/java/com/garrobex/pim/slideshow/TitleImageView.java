/*
 * An image view capped at a square maxSize read from a dimension resource, except in desk mode,
 * where it measures normally. Each measure pass shrinks its layout params to maxSize when the
 * previous measurement exceeded it, measures, then posts resizeTask. After the pass, that task
 * grows the params back to maxSize if the parent's smaller side exceeds maxSize and the image's
 * smaller side is below it.
 */
package com.garrobex.pim.slideshow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import slideshow.SlideshowDimens;
import app.slideshow.SlideshowHelper;

public class TitleImageView extends AppCompatImageView {

    protected final int maxSize;
    // Grows the image back to maxSize once the parent has room for it
    protected final Runnable resizeTask = new Runnable() {
        @Override
        public void run() {
            View parent = (View)getParent();

            // Smaller sides are compared, so a 900x400 parent with maxSize 500 does not trigger
            // growth.
            int parentSize = Math.min(parent.getMeasuredWidth(), parent.getMeasuredHeight());
            int imageSize = Math.min(getMeasuredWidth(), getMeasuredHeight());

            if ((parentSize > maxSize) && (imageSize < maxSize)) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.width = layoutParams.height = maxSize;
                requestLayout();
            }
        }
    };

    public TitleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        maxSize = (int)context.getResources().getDimension(SlideshowDimens.titleImageSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(SlideshowHelper.isDeskMode(getContext())) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // These read the previous pass's measurements, which are 0 on the first pass, so nothing
        // is capped then.
        int within = getMeasuredWidth();
        int drawable = getMeasuredHeight();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if ((within > maxSize) || (drawable > maxSize)) {
            layoutParams.width = maxSize;
            layoutParams.height = maxSize;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Posting defers the check until the parent has been measured; every measure pass posts
        // another task.
        post(resizeTask);
    }
}
