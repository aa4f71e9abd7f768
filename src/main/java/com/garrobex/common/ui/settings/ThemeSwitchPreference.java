/*
 * Switch preference that stores its on/off state as a theme name string: on is the alternate
 * theme, off the default theme. Writes go to the preference's own store and, when set, to a second
 * fallback store.
 */
package com.garrobex.common.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.preference.SwitchPreference;
import android.util.AttributeSet;

import com.garrobex.theme.ThemeManager;

public class ThemeSwitchPreference extends SwitchPreference {

    private final ThemeManager themeManager;
    private SharedPreferences fallbackPreferences;

    public ThemeSwitchPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        themeManager = ThemeManager.getInstance(context);
    }

    @Override
    protected boolean persistBoolean(final boolean value) {
        // An unchanged value is not written and reports false, so listeners see no change.
        if (!shouldPersist() || value == getPersistedBoolean(false)) {
            return false;
        }
        final String storedValue = value ? themeManager.getAlternateTheme() : themeManager.getDefaultTheme();
        getSharedPreferences().edit().putString(getKey(), storedValue).apply();
        if (fallbackPreferences != null) {
            fallbackPreferences.edit().putString(getKey(), storedValue).apply();
        }
        return true;
    }

    @Override
    protected boolean getPersistedBoolean(final boolean defaultReturnValue) {
        final String defaultValue = themeManager.getDefaultTheme();
        // defaultReturnValue is ignored: a missing key falls back to the default theme name and so
        // reads as off.
        return getSharedPreferences()
                .getString(getKey(), defaultValue)
                .equals(themeManager.getAlternateTheme());
    }
}
