package app.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import app.device.DeviceIds;
import app.log.Logger;
import app.log.NotificationHelper;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds, pins and removes the Hub's account shortcuts.
 */
public final class ShortcutHelper {
    /**
     * Builds a shortcut for an account.
     *
     * @param context     Context
     * @param displayName The account's display name
     * @param accountId   The account identifier
     * @return A shortcut info object for building shortcuts.
     */
    private static ShortcutInfo buildShortcutInfo(Context context, String displayName, long
            accountId) {
        // The shortcut id is the account id as a decimal string. findShortcutsToDisable matches on
        // this id, so the two must change together.
        return new ShortcutInfo.Builder(context, Long.toString(accountId))
                .setShortLabel(displayName)
                .setLongLabel(displayName)
                .setIcon(Icon.createWithResource(context, R.drawable.ic_email_account_shortcut))
                .setIntent(buildLaunchIntent(accountId))
                .build();
    }

    /**
     * Builds an intent that will launch a particular account perspective.
     *
     * @param accountId The account identifier.
     * @return An intent that will launch the account.
     */
    private static Intent buildLaunchIntent(long accountId) {
        Intent launchIntent = new Intent();
        launchIntent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex" +
                ".hub.ui.HubPreLaunchActivity"));
        launchIntent.putExtra("account_id", accountId);
        launchIntent.setAction("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW");

        return launchIntent;
    }

    /**
     * Handles an intent that describes a shortcut request.
     *
     * @param intent The given intent.
     */
    public static void handleShortcutIntent(Intent intent, Context context) {
        // On a hijacked device every dynamic shortcut is cleared and the request itself is
        // ignored, whatever it asked for.
        if (DeviceIds.isHijacked()) {
            clearDynamicShortcuts(context);
            return;
        }

        // Nothing is added or removed when cross-profile is enabled and the device has a profile
        // owner.
        if (ProfileManager.isCrossProfileEnabled(context) && ProfileManager.hasProfileOwner(context)) {
            return;
        }

        // We put the shortcut in the home screen by default.
        boolean forceUpdate = intent.getBooleanExtra("FORCE_UPDATE", true);
        boolean showShortcut = intent.getBooleanExtra("TO_INSTALL_SHORTCUT",
                true);
        String displayName = intent.getStringExtra("DISPLAY_NAME");
        // A missing ACCOUNT_ID yields 0, so the shortcut id becomes "0".
        long accountId = intent.getLongExtra("ACCOUNT_ID", 0);

        updateShortcut(context, showShortcut, forceUpdate, displayName, accountId);
    }

    /**
     * Instructs the launcher to display a pinned shortcut on the home screen.
     *
     * @param context      The context.
     * @param shortcutInfo The shortcut info for building the shortcut.
     */
    private static void pinShortcut(Context context, ShortcutInfo shortcutInfo) {
        Intent homeScreenIntent = new Intent("com.garrobex.intent.action" + "" +
                ".CREATE_PINNED_SHORTCUT");
        homeScreenIntent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex" +
                ".hub.service.HubIntentService"));
        // ShortcutInfo is Parcelable, so it travels as an extra to the service that performs the
        // pin.
        homeScreenIntent.putExtra("shortcut_info", shortcutInfo);
        NotificationHelper.startForegroundServiceSafely(context, homeScreenIntent);
    }

    /**
     * Updates shortcuts for the given account: adds its dynamic shortcut and optionally pins it,
     * or removes and disables the account's shortcuts.
     *
     * @param context        The context.
     * @param showShortcut   will determine whether the shortcut needs to be added.
     * @param forceUpdate    specifies whether the added shortcut is also pinned to the home
     *                       screen.
     * @param displayName    The account's display name.
     * @param accountId      The account identifier.
     */
    private static void updateShortcut(Context context, boolean showShortcut, boolean forceUpdate,
                                       String displayName, long accountId) {
        ShortcutManager shortcutManager =
                context.getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            if (showShortcut) {
                ShortcutInfo shortcutInfo = buildShortcutInfo(context, displayName, accountId);
                try {
                    // Exceeding the dynamic shortcut limit throws IllegalArgumentException. It is
                    // logged and the method carries on, so the pin below still happens.
                    shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcutInfo));
                } catch (IllegalArgumentException ex) {
                    Logger.warn(Logger.TAG, "Dynamic shortcut limit exceeded. Only adding the home " +
                            "screen shortcut");
                }
                // Pinning uses the same ShortcutInfo whether or not the dynamic add succeeded.
                if (forceUpdate == true) {
                    pinShortcut(context, shortcutInfo);
                }
            } else {
                // findShortcutsToDisable removes the matching dynamic shortcuts first and returns
                // their ids. Disabling those ids then marks pinned copies with the message. A
                // pinned shortcut with the account's id is included even without a dynamic one.
                shortcutManager.disableShortcuts(findShortcutsToDisable(displayName, accountId,
                        shortcutManager), context.getResources().getString(
                        R.string.hub_homescreen_shortcut_disabled_message));
            }
        }
    }

    /**
     * Clear existing dynamic shortcuts
     * @param context The context.
     */
    private static void clearDynamicShortcuts(Context context) {
        List<String> shortcutsToClear = new ArrayList<>();
        ShortcutManager shortcutManager =
                context.getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            // Only dynamic shortcuts are removed here; pinned shortcuts stay on the home screen.
            List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
            for (ShortcutInfo currentShortcut : shortcuts) {
                shortcutsToClear.add(currentShortcut.getId());
            }
            shortcutManager.removeDynamicShortcuts(shortcutsToClear);
        }
    }

    /**
     * Locates and removes the dynamic shortcuts that match the given account details.
     *
     * @param accountName    The account's display name.
     * @param accountId      The account identifier.
     * @param shortcutManager The shortcut manager.
     * @return The list of shortcuts to disable.
     */
    private static List<String> findShortcutsToDisable(String accountName, long accountId,
                                                       ShortcutManager shortcutManager) {
        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        List<String> shortcutsToRemove = new ArrayList<>();
        for (ShortcutInfo currentShortcut : shortcuts) {
            // A shortcut matches by display name or by id, so one call can catch several
            // shortcuts. accountName must be non-null, or equals throws NullPointerException.
            if (accountName.equals(currentShortcut.getShortLabel()) || Long.toString(accountId)
                    .equals(currentShortcut.getId())) {
                shortcutsToRemove.add(currentShortcut.getId());
            }
        }
        shortcutManager.removeDynamicShortcuts(shortcutsToRemove);
        for (ShortcutInfo pinnedShortcut : shortcutManager.getPinnedShortcuts()) {
            if (Long.toString(accountId).equals(pinnedShortcut.getId())
                    && !shortcutsToRemove.contains(pinnedShortcut.getId())) {
                shortcutsToRemove.add(pinnedShortcut.getId());
            }
        }
        return shortcutsToRemove;
    }
}
