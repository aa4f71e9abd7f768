/*
 * Decides where a launch goes. onCreate records whether concierge work is needed, which is when
 * the module is unavailable or the permission check fails. onResume then either runs a dependency
 * check or goes straight to redirectOrStart. That method hands the launch to a running instance in
 * another profile if ProfileManager accepts it, else starts the intro or HubActivity, and finishes
 * either way.
 */
package com.garrobex.hub.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.SimpleDependencyCheck;
import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashSet;

import app.log.Logger;
import app.permission.PermissionRequester;
import app.theme.ThemeFlavour;
import app.theme.ThemeManager;

/**
 * Launchable activity that redirects the launch to a running instance in
 * another profile when possible, and otherwise starts HubActivity.
 */
public class HubPreLaunchActivity extends Activity {

    /**
     * Computed once in onCreate and read on each onResume, so every resume repeats the dependency
     * check while it stays true.
     */
    private boolean conciergeNeeded = false;

    private void startHubActivity() {
        Intent me = getIntent();
        // Nothing to forward when the task was only brought to front without extras
        if ((me.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Bundle extras = me.getExtras();
            if (extras == null) {
                return;
            }
        }

        // A first launch from the launcher shows the intro, whose end opens the hub and clears the
        // first-launch flag (IntroductoryActivity.onScrollEdge).
        boolean intro = Intent.ACTION_MAIN.equals(me.getAction()) && IntroductoryActivity.isFirstLaunch(this);
        Intent intent = new Intent(this, intro ? IntroductoryActivity.class : HubActivity.class);
        intent.setAction(me.getAction());
        // Forwards the original action and all extras so HubActivity or the intro sees the same
        // request.
        intent.putExtras(me);
        // Indicate that it is coming from HubPreLaunchActivity
        intent.putExtra("hub_pre_launch_tag", true);
        startActivity(intent);
    }

    private void redirectOrStart() {

        // finish runs after either branch, so this activity always ends here.
        if (ProfileManager.redirectAppLaunch(this, getIntent())) {
            Logger.debug("HubPreLaunchActivity", "Redirected to running instance in another profile ...");
        } else {
            Logger.info("HubPreLaunchActivity", "Starting HubActivity");
            startHubActivity();
        }
        finish();
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(baseContext);
        ThemeManager tm = ThemeManager.getInstance(this);

        // Dark flavour uses the dialog theme, light uses PrelaunchTheme_Dark, and the system
        // flavour switches between them by night mode.
        tm.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(tm.getDarkFlavour(),
                R.style.PrelaunchDialogTheme).build());

        tm.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(tm.getLightFlavour(),
                R.style.PrelaunchTheme_Dark).build());

        tm.registerActivityFlavour(this, new ThemeFlavour.ThemeFlavourBuilder(
                getResources().getString(R.string.theme_flavour_system),
                R.style.PrelaunchDialogTheme)
                .setNightStyleRes(R.style.PrelaunchTheme_Dark).build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConciergeManager cm = ConciergeManager.getInstance();
        conciergeNeeded = !cm.evaluateModuleStatus(this).isAvailable();
        conciergeNeeded = conciergeNeeded || !PermissionRequester.checkPermissions(this, new ArrayList<>());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (conciergeNeeded) {
            // Each callback finishes this activity except onDependenciesMet, which leaves that to
            // redirectOrStart.
            SimpleDependencyCheck simpleDependencyCheck = new SimpleDependencyCheck(this, "HubPreLaunchActivity", new HashSet<String>()) {
                @Override
                protected void onDependenciesFailed() {
                    Logger.error("HubPreLaunchActivity", "HubConcierge check failed");
                    HubPreLaunchActivity.this.finish();
                }

                @Override
                public void onPositive(String tag) {
                    Logger.info("HubPreLaunchActivity", "HubConcierge check - user chose upgrade or install");
                    super.onPositive(tag);
                    HubPreLaunchActivity.this.finish();
                }

                @Override
                public void onNeutral() {
                    // The neutral choice skips the profile redirect and starts the hub directly
                    // from here.
                    startHubActivity();
                    HubPreLaunchActivity.this.finish();
                }

                @Override
                protected void onDependenciesMet() {
                    redirectOrStart();
                }
            };
            simpleDependencyCheck.check();

        } else {
            redirectOrStart();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }
}
