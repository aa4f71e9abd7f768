/*
 * Turns a file or quick-file request into a filing dialog and relays the dialog's result. The
 * profile comes from a long extra when present, otherwise from the current profile.
 */
package com.garrobex.hub.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import com.google.common.base.Preconditions;
import filing.FilingFragment;

/**
 * Activity used to proxy a filing request onto a filing dialog.
 */
public class FilingIntentActivity extends Activity {

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only result 3 for request 1001 is passed on; any other result still ends the activity,
        // with no result set.
        if (requestCode == 1001 && resultCode == 3) {

            setResult(3);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Preconditions.checkNotNull(intent);
        String action = intent.getAction();

        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE") ||
                (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_QUICK_FILE"))) {

            Bundle extras = intent.getExtras();
            Long profileId = null;
            if (extras != null && extras.containsKey("item_profile_value")) {
                profileId = extras.getLong("item_profile_value");
            }
            // After recreation the fragment manager restores the existing dialog, so a new one is
            // shown only on first creation.
            if (savedInstanceState == null) {
                FilingFragment fragment = FilingFragment.newInstance(intent, profileId != null ? ProfileValue.of(profileId) : ProfileManager.getCurrentProfile(this) );
                fragment.show(getFragmentManager(), "FilingFragment");
            }
        }
    }
}
