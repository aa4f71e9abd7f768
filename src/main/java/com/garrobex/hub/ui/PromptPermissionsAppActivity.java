/*
 * Asks the user to grant calendar permissions, opening the calendar app itself or its system
 * settings. createCalendarPermissionIntent builds the launch intent only when the package is
 * installed, carrying its name and the ProfileValue. onCreate checks the action and both extras,
 * then wires Cancel, which just finishes, and Grant. Grant starts the package's launcher intent in
 * that profile. With no launcher intent and a disabled package it opens the app details settings
 * instead; otherwise it reports an error. Success finishes the activity; any failure finishes
 * through showErrorAndFinish with a toast.
 */
package com.garrobex.hub.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import app.bootstrap.PackageUtils;
import app.log.Logger;

public class PromptPermissionsAppActivity extends Activity {

    /**
     * Returns null when the calendar is not installed, the reverse condition of the install
     * prompt.
     */
    public static Intent createCalendarPermissionIntent(Context context,
                                                        ProfileValue profileValue) {
        if (!isPackageInstalled(context, "com.garrobex.calendar")) {
            return null;
        }
        Intent intent = new Intent(context, PromptPermissionsAppActivity.class);
        intent.setAction(ACTION_PROMPT_PERMISSIONS_CALENDAR);
        intent.putExtra(EXTRA_ORIGINAL_PACKAGE, "com.garrobex.calendar");
        intent.putExtra(EXTRA_PROFILE_VALUE, profileValue);
        return intent;
    }

    static void onCancelClicked(PromptPermissionsAppActivity activity) {
        Logger.info("PromptPermApp", "onClickCancel");
        activity.finish();
    }

    static void onGrantClicked(final PromptPermissionsAppActivity activity,
                               final ProfileValue profileValue,
                               final String originalPackage) {
        Logger.info("PromptPermApp", "onClickGrant(profile=%d, package=%s)",
                profileValue.serialNumber, originalPackage);
        try {
            PackageManager packageManager = activity.getPackageManager();
            // The platform returns null when the package has no launcher activity, which selects
            // the fallback branches below.
            Intent settingsIntent = packageManager.getLaunchIntentForPackage(originalPackage);
            if (settingsIntent != null) {
                // First and most obvious case - let's try to launch the app to request the permissions
                ProfileManager.startActivity(activity, profileValue, settingsIntent);
            } else {
                // Otherwise, the package is probably disabled rather than uninstalled - check its
                // state; if it's disabled we need to open the app in the system settings to enable
                // it.
                if (PackageUtils.isPackageEnabled(activity, originalPackage)) {
                    // Enabled yet without a launch intent: the error path finishes, and the return
                    // skips the second finish below.
                    activity.showErrorAndFinish(null, "This just plain shouldn't happen");
                    return;
                } else {
                    Logger.info("PromptPermApp", "Package is installed but not enabled - open app settings instead");
                    Intent intent = new Intent();
                    // Opens the system details page for the package, e.g. package:x.y, in the
                    // given profile so it can be enabled.
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + originalPackage));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ProfileManager.startActivity(activity, profileValue, intent);
                }
            }
        } catch (ActivityNotFoundException raisedActivityNotFoundException) {
            // Any failed start in either branch ends here; showErrorAndFinish already finishes, so
            // return avoids finishing twice.
            activity.showErrorAndFinish(null, "Could not fire the intent! Maybe app was uninstalled?");
            return;
        }
        // Reached only after one of the intents started.
        activity.finish();
    }

    /**
     * Any NameNotFoundException means not installed; otherwise a non-null package info counts as
     * installed.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A null intent is logged and the activity finishes before any layout is set.
        if (intent == null) {
            showErrorAndFinish(intent, "onCreate with null intent");
            return;
        }

        final String action = intent.getAction();
        setContentView(R.layout.activity_prompt_permissions_application);

        if (TextUtils.equals(action, ACTION_PROMPT_PERMISSIONS_CALENDAR)) {
            // Both extras are required; either missing ends the activity before the buttons are
            // wired.
            if (!intent.hasExtra(EXTRA_ORIGINAL_PACKAGE) || !intent.hasExtra(EXTRA_PROFILE_VALUE)) {
                showErrorAndFinish(intent, "onCreate with invalid extras");
                return;
            }

            final String originalPackage = intent.getStringExtra(EXTRA_ORIGINAL_PACKAGE);
            // The profile is captured by the Grant listener and decides which profile the intents
            // start in.
            final ProfileValue profileValue = intent.getParcelableExtra(EXTRA_PROFILE_VALUE);
            ((Button) findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelClicked(PromptPermissionsAppActivity.this);
                }
            });

            ((Button) findViewById(R.id.grantButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onGrantClicked(PromptPermissionsAppActivity.this, profileValue, originalPackage);
                }
            });
            ((TextView) findViewById(R.id.prompt)).setText(R.string.prompt_permissions_calendar);
        } else {
            showErrorAndFinish(intent, "onCreate with invalid action %s", action);
        }
    }

    /**
     * Logs the intent with a printf-style message, shows a generic failure toast and finishes;
     * callers return right after.
     */
    void showErrorAndFinish(final Intent intent, final String message, final Object... args) {
        Logger.logIntent("PromptPermApp", intent, message, args);
        Toast.makeText(this, getString(R.string.commonui_action_failed), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * EXTRA_ORIGINAL_PACKAGE shares its string with the same-named constant in
     * PromptInstallAppActivity.
     */
    static final String ACTION_PROMPT_PERMISSIONS_CALENDAR =
            "com.garrobex.hub.ui.ACTION_PROMPT_PERMISSIONS_CALENDAR";
    static final String EXTRA_ORIGINAL_PACKAGE = "com.garrobex.hub.ui.EXTRA_ORIGINAL_PACKAGE";
    private static final String EXTRA_PROFILE_VALUE = "com.garrobex.hub.ui.EXTRA_PROFILE_VALUE";
}
