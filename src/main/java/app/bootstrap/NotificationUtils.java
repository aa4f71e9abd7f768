/*
 * Forwards notification changes to NotificationController, grouped per profile, as perspectives
 * switch, refresh or resume. Each account ID is mapped to its account's profile, falling back to
 * the current profile when the account is unknown. IDs are bucketed in a multimap so the
 * controller gets one call per profile with that profile's IDs. The static foreground notification
 * is built once and reused by every service that goes foreground through this class. Instance
 * methods depend on the PerspectiveManager given to the constructor for perspective and account
 * lookups.
 */
package app.bootstrap;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.core.app.NotificationManagerCompat;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.AccountPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.collect.ArrayListMultimap;

import app.account.Account2;
import app.account2.AccountRecord;
import app.log.Logger;
import app.log.NotificationHelper;
import app.notifications.NotificationController;
import app.util.AbstractPredicate;
import pim.notification.PimNotifications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NotificationUtils {
    private static final Uri BBSIS_URI = Uri.parse("content://com.garrobex.bbsis");
    /**
     * Shared across all instances and services. It is created on the first call to
     * startForegroundNotification and never rebuilt afterwards.
     */
    private static Notification foregroundNotification = null;
    private PerspectiveManager perspectiveManager;
    private Context context;

    public NotificationUtils(Context context, PerspectiveManager perspectiveManager) {
        this.context = context;
        this.perspectiveManager = perspectiveManager;
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        // True only when the infrastructure package appears in the system's list of enabled
        // notification listener packages.
        return NotificationManagerCompat.getEnabledListenerPackages(context.getApplicationContext())
                .contains("com.garrobex.infrastructure");
    }

    public static boolean hasNotificationAccess(Context context, long profileSerialNumber) {
        try {
            // Asks the provider behind BBSIS_URI in the given profile. A null reply, a missing or
            // false "hasAccess" flag, or a RemoteException all result in false.
            Bundle result = ProfileManager.call2(context, profileSerialNumber, BBSIS_URI, "checkNotificationAccess", null, null);
            if (result != null && result.getBoolean("hasAccess", false)) {
                return true;
            }
        } catch (RemoteException e) {
        }
        return false;
    }

    /**
     * Detects if notification access granted to the given profile
     * @param context application context
     * @param profile ProfileValue instance
     * @return true if notification access is granted.
     */
    public static boolean isNotificationAccessGranted(Context context, ProfileValue profile) {
        // Profiles that are not managed are always treated as granted, without any query.
        if (ProfileManager.isManagedProfile(context, profile)) {
            // On managed profiles above API 28 (Android P), the answer is false without asking the
            // provider.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                return false;
            }
            try {
                Bundle result = ProfileManager.call2(context, profile.serialNumber, BBSIS_URI, "checkNotificationAccess", null, null);
                // Granted only when the provider returns a true "hasAccess" flag.
                return result != null && result.getBoolean("hasAccess", false);
            } catch (RemoteException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    private Collection<Perspective> getActivePerspectives() {
        // Keeps only account perspectives that report themselves as active; other perspective
        // kinds are ignored.
        return perspectiveManager.getPerspectives(new AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(AbstractPerspective object) {
                return (object instanceof AccountPerspective) && (object.isActive());
            }
        });
    }

    private void updateNotifications(List<Long> accountIds, boolean isScheduledToClear) {
        // Example: accounts 1 and 2 belong to profile A and account 3 has no record, so 3 goes
        // under the current profile. That gives one resume call for [1, 2] and one for [3].
        ArrayListMultimap<ProfileValue, Long> multimap = ArrayListMultimap.create();
        for (Long accountId : accountIds) {
            AccountRecord accountRecord = perspectiveManager.getAccount(accountId);
            ProfileValue profile = accountRecord != null ? accountRecord.getProfile() : ProfileManager.getCurrentProfile(context);
            multimap.put(profile, accountId);
        }
        for (ProfileValue profile : multimap.keySet()) {
            ArrayList<Long> accountIdsList = new ArrayList<>(multimap.get(profile));
            NotificationController.resumeNotificationsByAccounts(context, accountIdsList, profile, isScheduledToClear);
        }
    }

    /**
     * Mirrors updateNotifications with the same per-profile grouping, but calls
     * suspendNotificationsForAccounts instead of resuming.
     */
    private void clearNotifications(List<Long> accountIds) {
        ArrayListMultimap<ProfileValue, Long> multimap = ArrayListMultimap.create();
        for (Long accountId : accountIds) {
            AccountRecord accountRecord = perspectiveManager.getAccount(accountId);
            ProfileValue profile = accountRecord != null ? accountRecord.getProfile() : ProfileManager.getCurrentProfile(context);
            multimap.put(profile, accountId);
        }
        for (ProfileValue profile : multimap.keySet()) {
            ArrayList<Long> accountIdsList = new ArrayList<>(multimap.get(profile));
            NotificationController.suspendNotificationsForAccounts(context, accountIdsList, profile);
        }
    }

    public static void startForegroundNotification(Service service) {
        // Only the first service's context and resources are used to build the notification; later
        // calls reuse it unchanged.
        if (foregroundNotification == null) {
            foregroundNotification = NotificationHelper.buildClickableNotification(
                    service,
                    R.string.hub_foreground_channel_id,
                    R.string.hub_foreground_channel_name,
                    R.string.hub_foreground_notification_title,
                    R.string.hub_foreground_notification_text,
                    R.drawable.ic_notification_hub_app_icon);
        }

        NotificationHelper.startForegroundWithNotification(service, foregroundNotification);
    }

    public void refreshAccount(long accountId) {
        // Passes the account ID as the perspective ID and always requests a scheduled clear.
        refreshPerspective(accountId, true);
    }

    public void refreshPerspective(long perspectiveId, boolean scheduledClear) {
        Perspective perspectiveFrom = perspectiveManager.findPerspective(perspectiveId);
        // Only pinned perspectives are refreshed; a missing or unpinned one makes this a no-op.
        if (perspectiveFrom != null && perspectiveFrom.isPinned()) {
            ArrayListMultimap<ProfileValue, Long> multimap = ArrayListMultimap.create();
            for (Long accountId : perspectiveFrom.getAllAccountIds()) {
                Account2 account = perspectiveManager.getAccount(accountId);
                ProfileValue profile = account != null ? account.getProfile() : ProfileManager.getCurrentProfile(context);
                // The splat is updated only for known accounts whose show-splat setting is on. The
                // last argument is false only when the account's package name equals the unified
                // package name.
                if (account != null && account.getShowSplat()) {
                    PimNotifications.updateSplatForProfile(context, accountId, profile, !"com.garrobex.email.unified".equals(account.getPackageName()));
                }
                // The clear set is collected only when a scheduled clear was requested; otherwise
                // the multimap stays empty and no clear call is made.
                if (scheduledClear) {
                    multimap.put(profile, accountId);
                }
            }

            for (ProfileValue profile : multimap.keySet()) {
                ArrayList<Long> accountIdsList = new ArrayList<>(multimap.get(profile));
                NotificationController.clearAllNotificationsByAccount(context, accountIdsList, profile);
            }
        }
    }

    /**
     * Example: switching from {1, 2, 3} to {3, 4} resumes 1 and 2, suspends 4, and leaves 3
     * untouched. Any exception, including a perspective that is not found, is logged and
     * swallowed.
     */
    public void onPerspectiveSwitch(long perspectiveIdFrom, long perspectiveIdTo) {
        try {
            Perspective perspectiveFrom = perspectiveManager.findPerspective(perspectiveIdFrom);
            Perspective perspectiveTo = perspectiveManager.findPerspective(perspectiveIdTo);
            ArrayList<Long> accountIdsToClear = new ArrayList<>(perspectiveTo.getAllAccountIds());
            ArrayList<Long> accountIdsToResume = new ArrayList<>(perspectiveFrom.getAllAccountIds());

            for (Long accountId : perspectiveFrom.getAllAccountIds()) {
                // Accounts present in both perspectives are removed from both lists, so their
                // notification state does not change during the switch.
                if (perspectiveTo.hasItem(accountId)) {
                    accountIdsToClear.remove(accountId);
                    accountIdsToResume.remove(accountId);
                }
            }
            updateNotifications(accountIdsToResume, true);
            clearNotifications(accountIdsToClear);
        } catch (Exception e) {
            Logger.warn("NotificationUtils", "Failed to notify notifications - switch " + perspectiveIdFrom + perspectiveIdTo);
        }
    }

    public void onPerspectiveSwitchTo(long perspectiveId) {
        try {
            Perspective perspective = perspectiveManager.findPerspective(perspectiveId);
            // Suspends notifications for every account in the target perspective; there is no
            // source perspective to subtract.
            clearNotifications(perspective.getAllAccountIds());
        } catch (Exception e) {
            Logger.warn("NotificationUtils", "Failed to notify notifications - switch to " + perspectiveId);
        }
    }

    /**
     * Account grouping and the resume calls use the instance context, while the current profile
     * and hideSplat use the context passed in.
     */
    public void resumeAllAccounts(boolean isScheduledClear, Context context) {
        try {
            Collection<Perspective> perspectiveList = getActivePerspectives();
            ArrayListMultimap<ProfileValue, Long> multimap = ArrayListMultimap.create();

            for (Perspective perspective : perspectiveList) {
                for (Long accountId : perspective.getAllAccountIds()) {
                    AccountRecord accountRecord = perspectiveManager.getAccount(accountId);
                    ProfileValue profile = accountRecord != null ? accountRecord.getProfile() : ProfileManager.getCurrentProfile(this.context);
                    multimap.put(profile, accountId);
                }
            }

            for (ProfileValue profile : multimap.keySet()) {
                ArrayList<Long> accountIdsList = new ArrayList<>(multimap.get(profile));
                NotificationController.resumeNotificationsByAccounts(this.context, accountIdsList, profile, isScheduledClear);
            }

            ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
            // The splat is hidden only after resuming, and only when a current profile can be
            // resolved.
            if (currentProfile != null) {
                NotificationController.hideSplat(context, currentProfile.serialNumber);
            }
        } catch (Exception e) {
            Logger.warn("NotificationUtils", "Failed to notify notifications - resumeAllAccounts");
        }
    }
}
