/*
 * Stand-in for the device's sync manager (the system content service behind ContentResolver's sync
 * calls), a shadow of ContentResolver: Robolectric's ShadowContentResolver keeps each account's
 * syncable state, active syncs and requests, but has no isSyncPending (there the call reaches the
 * missing content service). Here a sync is pending from its request until it runs, and none runs
 * (no sync adapter runs on this device). Each request is kept, in order, for the driver's `syncs`.
 */
package stubs.device;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class SyncManager extends ShadowContentResolver {
    /** A requested sync: the account, the provider's authority and the request's extras. */
    public record Request(Account account, String authority, Bundle extras) {
    }

    private static final List<Request> requests = new ArrayList<>();

    public static synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        synchronized (SyncManager.class) {
            requests.add(new Request(account, authority, extras));
        }
    }

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        Status status = getStatus(account, authority);
        return status != null && status.syncRequests > 0;
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        synchronized (SyncManager.class) {
            requests.clear();
        }
    }
}
