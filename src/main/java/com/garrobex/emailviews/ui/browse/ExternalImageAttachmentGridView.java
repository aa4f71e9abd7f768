package com.garrobex.emailviews.ui.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import app.log.Logger;

/**
 * A GridView for image attachments.
 */
public class ExternalImageAttachmentGridView extends GridView
{
    final String logTag = "ExternalImgGridView";

    public ExternalImageAttachmentGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // With a wrap_content height the grid is measured against a very large limit, so it can take
    // the full height of its content.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Only a wrap_content height is replaced; a fixed or match_parent height keeps its spec.
        // Layout params must be set before measuring.
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(16777215, MeasureSpec.AT_MOST);
        }

        Logger.debug(logTag, "onMeasure: heightSpec %d, height %d", heightMeasureSpec, getHeight());

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The event is handled, but always reported as not consumed
        super.onTouchEvent(event);
        // The grid still reacts to the touch, but the enclosing view also sees it unconsumed. An
        // unconsumed ACTION_DOWN also means the grid gets no later events of that gesture.
        return false;
    }
}
