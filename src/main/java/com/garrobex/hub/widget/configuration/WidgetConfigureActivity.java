/*
 * Configuration screen for a home-screen widget. onCreate reads the widget id from the launching
 * intent and runs a permission check, and it finishes at once if either fails. Otherwise it marks
 * the result as cancelled and stores a widget theme preference. It then sets the settings layout
 * with an uppercase toolbar title and adds a configuration fragment whose arguments carry the
 * widget id. The layout has to be in place before the toolbar lookup and the fragment add, since
 * both target views inside it.
 */
package com.garrobex.hub.widget.configuration;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.bootstrap.PermissionUtils;
import app.log.Logger;
import app.theme.ThemeManager;

import com.garrobex.hub.R;
import com.garrobex.hub.widget.WidgetUtils;

import widget.ui.WidgetConfigureFragment;

/**
 * Activity for configuring the home screen widget.
 */
public class WidgetConfigureActivity extends AppCompatActivity {
    /**
     * Show the widget configuration fragment with the given arguments.
     *
     * @param arguments Bundle arguments for the fragment.
     */
    private void showConfigurationFragment(final Bundle arguments) {
        FragmentManager mgr = this.getFragmentManager();
        // Check if the fragment is already showing.
        Fragment prefFragment = mgr.findFragmentByTag("configuration_fragment");
        // The fragment manager keeps a fragment with this tag across activity recreation, so
        // adding one only when none is found keeps a second copy out of the container.
        if (prefFragment == null) {
            prefFragment = new WidgetConfigureFragment();
            mgr.beginTransaction().add(R.id.container, prefFragment, "configuration_fragment").commit();
            prefFragment.setArguments(arguments);
        }
    }

    private void saveDarkThemeSetting() {
        ThemeManager themeManager = ThemeManager.getInstance(this);
        boolean lightFlavourActive = themeManager.isLightFlavourActive(this);

        final String darkThemeKey = getString(R.string.pref_key_widget_dark_theme);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        prefs.edit().putBoolean(darkThemeKey, lightFlavourActive)
            .apply();
    }

    private void setToolbarTitle(final int resId) {
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        // The lookup returns null when the layout has no view with this id. In that case the title
        // and support action bar are left unset and only a warning is logged.
        if (toolbar != null) {
            // ensure the title is in uppercase
            toolbar.setTitle(getString(resId).toUpperCase());
            setSupportActionBar(toolbar);
        } else {
            Logger.warn(WidgetConfigureActivity.class.getSimpleName(), "Unable to find the settings toolbar");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getApplicationContext();

        Intent activityIntent = getIntent();
        int appWidgetId = WidgetUtils.getWidgetIdFromIntent(activityIntent);
        // With no usable widget id there is nothing to configure, so the activity ends before any
        // layout is set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Logger.warn(WidgetConfigureActivity.class.getSimpleName(), "Widget id is invalid");
            finish();
            return;
        }

        // Finish immediately if the permission check fails.
        if (!PermissionUtils.ensurePermissions(this)) {
                Logger.warn(WidgetConfigureActivity.class.getSimpleName(), "Permission check failed");
                finish();
                return;
        }

        // This result stands until something replaces it, so leaving the screen early reports a
        // cancelled configuration to the widget host.
        setResult(Activity.RESULT_CANCELED);

        Bundle args = new Bundle();
        args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Store the widget theme preference derived from the current theme.
        saveDarkThemeSetting();

        setContentView(R.layout.activity_settings);
        setToolbarTitle(R.string.hub_homescreen_widget_configure_title);
        showConfigurationFragment(args);
    }
}
