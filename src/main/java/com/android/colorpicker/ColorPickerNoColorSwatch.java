/*
 * Swatch for choosing no color: it shows a fixed drawable as its background, handles its own
 * clicks, and reports Color.TRANSPARENT to the listener given at construction.
 */
package com.android.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.hub.R;

/**
 * Color picker's swatch for no color
 */
@SuppressLint("ViewConstructor")
public class ColorPickerNoColorSwatch extends ImageView implements View.OnClickListener {

    private final ColorPickerSwatch.OnColorSelectedListener mOnColorSelectedListener;

    public ColorPickerNoColorSwatch(Context context, ColorPickerSwatch.OnColorSelectedListener onColorSelectedListener) {
        super(context);

        mOnColorSelectedListener = onColorSelectedListener;

        setBackgroundResource(R.drawable.optcolorpicker_ic_visibility_off_black_24dp);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener may be null, and then a click does nothing.
        if (mOnColorSelectedListener != null) {
            mOnColorSelectedListener.onColorSelected(Color.TRANSPARENT);
        }
    }
}
