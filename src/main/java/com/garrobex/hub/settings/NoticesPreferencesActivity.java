/*
 * Shows notices as a settings screen: the base settings activity hosts the WhatsNewFragment
 * created here, under the tag from getFragmentTag, with the hub app bar drawable as background.
 * onCreate adds nothing to the base behaviour.
 */
package com.garrobex.hub.settings;

import android.os.Bundle;

import com.garrobex.hub.R;
import app.settings.ui.BaseSettingsActivity;
import app.settings.ui.DividerPreferenceFragment;
import app.settings.WhatsNewFragment;

/**
 * Activity for displaying notices.
 */
public class NoticesPreferencesActivity extends BaseSettingsActivity {
    @Override
    protected DividerPreferenceFragment createFragment() {
        return new WhatsNewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getFragmentTag() {
        return "AbstractPreferenceFragment";
    }

    @Override
    protected int getBackgroundResId() {
        return R.drawable.hub_appbar_background;
    }
}
