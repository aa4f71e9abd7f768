package com.garrobex.pimbase.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A restore waits while the account provider reports the PIM locked, and is flagged for a retry. */
@RunWith(RobolectricTestRunner.class)
public class PimBackupAgentTest {

    /** Answers the lock-state call with the value of {@link #locked}. */
    public static class LockProvider extends ContentProvider {
        static boolean locked;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putBoolean(Intent.EXTRA_RETURN_RESULT, "pimbcp_lock_status".equals(method) && locked);
            return b;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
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
}
