package com.garrobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garrobex.hub.R;

public class MaxLinearLayout extends LinearLayout {
    /**
     * -1 means no limit; onMeasure applies a bound only when the value is above 0, so 0 or any
     * negative also disables it.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;

    public MaxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        // Without attributes there is nothing to read and both limits stay at -1.
        if (attrs==null){
            return;
        }
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MaxLinearLayout);
        try{
            final int count = typedArray.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = typedArray.getIndex(i);
                if(R.styleable.MaxLinearLayout_maxLayoutWidth == attr) {
                    setMaxWidth(typedArray.getDimensionPixelSize(attr, -1));
                } else if(R.styleable.MaxLinearLayout_maxLayoutHeight == attr) {
                    setMaxHeight(typedArray.getDimensionPixelSize(attr, -1));
                }
            }
        }finally {
            // Recycled in finally so the TypedArray is released even if a setter throws.
            typedArray.recycle();
        }
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(maxWidth>0){
            // An EXACTLY spec is left alone so a fixed size still wins. Any other spec is replaced
            // by AT_MOST maxWidth, or by the parent's own AT_MOST size when that is smaller.
            if (MeasureSpec.getMode(widthMeasureSpec)!=MeasureSpec.EXACTLY) {
                int width = MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.AT_MOST ? Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec)) : maxWidth;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            }
        }

        if(maxHeight>0){
            if (MeasureSpec.getMode(heightMeasureSpec)!=MeasureSpec.EXACTLY) {
                int height = MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.AT_MOST ? Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec)) : maxHeight;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Change the view's max height.
     *
     * @param maxHeight Maximum height in pixels
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    /**
     * Change the view's max width.
     *
     * @param maxWidth Maximum width in pixels
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }
}
