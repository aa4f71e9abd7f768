/*
 * Shows a colour chooser dialog over this activity, starting at the priority indicator colour read
 * from SettingsPreferences. Each picked colour is stored in the default shared preferences under
 * the priority indicator colour key. The dialog lives as a fragment tagged priority_color_picker,
 * so onCreate first looks it up to reuse one restored after recreation, and showColorPicker builds
 * a new one only when none exists.
 */
package com.garrobex.hub.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.garrobex.hub.R;
import app.intent2.DisplayUtils;
import app.theme.ThemeManager;
import ui.ColorChooserDialog;

/**
 * Displays a {@code ColorChooserDialog} so that users can adjust the priority indicator color
 * within the hub.
 */
public class PriorityColorPickerActivity extends Activity implements com.android.colorpicker.ColorPickerSwatch.OnColorSelectedListener {
    private SettingsPreferences indicatorSettings;

    private ColorChooserDialog colorPickerDialog;

    private int[] getColorChoices() {
        return DisplayUtils.loadIntArray(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        indicatorSettings = new SettingsPreferences(getApplicationContext());
        // Non-null when the fragment manager has restored the dialog under this tag after
        // recreation.
        colorPickerDialog = (ColorChooserDialog)getFragmentManager().findFragmentByTag("priority_color_picker");

        showColorPicker(indicatorSettings.getPriorityIndicatorColor());
    }

    private void showColorPicker(int selectedColor) {

        if (colorPickerDialog == null) {
            colorPickerDialog = ColorChooserDialog.newInstance(R.string.priority_indicator_color_picker_dialog_title,
                                                               getColorChoices(), selectedColor, 4,
                                                               2, true);
            colorPickerDialog.setOnColorSelectedListener(this);
            // The light flavour gets the dark dialog style, and any other flavour gets the plain
            // hub dialog style.
            if (ThemeManager.getInstance(this).isLightFlavourActive(this)) {
                colorPickerDialog.setThemeResId(R.style.HubDialogTheme_Dark);
            } else {
                colorPickerDialog.setThemeResId(R.style.HubDialogTheme);
            }

        }

        // A restored dialog is already added, so it is not shown a second time and keeps its own
        // selected colour.
        if (!colorPickerDialog.isAdded()) {
            colorPickerDialog.setSelectedColor(selectedColor);
            colorPickerDialog.show(getFragmentManager(), "priority_color_picker");
        }
    }

    @Override
    public void onColorSelected(int color) {
        SharedPreferences notificationSharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String pref_display_priority_indicator_color = getResources().getString(R.string.pref_key_priority_indicator_color);
        SharedPreferences.Editor editor = notificationSharedPref.edit();
        editor.putInt(pref_display_priority_indicator_color, color);
        // commit writes to disk synchronously before returning.
        editor.commit();
    }

}
