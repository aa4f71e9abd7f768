/*
 * Builds the intent that opens a problem-report screen for this app, after first storing the
 * chosen flavour key in the theme preferences.
 */
package app.bugreport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import app.prefs.PreferenceStore;

public final class ProblemReportIntents {

    private static Intent createProblemReportIntent(Context context) {
        final ApplicationInfo ai = context.getApplicationInfo();

        final String appName = context.getString(ai.labelRes);
        final String packageName = context.getPackageName();

        // The intent names only an action, so any installed activity that handles it can receive
        // it, along with the app label and package as extras.
        final Intent bugReportIntent = new Intent("com.garrobex.infrastructure.problems.action.REPORT_PROBLEM");
        bugReportIntent.putExtra("com.garrobex.infrastructure.problems.extra.APP_NAME", appName);
        bugReportIntent.putExtra("com.garrobex.infrastructure.problems.extra.PACKAGE_NAME", packageName);
        // setFlags replaces any earlier flags. NEW_TASK lets the intent start from a non-Activity
        // context and is required for CLEAR_TASK to take effect, while the last two keep the
        // report screen out of recents and history.
        bugReportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bugReportIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        bugReportIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        bugReportIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return bugReportIntent;
    }

    public static Intent saveFlavourAndCreateIntent(Context context, String flavourKey) {
        final PreferenceStore appPreferences =
                new PreferenceStore(context.getContentResolver(),
                        "preferences.theme",
                        "theme",
                        true);

        // The intent itself carries no flavour; the key is passed only through this stored
        // preference.
        appPreferences.edit().putString("activeFlavour", flavourKey).apply();
        return createProblemReportIntent(context);
    }

    private ProblemReportIntents() {}
}
