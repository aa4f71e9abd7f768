/*
 * Preference that edits a text value in a dialog, adding nothing beyond the support library
 * EditTextPreference it extends.
 */
package com.garrobex.common.settings.ui.appcompat;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Subclass of {@link EditTextPreference}.
 */
public class BBEditTextPreference extends EditTextPreference {

    public BBEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
