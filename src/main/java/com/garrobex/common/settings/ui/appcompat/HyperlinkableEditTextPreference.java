/*
 * Text-editing preference whose dialog is inflated from its own layout instead of the default one;
 * otherwise it behaves like its parent preference.
 */
package com.garrobex.common.settings.ui.appcompat;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.common.settings.ui.SettingsResources.SettingsLayouts;

public class HyperlinkableEditTextPreference extends BBEditTextPreference {

    public HyperlinkableEditTextPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(SettingsLayouts.libsettingsui_hyperlinkable_edittext_preference);
    }
}
