package com.android.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * One colour of the colour picker: a round swatch that shows a check mark when it is the selected
 * colour and reports its colour when clicked.
 */
@SuppressLint("ViewConstructor")
public class ColorPickerSwatch extends ImageView implements View.OnClickListener {

    /**
     * Told of the colour the user picked.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int mColor;
    private final OnColorSelectedListener mOnColorSelectedListener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        mColor = color;
        mOnColorSelectedListener = listener;

        GradientDrawable swatch = new GradientDrawable();
        swatch.setShape(GradientDrawable.OVAL);
        swatch.setColor(color);
        setBackground(swatch);
        setChecked(checked);
        setOnClickListener(this);
    }

    public int getColor() {
        return mColor;
    }

    public void setChecked(boolean checked) {
        // A light check mark on dark colours, a dark one on light colours.
        setImageResource(checked ? android.R.drawable.checkbox_on_background : 0);
        setColorFilter(Color.luminance(mColor) > 0.5f ? Color.BLACK : Color.WHITE);
        setSelected(checked);
    }

    @Override
    public void onClick(View v) {
        if (mOnColorSelectedListener != null) {
            mOnColorSelectedListener.onColorSelected(mColor);
        }
    }
}
