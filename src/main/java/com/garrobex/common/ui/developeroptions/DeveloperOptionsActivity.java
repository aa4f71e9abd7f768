/*
 * Hosts a debug settings fragment in the base settings screen, giving it a fixed tag and reading
 * its background resource id from the launching intent.
 */
package com.garrobex.common.ui.developeroptions;

import ui.settings.DebugSettingsFragment;
import app.settings.ui.BaseSettingsActivity;
import app.settings.ui.DividerPreferenceFragment;

/**
  * Activity that presents the developer options.
  */
public class DeveloperOptionsActivity extends BaseSettingsActivity {

    @Override
    protected String getFragmentTag() {
        return "AbstractPreferenceFragment";
    }

    @Override
    protected int getBackgroundResId() {
        // Returns 0 when the launching intent has no bg_res_id extra.
        return getIntent().getIntExtra("bg_res_id", 0);
    }

    @Override
    protected DividerPreferenceFragment createFragment() {
        // Each call returns a new fragment instance.
        return new DebugSettingsFragment();
    }
}
