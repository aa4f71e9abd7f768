/*
 * Keeps one process-wide cache of an integer per account row, filled by a CursorLoader over the
 * account table, and pushes changes to subscribed listeners. The loader runs while listeners are
 * subscribed: addSubscription starts it, and unsubscribe stops it after the last listener is
 * removed. Each load walks every row. A listener hears about an ID when it first subscribes and
 * whenever that ID's cached value changes.
 */
package app.attachment3;

import android.app.Application;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.util.LongSparseArray;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.WeakHashMap;

import provider.AccountContract;
import provider.AccountUris;

/**
 * Observes an integer value per account row and notifies subscribed listeners when it changes.
 */
public class ProfileValueObserver {
    /**
     * Listeners are weak keys, so a listener no longer referenced anywhere else drops out, along
     * with all its IDs, without calling unsubscribe.
     */
    private final WeakHashMap<ValueListener, HashSet<Long>> subscriptions;
    private ProfileValueObserver(final Context context) {
        this.context = context;
        this.subscriptions = new WeakHashMap<>();
        this.valuesById = new LongSparseArray<>();
        this.loader = new CursorLoader(context, AccountUris.withAccountAuthority(AccountContract.AccountColumns.CONTENT_URI),
                AccountContract.AccountColumns.ID_VALUE_PROJECTION, null, null, null);

        // Every completed load, including reloads after the content changes, goes through
        // processCursor.
        this.loader.registerListener(0, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(final Loader<Cursor> loader, final Cursor cursor) {
                processCursor(cursor);
            }
        });
    }

    private void addSubscription(final long profileId, final ValueListener listener) {
        if (!subscriptions.containsKey(listener)) {
            subscriptions.put(listener, new HashSet<Long>());
        }
        subscriptions.get(listener).add(profileId);

        if (!loader.isStarted() && subscriptions.size() != 0) {
            loader.startLoading();
        }
    }

    private int getValue(final long profileId) {
        // An ID that no load has reported reads as 0.
        return valuesById.get(profileId, 0);
    }

    private void notifyListeners(final long profileId, final int value) {
        for (final ValueListener listener : subscriptions.keySet()) {
            if (subscriptions.get(listener).contains(profileId)) {
                listener.onValueChanged(profileId, value);
            }
        }
    }

    private void processCursor(final Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            do {
                processRow(cursor);
            } while (cursor.moveToNext());
        }
    }

    private void processRow(final Cursor cursor) {
        final long profileId = cursor.getLong(0);
        final int value = cursor.isNull(1) ? 0 : cursor.getInt(1);

        // Because unknown IDs default to 0, a first row whose value is 0 notifies nobody; a row
        // going from 0 to 3 stores 3 and notifies.
        if (getValue(profileId) != value) {
            valuesById.put(profileId, value);
            notifyListeners(profileId, value);
        }
    }

    public void subscribe(final long profileId, final ValueListener listener) {
        Preconditions.checkNotNull(listener);

        addSubscription(profileId, listener);
        // A new subscriber gets the current cached value at once, which is 0 before the first load
        // completes.
        listener.onValueChanged(profileId, getValue(profileId));
    }

    public void unsubscribe(final ValueListener listener) {
        if (subscriptions.remove(listener) != null) {
            if (subscriptions.size() == 0 && loader.isStarted()) {
                loader.stopLoading();
            }
        }
    }

    private static ProfileValueObserver instance;

    public static ProfileValueObserver getInstance(final Context context) {
        Preconditions.checkNotNull(context);
        if (instance == null) {
            // Stores the application context, so the singleton does not keep the caller's own
            // context alive.
            instance = new ProfileValueObserver(context instanceof Application ? context : context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    private final CursorLoader loader;
    private final LongSparseArray<Integer> valuesById;

    public interface ValueListener {
        void onValueChanged(long profileId, int value);
    }
}
