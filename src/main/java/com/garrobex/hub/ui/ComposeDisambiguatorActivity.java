/*
 * Shows a chooser view filtered by DefaultListFilter and closes itself once an intent is picked.
 * The activity first registers its theme flavour. In onCreate, the concierge runtime-permission
 * check and then the required-permission set must both pass before the layout is inflated. If
 * either fails, the activity finishes without showing anything.
 */
package com.garrobex.hub.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.hub.R;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.widget.smartintentchooser.SmartIntentChooser;

import app.bootstrap.PermissionUtils;
import app.launcher.DefaultListFilter;
import app.theme.ThemeFlavour;
import app.theme.ThemeManager;

/**
 * Displays a {@link SmartIntentChooser} for selecting the application to
 * handle the Intent.
 */
public final class ComposeDisambiguatorActivity extends Activity implements SmartIntentChooser.OnIntentChosenListener {

    /**
     * Does nothing with the chosen intent here; it only closes the activity without an exit
     * animation.
     */
    @Override
    public void onIntentChosen(final Intent itemClicked) {
        // Remove this activity from launch stack
        finish();
        // Suppress the exit transition animation
        overridePendingTransition(0, 0);
    }


    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(baseContext);
        ThemeManager tm = ThemeManager.getInstance(this);
        // Only the light flavour is mapped, to the disambiguator's dark-named style.
        tm.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(tm.getLightFlavour(), R.style.DisambiguatorActivityDarkTheme).build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.garrobex.concierge.ConciergeManager cm = ConciergeManager.getInstance();
        if (!cm.checkRuntimePermissions(this).isGranted()) {
            finish();
            return;
        }else{
            // Checked only after the concierge check passes; either failure ends the activity
            // before setContentView.
            if ( !PermissionManager.hasAllPermissions(this, PermissionUtils.getRequiredPermissions(this))) {
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_smart_intent_chooser);
        SmartIntentChooser sic = (SmartIntentChooser) findViewById(R.id.smartIntentChooser);
        DefaultListFilter dlf = new DefaultListFilter(this);
        sic.setFilter(dlf);
        sic.setOnIntentChosenListener(this);

    }

}
