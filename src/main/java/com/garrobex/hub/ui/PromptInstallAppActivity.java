/*
 * Asks the user to install the calendar app before an item is opened, offering a fallback viewer
 * instead. createCalendarInstallIntent builds the launch intent, carrying the package name and the
 * RequestedItem, only when the package is missing and the item is present. onCreate checks the
 * action and both extras, sets the texts and wires two buttons. Fallback opens the item in the
 * swipeable email activity; install opens the store details page in the item's profile, preferring
 * the Play Store app and otherwise the web page. Either button ends the activity, and an invalid
 * launch shows a toast and finishes.
 */
package com.garrobex.hub.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.hub.R;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import app.log.Logger;

public class PromptInstallAppActivity extends Activity {
    /**
     * Returns null when the calendar is already installed or the item is null, so callers must
     * check the result before starting it.
     */
    public static Intent createCalendarInstallIntent(final Context context,
                                                     final RequestedItem requestedItem) {
        if (isPackageInstalled(context, "com.garrobex.calendar")) {
            // The Calendar app is already installed.
            return null;
        }
        if (requestedItem == null) {
            Logger.error("PromptInstallApp",
                    "getForCalendar provided with null requestedItem");
            return null;
        }

        Intent intent = new Intent(context, PromptInstallAppActivity.class);
        intent.setAction(PromptInstallAppActivity.ACTION_PROMPT_INSTALL_CALENDAR);
        intent.putExtra(PromptInstallAppActivity.EXTRA_ORIGINAL_PACKAGE,
                "com.garrobex.calendar");
        intent.putExtra(PromptInstallAppActivity.EXTRA_REQUESTED_ITEM, requestedItem);
        return intent;
    }

    static void onFallbackClicked(final Activity activity,
                                  final RequestedItem requestedItem) {
        Logger.info("PromptInstallApp", "onClickFallback");
        // The view intent is started before finishing so the item replaces this prompt.
        activity.startActivity(createViewIntent(requestedItem));
        activity.finish();
    }

    static void onInstallClicked(final Activity activity,
                                 final ProfileValue profileValue,
                                 final String originalPackage) {
        Logger.info("PromptInstallApp", "onClickInstall(profile=%d, package=%s)",
                profileValue.serialNumber, originalPackage);
        String intentData = "details?id=" + originalPackage;
        Intent marketIntent = new Intent().setData(Uri.parse("market://" + intentData));
        Intent webIntent = new Intent().setData(Uri.parse("https://play.google.com/store/apps/" + intentData));

        boolean preciseFound = false;
        // Pins the market intent to the first handler from package com.android.vending with a
        // non-empty activity name; entries lacking activity or application info throw and are
        // skipped.
        for (ResolveInfo ri : activity.getPackageManager().queryIntentActivities(marketIntent, 0)) {
            String packageName;
            try {
                packageName = ri.activityInfo.applicationInfo.packageName;
            } catch (NullPointerException e) {
                continue;
            }
            if (TextUtils.equals(packageName, "com.android.vending") && !TextUtils.isEmpty(ri.activityInfo.name)) {
                marketIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                // Flags start the store in its own task, clearing activities above it and
                // resetting that task if needed.
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                preciseFound = true;
                break;
            }
        }


        if (preciseFound) {
            try {
                // Started in the chosen profile; if the pinned activity cannot be found the flag
                // is reset so the web URL is tried instead.
                ProfileManager.startActivity(activity, profileValue, marketIntent);
            } catch (ActivityNotFoundException e) {
                Logger.info("PromptInstallApp", "Failed to start play store app activity");
                preciseFound = false;
            }
        }


        // Reached when no store handler matched or its start failed.
        if (!preciseFound) {
            Logger.info("PromptInstallApp", "Google Play Store app is not available, falling back to the browser");
            ProfileManager.startActivity(activity, profileValue, webIntent);
        }
        activity.finish();
    }

    /**
     * An explicit view intent to the swipeable email activity; setDataAndType sets URI and MIME
     * type together, and the extras carry the URI string, account id and state.
     */
    static Intent createViewIntent(RequestedItem requestedItem) {
        Intent viewIntent = new Intent();
        viewIntent.setComponent(swipeableEmailComponent);
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(requestedItem.getUri(),
                requestedItem.getMimeType());
        viewIntent.putExtra("message_id",
                requestedItem.getUri().toString());
        viewIntent.putExtra("account_id",
                requestedItem.getAccountId());
        viewIntent.putExtra("state",
                requestedItem.getState());
        return viewIntent;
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

        String action = intent.getAction();
        // The layout is set before the action check so its views exist for the texts; on an
        // invalid action it still finishes at once.
        setContentView(R.layout.activity_prompt_install_application);

        if (TextUtils.equals(action, ACTION_PROMPT_INSTALL_CALENDAR)) {
            ((TextView) findViewById(R.id.prompt)).setText(R.string.prompt_install_calendar);
            ((TextView) findViewById(R.id.header)).setText(R.string.header_install_calendar);
            // Both extras are required; either one missing ends the activity before any button is
            // wired.
            if (!intent.hasExtra(EXTRA_ORIGINAL_PACKAGE) || !intent.hasExtra(EXTRA_REQUESTED_ITEM)) {
                showErrorAndFinish(intent, "onCreate with invalid extras");
                return;
            }

            final String originalPackage = intent.getStringExtra(EXTRA_ORIGINAL_PACKAGE);
            // The item is captured by both listeners; install uses the item's own profile.
            final RequestedItem requestedItem = intent.getParcelableExtra(EXTRA_REQUESTED_ITEM);
            ((Button) findViewById(R.id.fallbackButton))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onFallbackClicked(PromptInstallAppActivity.this, requestedItem);
                        }
                    });
            ((Button) findViewById(R.id.installButton))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onInstallClicked(PromptInstallAppActivity.this,
                                    requestedItem.getProfile(), originalPackage);
                        }
                    });
        } else {
            showErrorAndFinish(intent, "onCreate with invalid action %s", action);
        }
    }

    /**
     * Logs the intent with a printf-style message, shows a generic failure toast and finishes;
     * callers return right after.
     */
    void showErrorAndFinish(final Intent intent, final String message, final Object... args) {
        Logger.logIntent("PromptInstallApp", intent, message, args);
        Toast.makeText(this, getString(R.string.commonui_action_failed), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * EXTRA_ORIGINAL_PACKAGE shares its string with the same-named constant in
     * PromptPermissionsAppActivity.
     */
    static final String ACTION_PROMPT_INSTALL_CALENDAR =
            "com.garrobex.hub.ui.ACTION_PROMPT_INSTALL_CALENDAR";
    static final String EXTRA_ORIGINAL_PACKAGE = "com.garrobex.hub.ui.EXTRA_ORIGINAL_PACKAGE";
    /**
     * Explicit target used by createViewIntent for the fallback path.
     */
    static final ComponentName swipeableEmailComponent = new ComponentName("com.garrobex.hub",
            "com.garrobex.emailviews.activity.SwipeableEmailActivity");
    private static final String EXTRA_REQUESTED_ITEM = "com.garrobex.hub.ui.EXTRA_REQUESTED_ITEM";
}
