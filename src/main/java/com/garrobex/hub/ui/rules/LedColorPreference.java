package com.garrobex.hub.ui.rules;

import android.app.FragmentManager;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.garrobex.hub.R;

import app.log.Logger;

/**
 * Preference that opens a color-picker dialog for the LED color and shows the chosen color's title
 * as its summary. The choices come from a pair of resource arrays matched by index.
 * setFragmentManager must be called before a click, or the dialog cannot be shown.
 */
public class LedColorPreference extends Preference implements ColorPickerSwatch.OnColorSelectedListener {
    /**
     * Maps each allowed color value to its display title.
     */
    private SparseArray<String> colorNames;
    private ColorPickerDialog colorPicker;
    private FragmentManager fragmentManager;

    public LedColorPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
                // Titles pair with values by index, so the titles array must have at least as many
                // entries as the values array.
                final int[] colorValues = getContext().getResources().getIntArray(R.array.analytics_led_color_choice_values);
        final String[] colorTitles = getContext().getResources().getStringArray(R.array.analytics_led_color_choice_titles);
        colorNames = new SparseArray<>();
        for (int i = 0; i < colorValues.length; i++) {
            colorNames.put(colorValues[i], colorTitles[i]);
        }
        colorPicker = ColorPickerDialog.newInstance(R.string.analytics_led_colorpicker_dialog_title,
                colorValues, -1, 4, 2, false);
        colorPicker.setOnColorSelectedListener(this);
    }

    @Override
    public void onColorSelected(final int i) {
        // The summary becomes null for a color missing from the map.
        setSummary(colorNames.get(i));
    }

    int getSelectedColor() {
        // Returns the dialog's current selection, which selectColor or a user pick sets.
        return colorPicker.getSelectedColor();
    }

    public void setFragmentManager(final FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    void selectColor(final int i) {
        // Colors not in the resource list are ignored, leaving the previous selection and summary.
        if (colorNames.get(i) != null) {
            colorPicker.setSelectedColor(i);
            setSummary(colorNames.get(i));
        }
    }

    @Override
    protected void onClick() {
        // A click while the dialog is already added also reaches the error branch and only logs.
        if (fragmentManager != null && !colorPicker.isAdded()) {
            colorPicker.show(fragmentManager, "cp");
        } else {
            Logger.error(Logger.TAG, "Fragment manager not set before LedColorPreference usage!");
        }
    }
}
