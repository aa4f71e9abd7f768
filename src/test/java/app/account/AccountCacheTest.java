package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.filter.MessageIdFilter;
import app.filter.UnifiedPackageFilter;
import app.query.NullableLoaderManager;
import provider.AccountContract;
import provider.AccountUris;
import stubs.companion.Companion;

/** The account cache loads the hub's accounts from the account provider and filters them. */
@RunWith(RobolectricTestRunner.class)
public class AccountCacheTest {
    private Context context;
    private Uri accounts;
    private AccountCache cache;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        accounts = AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri);
        cache = new AccountCache(context, new NullableLoaderManager(null), null, null);
        cache.addObserver(new AccountCacheObserver() {
            public void onAccountsChanged() { events.add("loaded"); }
            public void onAccountAdded(AccountChangeEvent e) { events.add("added " + e.getAccountId()); }
            public void onAccountUpdated(AccountChangeEvent e) { events.add("updated " + e.getAccountId()); }
            public void onAccountRemoved(AccountChangeEvent e) { events.add("removed " + e.getAccountId()); }
        });
    }

    private long insert(String name, String pkg, long capabilities) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("name", name);
        v.put("package_name", pkg);
        v.put("capabilities", capabilities);
        v.put("status", 0);
        return Long.parseLong(context.getContentResolver().insert(accounts, v).getLastPathSegment());
    }

    /** Runs the cache's own query as its loader would and hands the result to the cache. */
    private void load() throws InterruptedException {
        int before = events.size();
        CursorLoader loader = cache.onCreateLoader(1, cache.createLoaderArgs());
        cache.onLoadFinished(loader, loader.loadInBackground());
        long end = SystemClock.uptimeMillis() + 5000;
        // the cache tells its changes one by one from its own thread: wait until they stop coming
        for (int seen = before; (events.size() == before || events.size() != seen) && SystemClock.uptimeMillis() < end; ) {
            seen = events.size();
            Thread.sleep(50);
        }
    }

    @Test
    public void loadsHubAccountsAndReportsChanges() throws Exception {
        long mail = insert("Mail", "com.garrobex.email.unified", 1073741824L);
        insert("Hidden", "com.garrobex.email.unified", 0L);
        long chat = insert("Chat", "com.example.chat", 1073741824L | 4096L);
        load();
        assertEquals("[" + mail + ", " + chat + "]", cache.getIds().toString());
        assertEquals(1, cache.getMatching(new UnifiedPackageFilter()).size());
        assertEquals("Chat", cache.getMatching(new MessageIdFilter(chat)).iterator().next().getDisplayName());

        ContentValues renamed = new ContentValues();
        renamed.put("display_name", "Work mail");
        context.getContentResolver().update(accounts, renamed, "_id = " + mail, null);
        context.getContentResolver().delete(accounts, "_id = " + chat, null);
        load();
        assertEquals("Work mail", cache.getAccount(mail).getDisplayName());
        assertNull(cache.getAccount(chat));
        assertTrue(events.toString(), events.contains("updated " + mail) && events.contains("removed " + chat));
    }
}
