/*
 * Draws a drawable built from its Tag inline in text and rebuilds it when the tag's width changes.
 * getSize uses the drawable's right bound as the advance width and sets font metrics so the whole
 * drawable sits above the baseline. draw lines the drawable's bottom up with the line bottom.
 */
package com.garrobex.widget.tags;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

class TagIconSpan extends DynamicDrawableSpan {
    private Drawable drawable;
    private Tag source;

    public TagIconSpan(Tag source) {
        this.source = source;
        refreshDrawable();
    }

    public Tag getSource() {
        return source;
    }

    public boolean refreshIfChanged(int width) {
        // Builds a new drawable only when setWidth reports a change, and returns whether it did.
        if (source.setWidth(width)) {
            drawable = source.createDrawable();
            return true;
        }
        return false;
    }

    public void refreshDrawable() {
        drawable = source.createDrawable();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
        int start, int end, float x,
        int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();

        // Example: a line bottom of 40 and a drawable bottom of 30 shift the drawable down by 10.
        int transY = bottom - b.getBounds().bottom;

        // When aligned to the baseline, lift the drawable above the font descent.
        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        }

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
        int start, int end,
        Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            // A negative ascent equal to the drawable's bottom bound reserves its full height
            // above the baseline, with nothing below it.
            fm.ascent = -rect.bottom;
            fm.descent = 0;

            fm.top = fm.ascent;
            fm.bottom = 0;
        }

        return rect.right;
    }
}
