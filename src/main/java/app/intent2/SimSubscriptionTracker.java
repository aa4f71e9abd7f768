/*
 * Keeps a cache of the device's SIM subscriptions keyed by subscription id and answers carrier
 * name, display name and icon tint lookups from it. The constructor registers a change listener
 * and fills the cache, and every change notification rebuilds the cache through
 * reloadSubscriptions. release unregisters the listener; after it runs, the cache stays empty and
 * lookups return null or -1.
 */
package app.intent2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.SparseArray;

import app.log.Logger;

import java.lang.reflect.Method;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class SimSubscriptionTracker {
    private final static String LOG_TAG = "SimSubscriptionManagerUtils";
    private SubscriptionManager subscriptionManager;

    /**
     * Filled only by reloadSubscriptions; a failed or empty load leaves it empty.
     */
    private SparseArray<SubscriptionInfo> subscriptionInfos = new SparseArray<>();
    private SubscriptionChangeListener listener;

    private class SubscriptionChangeListener extends SubscriptionManager.OnSubscriptionsChangedListener {
        @Override
        public void onSubscriptionsChanged() {
            SimSubscriptionTracker.this.reloadSubscriptions();
        }
    }

    public SimSubscriptionTracker(final Context context) {
        subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        listener = new SubscriptionChangeListener();
        // The listener stays registered until release is called.
        subscriptionManager.addOnSubscriptionsChangedListener(listener);

        reloadSubscriptions();
    }

    /**
     * Checks if the platform supports dual SIM cards.
     *
     * @param context A context.
     * @return {@code true} if the platform has dual SIM support, {@code false} otherwise.
     */
    public static boolean isDualSim(Context context) {
        // Dual SIM here means a maximum of exactly two active subscriptions, so devices reporting
        // three or more also yield false.
        return getMaxActiveSubscriptions(context) == 2;
    }

    /**
     * Provides the maximum number of active subscriptions supported by the device.
     *
     * @param context A context.
     * @return The maximum number of active Subscriptions.
     */
    private static int getMaxActiveSubscriptions(Context context) {
        SubscriptionManager subscriptionManager = (SubscriptionManager) context
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        Logger.info(LOG_TAG, "Max number of active subscription(s) = %d",
                subscriptionManager.getActiveSubscriptionInfoCountMax());
        return subscriptionManager.getActiveSubscriptionInfoCountMax();
    }

    @SuppressWarnings("unchecked")
    private void reloadSubscriptions() {
        if (subscriptionManager == null) {
            return;
        }
        // Cleared first so that subscriptions removed since the last load do not linger and a
        // failed fetch leaves no stale entries.
        subscriptionInfos.clear();

        List<SubscriptionInfo> subList = null;

        // Fetch the subscription list through reflection
        try {
            // Resolved by name at run time; getMethod finds only public methods, and any lookup or
            // invocation failure is logged and leaves the list null, which is then handled as no
            // subscriptions.
            Method method = SubscriptionManager.class.getMethod("getAllSubscriptionInfoList");
            method.setAccessible(true);
            subList = (List<SubscriptionInfo>) method.invoke(subscriptionManager);
        } catch (NoSuchMethodException e) {
            Logger.error(LOG_TAG, e, "Failed to get method.");
        } catch (Exception e) {
            Logger.error(LOG_TAG, e, "Failed to get subscriptions.");
        }

        if (subList != null && !subList.isEmpty()) {
            for (SubscriptionInfo subscriptionInfo : subList) {
                subscriptionInfos.put(subscriptionInfo.getSubscriptionId(), subscriptionInfo);
            }
        } else {
            Logger.info(LOG_TAG, "No SIM subscriptions or list is empty");
        }
    }

    public void release() {
        subscriptionManager.removeOnSubscriptionsChangedListener(listener);
        // Nulling the manager makes any later reload return at once, so a notification arriving
        // after release cannot refill the cache.
        subscriptionManager = null;
        subscriptionInfos.clear();
        listener = null;
    }

    public String getCarrierName(final int subId) {
        final SubscriptionInfo subscriptionInfo = getSubscriptionInfo(subId);
        if (subscriptionInfo == null) {
            return null;
        }
        final String carrierName = subscriptionInfo.getCarrierName().toString();
        // An empty name stays an empty string, and null is returned only for an unknown
        // subscription id.
        return carrierName.isEmpty() ? "" : carrierName;
    }

    public String getDisplayName(final int subId) {
        final SubscriptionInfo subscriptionInfo = getSubscriptionInfo(subId);
        if (subscriptionInfo == null) {
            return null;
        }
        final String displayName = subscriptionInfo.getDisplayName().toString();
        return displayName.isEmpty() ? "" : displayName;
    }

    public int getIconTint(final int subId) {
        final SubscriptionInfo subscriptionInfo = getSubscriptionInfo(subId);
        if (subscriptionInfo == null) {
            // -1 marks an unknown subscription id.
            return -1;
        }
        return subscriptionInfo.getIconTint();
    }

    /**
     * Protected, so subclasses can replace the lookup that all three getters go through.
     */
    protected SubscriptionInfo getSubscriptionInfo(final int subId) {
        return subscriptionInfos.get(subId);
    }

}
