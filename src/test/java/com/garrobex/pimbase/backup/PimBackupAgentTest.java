package com.garrobex.pimbase.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import stubs.companion.CallProvider;

import java.io.File;
import java.nio.file.Files;

/** A restore waits while the account provider reports the PIM locked, and is flagged for a retry. */
@RunWith(RobolectricTestRunner.class)
public class PimBackupAgentTest {

    /** Answers the lock-state call with the value of {@link #locked}. */
    public static class LockProvider extends CallProvider {
        static boolean locked;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putBoolean(Intent.EXTRA_RETURN_RESULT, "pimbcp_lock_status".equals(method) && locked);
            return b;
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private boolean flag() {
        return context.getSharedPreferences("pim_backup_agent_share_pref", Context.MODE_PRIVATE)
                .getBoolean("should_restore", false);
    }

    @Test
    public void restoreWaitsWhileLockedAndRunsOnceUnlocked() {
        Robolectric.setupContentProvider(LockProvider.class, "com.garrobex.account.provider");
        LockProvider.locked = true;
        assertTrue(PimBackupAgent.shouldDelayRestore(context));
        assertTrue(flag());

        LockProvider.locked = false;
        assertFalse(PimBackupAgent.shouldDelayRestore(context));
        assertFalse(flag());
    }

    @Test
    public void withoutTheCompanionNothingIsLocked() {
        assertFalse(PimBackupAgent.shouldDelayRestore(context));
    }

    /** A backup of the app's settings, restored, writes them back (the platform's file backup: stubs.device.FileBackup). */
    @Test
    @Config(shadows = stubs.device.FileBackup.class)
    public void aBackupOfTheSettingsRestoresThem() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pk_del_mess_confirm", false).commit();
        PimBackupAgent agent = BackupAgentController.of(new PimBackupAgent()).create().get();
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(context.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        android.app.backup.BackupDataOutput backup = BackupDataOutputFactory.newInstance();
        agent.onBackup(null, backup, state);
        File settings = new File(context.getDataDir(), "shared_prefs/" + context.getPackageName() + "_preferences.xml");
        String saved = new String(Files.readAllBytes(settings.toPath()));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pk_del_mess_confirm", true).commit();

        BackupDataInputBuilder restore = BackupDataInputBuilder.newBuilder();
        ((ShadowBackupDataOutput) Shadow.extract(backup)).getEntities().forEach(restore::addEntity);
        agent.onRestore(restore.build(), 1, state);
        assertEquals(saved, new String(Files.readAllBytes(settings.toPath())));
        assertTrue(saved.contains("\"pk_del_mess_confirm\" value=\"false\""));
    }
}
