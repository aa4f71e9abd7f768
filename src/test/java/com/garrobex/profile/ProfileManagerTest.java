package com.garrobex.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.app.AppOpsManager;
import android.content.pm.CrossProfileApps;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserHandle;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.UserManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCrossProfileApps;
import org.robolectric.util.ReflectionHelpers;

import app.hybrid.client.HybridContentObserverProxy;
import quatevik.QuateVikService;
import app.settings.UnifiedSettingsWatcher;
import com.garrobex.hub.R;
import com.garrobex.hub.settings.HubSettingsSetUnifiedSettingActivity;

import com.garrobex.hybridagentclient.CrossProfileState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls for this profile reach this profile's providers through the ContentResolver; calls for
 * another profile do not reach them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    private static final Uri URI = Uri.parse("content://test.profile.provider/rows");

    /** One table (_id, name) in memory. */
    public static class RowsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY, name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("rows", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("rows", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("rows", values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("rows", selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The hybrid agent: reports cross-profile access enabled and answers queries for the other profile. */
    public static class AgentProvider extends RowsProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putSerializable("com.garrobex.HybridAgent.getCrossProfileState.result", CrossProfileState.ENABLED);
            return b;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{"name"});
            c.addRow(new Object[]{uri.getQuery()});
            return c;
        }
    }

    /** The hybrid agent, keeping the observer binder the app registers with it. */
    public static class ObservingAgentProvider extends AgentProvider {
        static IBinder observer;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if ("com.garrobex.hybridagent.remoteContentObserver.method".equals(method)) {
                observer = extras.getBinder("com.garrobex.hybridagent.remoteContentObserver.iContentObserverProxy");
            }
            return super.call(method, arg, extras);
        }
    }

    /** The hybrid agent's service, keeping the intents it is asked to start. */
    static class AgentService extends QuateVikService.Stub {
        final List<Intent> started = new ArrayList<>();

        public void startClientAction(Intent intent, int flags, int userId) { started.add(intent); }
        public void sendIntentWithTag(Intent intent, int flags, int userId, String tag) { }
        public void linkBinders(IBinder binder, IBinder otherBinder, int flags) { }
        public IBinder attachCallbackBinder(Intent intent, int flags, IBinder callback, int userId) { return null; }
        public ComponentName resolveComponent(Intent intent, int flags, int userId) { return null; }
        public boolean checkIntentAllowed(Intent intent, int flags, int userId) { return false; }
        public void stopClientAction(Intent intent, int flags, int userId) { }
        public void cancelClientAction(Intent intent, int flags, int userId) { }
        public ComponentName resolveActivity(Intent intent, int flags, int userId) { return null; }
        public ParcelFileDescriptor openFileDescriptor(Intent intent, int flags, int userId) { return null; }
        public IntentSender obtainIntentSender(int type, Intent intent, int requestCode, int flags, int userId) { return null; }
        public IntentSender obtainIntentSenderWithOptions(int type, Intent intent, int requestCode, Bundle options, int flags, int userId) { return null; }
        public IBinder asBinder() { return this; }
    }

    private Context context;
    private long current;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(RowsProvider.class, URI.getAuthority());
        current = ProfileManager.getCurrentProfile(context).serialNumber;
        ProfileManager.resetCrossProfileState();
    }

    @Test
    public void insertQueryUpdateDeleteInCurrentProfile() {
        ContentValues values = new ContentValues();
        values.put("name", "first");
        Uri row = ProfileManager.insert(context, current, URI, values);
        assertNotNull(row);

        values.put("name", "second");
        assertEquals(1, ProfileManager.update(context, current, URI, values, "_id=?",
                new String[]{row.getLastPathSegment()}));
        try (Cursor c = ProfileManager.queryProfile(context, ProfileValue.of(current), URI,
                new String[]{"name"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getCount());
            assertEquals("second", c.getString(0));
        }

        assertEquals(1, ProfileManager.delete(context, current, URI, null, null));
        try (Cursor c = ProfileManager.queryByProfileId(context, current, URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void otherProfileDoesNotReachLocalProvider() {
        ContentValues values = new ContentValues();
        values.put("name", "kept");
        ProfileManager.insert(context, current, URI, values);

        long other = current + 10;
        assertNull(ProfileManager.queryProfile(context, ProfileValue.of(other), URI, null, null, null, null));
        assertEquals(0, ProfileManager.delete(context, other, URI, null, null));
        try (Cursor c = ProfileManager.queryByProfileId(context, current, URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void otherProfileGoesThroughTheHybridAgentWhenAllowed() {
        ShadowCrossProfileApps apps = Shadows.shadowOf(context.getSystemService(CrossProfileApps.class));
        apps.addTargetUserProfile(UserHandle.of(10));
        apps.setInteractAcrossProfilesAppOp(AppOpsManager.MODE_ALLOWED);
        Robolectric.setupContentProvider(AgentProvider.class, "hybridclientcontentprovider");

        try (Cursor c = ProfileManager.queryProfile(context, ProfileValue.of(current + 10), URI,
                new String[]{"name"}, null, null, null)) {
            c.moveToFirst();
            assertTrue(c.getString(0).contains(URI.getAuthority()));
        }
    }

    @Test
    public void anUnregisteredObserverOfTheOtherProfileHearsNoMoreChanges() throws Exception {
        ShadowCrossProfileApps apps = Shadows.shadowOf(context.getSystemService(CrossProfileApps.class));
        apps.addTargetUserProfile(UserHandle.of(10));
        apps.setInteractAcrossProfilesAppOp(AppOpsManager.MODE_ALLOWED);
        Robolectric.setupContentProvider(ObservingAgentProvider.class, "hybridclientcontentprovider");
        int[] changes = {0};
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        };

        ProfileManager.registerContentObserver(context, current + 10, URI, true, observer);
        HybridContentObserverProxy agentSide = (HybridContentObserverProxy) ObservingAgentProvider.observer;
        agentSide.onObserverChange(false);
        ProfileManager.unregisterContentObserver(context, current + 10, observer);
        agentSide.onObserverChange(false);
        assertEquals(1, changes[0]);
    }

    @Test
    public void theAgentsServiceTakesCallsInItsOwnAndFromAnotherProcess() throws Exception {
        AgentService service = new AgentService();
        // what another process holds: a binder without the service's interface that carries each call to it
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };

        assertSame(service, QuateVikService.Stub.asInterface(service));
        QuateVikService.Stub.asInterface(remote).startClientAction(new Intent("com.example.OPEN"), 0, 10);
        assertEquals("com.example.OPEN", service.started.get(0).getAction());
    }

    /**
     * With a work profile on the device, a changed setting is sent to the hub's mirror
     * there, through the companion's hybrid agent (stand-in) and the device's cross-profile start.
     */
    @Test
    public void aChangedSettingReachesTheWorkProfilesMirror() {
        Shadows.shadowOf(context.getSystemService(UserManager.class)).addProfile(0, 10, "Work", android.content.pm.UserInfo.FLAG_MANAGED_PROFILE);
        ShadowCrossProfileApps apps = Shadows.shadowOf(context.getSystemService(CrossProfileApps.class));
        apps.addTargetUserProfile(UserHandle.of(10));
        apps.setInteractAcrossProfilesAppOp(AppOpsManager.MODE_ALLOWED);
        stubs.companion.Companion.install(context);
        // this process's earlier devices: their profile list and agent connection are gone with them
        ReflectionHelpers.setStaticField(ProfileManager.class, "cachedProfiles", null);
        ReflectionHelpers.setField(ProfileConnectionManager.INSTANCE, "remoteService", null);
        ReflectionHelpers.setField(ProfileConnectionManager.INSTANCE, "connected", false);

        UnifiedSettingsWatcher watcher = new UnifiedSettingsWatcher(context);
        String key = context.getString(R.string.pref_key_del_mess_confirm);
        boolean value = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        ShadowCrossProfileApps.StartedActivity started = apps.getNextStartedActivity();
        assertEquals(UserHandle.of(10), started.getUserHandle());
        assertEquals(HubSettingsSetUnifiedSettingActivity.class.getName(), started.getComponentName().getClassName());
        assertEquals(String.valueOf(value), started.getIntent().getData().getQueryParameter("pref_value"));
        java.lang.ref.Reference.reachabilityFence(watcher);
    }
}
