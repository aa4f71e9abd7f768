/*
 * EditTextPreference subclass that adds no behaviour beyond passing context and XML attributes to
 * its parent.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class BBEditTextPreference extends EditTextPreference {

    public BBEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
