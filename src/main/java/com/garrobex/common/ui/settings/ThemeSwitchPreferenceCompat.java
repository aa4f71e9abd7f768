/*
 * Switch preference backed by a theme name string, where on means the alternate theme and off the
 * default theme, with ThemeManager looked up from the context on every read and write instead of
 * being kept in a field.
 */
package com.garrobex.common.ui.settings;

import android.content.Context;
import androidx.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;

import com.garrobex.theme.ThemeManager;

/**
 * A {@link SwitchPreferenceCompat} based class that helps with converting a {@link String} based
 * theme preference into a boolean.
 *
 * The theme is saved as {@code ThemeManager#getAlternateTheme()} or
 * {@code ThemeManager#getDefaultTheme()}.
 */

public final class ThemeSwitchPreferenceCompat extends SwitchPreferenceCompat {

    public ThemeSwitchPreferenceCompat(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistBoolean(final boolean value) {
        if (!shouldPersist()) {
            return false;
        }
        // Every persisting call rewrites the string, even when the state is unchanged, and reports
        // true.
        if (value) {
            getSharedPreferences().edit().putString(getKey(),
                    ThemeManager.getInstance(getContext()).getAlternateTheme()).apply();
        } else {
            getSharedPreferences().edit().putString(getKey(),
                    ThemeManager.getInstance(getContext()).getDefaultTheme()).apply();
        }
        return true;
    }

    @Override
    protected boolean getPersistedBoolean(final boolean defaultReturnValue) {
        String defaultValue;
        // The boolean default is turned into the matching theme name, e.g. false falls back to the
        // default theme, which compares unequal to the alternate theme and so yields false.
        if (defaultReturnValue) {
            defaultValue = ThemeManager.getInstance(getContext()).getAlternateTheme();
        } else {
            defaultValue = ThemeManager.getInstance(getContext()).getDefaultTheme();
        }
        return getSharedPreferences().getString(getKey(), defaultValue)
                .equals(ThemeManager.getInstance(getContext()).getAlternateTheme());
    }
}
