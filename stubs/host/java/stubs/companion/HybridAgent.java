/*
 * Stand-in for the companion's hybrid agent, which carries the app's calls to the device's other
 * profile: its provider (content://hybridclientcontentprovider, asked by HybridContentResolver)
 * answers the cross-profile state from what the device allows the companion (CrossProfileApps: a
 * profile it may reach), and its bound service (com.garrobex.hybridagent.client.service, asked by
 * QuateVikProxy) hands out intent senders that start an activity in the other profile through the
 * device. When the device's profiles change, it tells the app (CROSS_PROFILE_STATE_CHANGED). The
 * other profile's apps and stores do not run on this device: calls for its data get no answer.
 */
package stubs.companion;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentSender;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.CrossProfileApps;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;

import com.garrobex.hybridagentclient.CrossProfileState;

import quatevik.QuateVikService;

public class HybridAgent extends CallProvider {
    static final String AUTHORITY = "hybridclientcontentprovider";
    /** The bind intent's action (QuateVikProxy). */
    static final String SERVICE = "com.garrobex.hybridagent.client.service";
    private static final String STATE = "com.garrobex.HybridAgent.getCrossProfileState";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (STATE.equals(method)) {
            CrossProfileApps apps = getContext().getSystemService(CrossProfileApps.class);
            boolean reachable = apps.canInteractAcrossProfiles()
                    && apps.getTargetUserProfiles().contains(UserHandle.of(Integer.parseInt(arg)));
            result.putSerializable(STATE + ".result", reachable ? CrossProfileState.ENABLED : CrossProfileState.DISABLED);
        }
        return result;
    }

    /** Tells the app that the cross-profile state may have changed when the device's profiles change. */
    static final class ProfilesReceiver extends BroadcastReceiver {
        static IntentFilter filter() {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MANAGED_PROFILE_ADDED);
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            context.sendBroadcast(new Intent("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED"));
        }
    }

    /** The agent's service: the intent senders for the other profile. */
    static final class ClientService extends QuateVikService.Stub {
        private final Context context;

        ClientService(Context context) {
            this.context = context;
        }

        /** A sender that starts INTENT in the profile of user USER (QuateVikProxy.sendRemoteIntent). */
        @Override
        public IntentSender obtainIntentSender(int type, Intent intent, int requestCode, int user, int caller) {
            return new ProfileSender(context, intent, user);
        }

        /** The same, with the options of a start (QuateVikProxy.sendRemotePendingIntent). */
        @Override
        public IntentSender obtainIntentSenderWithOptions(int type, Intent intent, int requestCode, Bundle options,
                int user, int caller) {
            return new ProfileSender(context, intent, user);
        }

        // What the app asks only before Android Q, or of services of the other profile, which do
        // not run on this device: nothing is reached.

        @Override
        public void startClientAction(Intent intent, int flags, int userId) {
        }

        @Override
        public void sendIntentWithTag(Intent intent, int flags, int userId, String tag) {
        }

        @Override
        public void linkBinders(IBinder binder, IBinder otherBinder, int flags) {
        }

        @Override
        public IBinder attachCallbackBinder(Intent intent, int flags, IBinder callback, int userId) {
            return null;
        }

        @Override
        public ComponentName resolveComponent(Intent intent, int flags, int userId) {
            return null;
        }

        @Override
        public boolean checkIntentAllowed(Intent intent, int flags, int userId) {
            return false;
        }

        @Override
        public void stopClientAction(Intent intent, int flags, int userId) {
        }

        @Override
        public void cancelClientAction(Intent intent, int flags, int userId) {
        }

        @Override
        public ComponentName resolveActivity(Intent intent, int flags, int userId) {
            return null;
        }

        @Override
        public ParcelFileDescriptor openFileDescriptor(Intent intent, int flags, int userId) {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Sent, starts its intent in the other profile (the same apps are installed there): the
     * activity that takes it, started through the device's cross-profile start.
     */
    private static final class ProfileSender extends IntentSender {
        private final Context context;
        private final Intent intent;
        private final int user;

        ProfileSender(Context context, Intent intent, int user) {
            super((IIntentSender) null);
            this.context = context;
            this.intent = new Intent(intent);
            this.user = user;
        }

        @Override
        public void sendIntent(Context caller, int code, Intent fillIn, OnFinished onFinished, Handler handler) {
            sendIntent(caller, code, fillIn, onFinished, handler, null);
        }

        @Override
        public void sendIntent(Context caller, int code, Intent fillIn, OnFinished onFinished, Handler handler,
                String permission) {
            ResolveInfo target = intent.getComponent() != null ? null
                    : context.getPackageManager().resolveActivity(intent, 0);
            if (target != null) {
                intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
            }
            if (intent.getComponent() != null) {
                context.getSystemService(CrossProfileApps.class).startActivity(intent, UserHandle.of(user), null);
            }
        }
    }
}
