/*
 * A feature slide whose image, when not zoomed, is centered at a fixed square size from the
 * slideImageSize dimension instead of wrapping its content.
 */
package com.garrobex.pim.slideshow.upgrade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.garrobex.pim.slideshow.FeatureSlide;

import slideshow.SlideshowDimens;

public class NewLookSlide extends FeatureSlide {

    protected final int imageSize;

    public NewLookSlide(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewLookSlide(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NewLookSlide(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        imageSize = (int)context.getResources().getDimension(SlideshowDimens.slideImageSize);

        // During the superclass constructor, setZoom called the override below while imageSize was
        // still 0, giving a 0x0 image, so the real size is applied again here.
        wrapContentCentered(image.getLayoutParams());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Context context = getContext();
    }

    @Override
    protected void wrapContentCentered(ViewGroup.LayoutParams layoutParams) {
        super.wrapContentCentered(layoutParams);
        // Set after the superclass call so the fixed size replaces WRAP_CONTENT.
        layoutParams.height = layoutParams.width = imageSize;
    }
}
