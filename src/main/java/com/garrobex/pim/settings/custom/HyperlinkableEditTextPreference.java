/*
 * Edit-text preference whose dialog is inflated from the MenuIds.menuGroupRes layout instead of
 * the default dialog layout.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.util.AttributeSet;

import app.links.MenuIds;

public class HyperlinkableEditTextPreference extends BBEditTextPreference {
    public HyperlinkableEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(MenuIds.menuGroupRes);
    }
}
