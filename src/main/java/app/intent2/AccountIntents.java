/*
 * Starts account screens in a chosen profile after recording a light or dark theme flavour in a
 * shared preference store. Each public launcher builds its own intent and passes it to
 * startWithFlavour. That method writes the flavour under "activeFlavour" and then starts the
 * activity through ProfileManager, logging instead of throwing when no activity can handle the
 * intent. The two launchers choose light or dark in different ways: launchInsert asks ThemeManager
 * whether the light flavour is active, while launchCreateAccount compares flavour names.
 */
package app.intent2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import app.log.Logger;
import app.prefs.PreferenceStore;
import app.theme.ThemeManager;
import provider.AccountContract;

public final class AccountIntents {

    public static void launchInsert(Context context, ProfileValue profile) {
        ThemeManager themeManager = ThemeManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_INSERT);
        intent.setType(AccountContract.AccountColumns.CONTENT_TYPE);
        startWithFlavour(context, profile, intent, themeManager.isLightFlavourActive(context));
    }

    private static void startWithFlavour(Context context, ProfileValue profile, Intent intent, boolean isLightFlavour) {
        // The cross-profile flag is read from ProfileManager on every call, so the store follows
        // the setting in force at launch time.
        PreferenceStore prefs = new PreferenceStore(context.getContentResolver(), "preferences.theme", "theme", ProfileManager.isCrossProfileEnabled(context));
        ThemeManager themeManager = ThemeManager.getInstance(context);
        String flavour = isLightFlavour ? themeManager.getLightFlavour() : themeManager.getDarkFlavour();
        // The flavour is stored before the start attempt, so the preference changes even when no
        // activity is found and the failure is only logged.
        prefs.edit().putString("activeFlavour", flavour).apply();

        try {
            ProfileManager.startActivity(context, profile, intent);
        } catch (ActivityNotFoundException exception) {
            Logger.log("AccountUtils", exception.toString());
        }
    }

    public static void launchCreateAccount(Context context, ProfileValue profile, long accountId, String accountName) {
        ThemeManager themeManager = ThemeManager.getInstance(context);
        // Light only when the current flavour name equals the light flavour name; any other value
        // selects the dark flavour.
        boolean is_light = themeManager.getLightFlavour().equals(themeManager.getCurrentFlavour());

        Intent intent = new Intent();
        intent.setAction("com.garrobex.email.CREATE_ACCOUNT");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("ACCOUNT_ID_INTERNAL", accountId);
        intent.putExtra("ACCOUNT_NAME", accountName);

        startWithFlavour(context, profile, intent, is_light);
    }
}
