/*
 * Shows a palette of fixed colors as one centered row of tinted image buttons and reports which
 * color the user taps. Buttons are made in the insertion order of the static color map, and each
 * one carries its color as a boxed tag, so a later lookup by tag finds the button for a color. A
 * tap stores the color, moves the selection indicator from the previously marked button to the new
 * one, then calls the listener. selectColorIfPresent takes the same path without calling the
 * listener, so an owner can show an existing color without getting a pick event back.
 */
package com.garrobex.common.ui.richtextformattoolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import app.log.Logger;

import app.res2.IdResources;
import app.res2.LayoutResources;
import app.res2.StringIds;

import widget.ColorRow;

public class ColorPalette extends LinearLayout {

    static interface OnColorPickerListener {
        void onColorPicked(int color);
    }

    /**
     * The color last chosen or shown; updateSelectionIndicator looks up the button whose tag
     * equals this value.
     */
    private int selectedColor;
    /**
     * The button whose indicator layer is visible; null until the first selection, which is why
     * the reset step checks it.
     */
    private ImageButton selectedButton;
    private OnColorPickerListener pickerListener;

    // color value -> string id of its content description
    static private Map<Integer, Integer>colorNames = new LinkedHashMap<Integer, Integer> ();
    static {
        colorNames.put(0xFFFF3333, StringIds.color_ff3333);
        colorNames.put(0xFFD12B58, StringIds.color_d12b58);
        colorNames.put(0xFFCC3999, StringIds.color_cc3999);
        colorNames.put(0xFF6B46A6, StringIds.color_6b46a6);
        colorNames.put(0xFF1F497D, StringIds.color_1f497d);
        colorNames.put(0xFF4060BF, StringIds.color_4060bf);
        colorNames.put(0xFF2F86EF, StringIds.color_2f86ef);
        colorNames.put(0xFF0092CC, StringIds.color_0092cc);
        colorNames.put(0xFF00B0D4, StringIds.color_00b0d4);
        colorNames.put(0xFF029496, StringIds.color_029496);
        colorNames.put(0xFF46A66D, StringIds.color_46a66d);
        colorNames.put(0xFF6BBA31, StringIds.color_6bba31);
        colorNames.put(0xFF779933, StringIds.color_779933);
        colorNames.put(0xFFDCD427, StringIds.color_dcd427);
        colorNames.put(0xFFFFBD00, StringIds.color_ffbd00);
        colorNames.put(0xFFFF661A, StringIds.color_ff661a);
        colorNames.put(0xFFEC4B30, StringIds.color_ec4b30);
        colorNames.put(0xFF965D50, StringIds.color_965d50);
        colorNames.put(0xFFFFFFFF, StringIds.color_ffffff);
        colorNames.put(0xFFD2D2D2, StringIds.color_d2d2d2);
        colorNames.put(0xFF969696, StringIds.color_969696);
        colorNames.put(0xFF646464, StringIds.color_646464);
        colorNames.put(0xFF000000, StringIds.color_000000);
    }

    public ColorPalette(Context context) {
        this(context, null);
    }

    public ColorPalette(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPalette(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    void setOnColorPickerListener(OnColorPickerListener listener) {
        this.pickerListener = listener;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // An InflateException is logged and swallowed, so the palette can be left with only the
        // buttons added before the failure.
        try {
            this.setOrientation(VERTICAL);
            this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            LayoutInflater inflater = LayoutInflater.from(context);
            addColorButtons(inflater);

        } catch (InflateException ie) {
            Logger.error("ColorPalette", "Failed to inflate default ColorPalette due to " + ie);
            ie.printStackTrace();
        }

    }

    private void addColorButtons(LayoutInflater inflater) {

        ColorRow row = new ColorRow(getContext());
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowLp.gravity = Gravity.CENTER;
        row.setLayoutParams(rowLp);
        this.addView(row);

        for (final int color : colorNames.keySet()) {

            // Inflating with a null root leaves the button without layout params from its layout
            // file, so it gets the row's defaults when added. The cast requires the layout's root
            // to be an ImageButton.
            final ImageButton button = (ImageButton) inflater.inflate(LayoutResources.color_button, null);
            // The tag is boxed so that findViewWithTag(selectedColor), which compares tags with
            // equals, matches on the color value.
            button.setTag(Integer.valueOf(color));
            button.setColorFilter(color);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The handler reads the color back from the tag instead of the loop variable;
                    // both hold the same value.
                    selectColor((Integer) view.getTag());
                }
            });

            // Each key gets its own string resource, so every button has an accessibility label.
            button.setContentDescription(getContext().getResources().getText(colorNames.get(color)));
            row.addView(button);
        }
    }

    private void selectColor(int color) {
        selectedColor = color;
        updateSelectionIndicator();
        if (pickerListener != null) {
            // Notified after the indicator has moved, so a listener that reads the palette sees
            // the new selection.
            pickerListener.onColorPicked(selectedColor);
        }
    }

    private void updateSelectionIndicator() {
        // Reset the old button before marking the new one, so reselecting the same color still
        // leaves its layer at alpha 255.
        if (selectedButton != null) {
            LayerDrawable stack = (LayerDrawable) selectedButton.getDrawable();
            stack.findDrawableByLayerId(IdResources.selection_indicator_layer).setAlpha(0);
        }
        // The color must be a map key for a matching tagged button to exist; both callers in this
        // class meet that, since buttons come from the map and selectColorIfPresent checks the map
        // first.
        selectedButton = (ImageButton) this.findViewWithTag(selectedColor);
        // The button drawable has to be a LayerDrawable that contains the selection indicator
        // layer; other drawables fail the cast.
        LayerDrawable stack = (LayerDrawable) selectedButton.getDrawable();
        Drawable selectionIndicator = stack.findDrawableByLayerId(IdResources.selection_indicator_layer);
        selectionIndicator.setAlpha(255);
    }

    //Use this to ensure the ColorPalette displays any current color selection recognized by the resources.
    boolean selectColorIfPresent(int color) {
        // Colors outside the map, for example one with partial alpha, return false and leave the
        // current indicator where it is.
        if (colorNames.containsKey(color)) {
            selectedColor = color;
            updateSelectionIndicator();
            return true;
        } else {
            return false;
        }
    }


}
