/*
 * Loads a cursor for a given profile, querying the content resolver directly when that profile is
 * the current one and going through ProfileManager otherwise. The result is wrapped in a
 * ProfileCursor, so changes in that profile force a reload. An optional notification URI is
 * watched through a placeholder ProfileCursor created in onStartLoading, and changes reported on
 * it while a load runs also force a reload. A running current-profile query is cancelled through a
 * CancellationSignal that exists only while loadInBackground runs.
 */
package app.profile2;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

@SuppressWarnings("WeakerAccess")
public class ProfileCursorLoader extends CursorLoader {
    private ProfileCursor cursor = null;
    private ProfileValue profile;
    private final ForceLoadContentObserver forceLoadObserver;
    private final Uri notificationUri;
    private CancellationSignal cancellationSignal;

    public ProfileCursorLoader(Context context, ProfileValue profile, Uri uri,
                               String[] projection, String selection, String[] selectionArgs,
                               String sortOrder) {
        this(context, profile, uri, null, projection, selection, selectionArgs, sortOrder);
    }

    public ProfileCursorLoader(Context context, ProfileValue profile, Uri uri,
                               Uri notificationUri, String[] projection, String selection, String[] selectionArgs,
                               String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.profile = profile;

        //Validation
        Preconditions.checkNotNull(profile);

        forceLoadObserver = new ForceLoadContentObserver();
        this.notificationUri = notificationUri;
    }

    /* Runs on a worker thread */
    @Override
    public Cursor loadInBackground() {
        Context context = getContext();
        boolean currentProfile = profile == null || ProfileManager.isCurrentProfile(context, profile);

        synchronized (this) {
            // The check and the signal creation share the lock with cancelLoadInBackground, so a
            // cancel either throws here or finds the signal to cancel.
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
            // Only the current-profile path can be cancelled mid-query, because only that call
            // takes a signal.
            if (currentProfile) {
                cancellationSignal = new CancellationSignal();
            }
        }

        //Whilst the query is being run, changes reported to the notification cursor force a reload
        ProfileCursor notificationCursor = this.cursor;
        if (notificationCursor != null) {
            // The placeholder's observer is registered only for the span of this query and is
            // removed in the finally block.
            notificationCursor.registerContentObserver(forceLoadObserver);
        }

        Cursor cursor = null;
        try {
            if (currentProfile) {
                //Query the current profile, passing the cancellation signal
                cursor = context.getContentResolver().query(getUri(), getProjection(), getSelection(),
                    getSelectionArgs(), getSortOrder(), cancellationSignal);
            } else {
                //Query the other profile through the profile manager
                cursor = ProfileManager.queryProfile(context, profile, getUri(), getProjection(),
                    getSelection(), getSelectionArgs(), getSortOrder());
            }

            if (cursor != null) {
                // An other-profile cursor is bound to that profile and a current-profile cursor
                // spans all profiles. getCount then fills the cursor window here on the worker
                // thread.
                try {
                    //Wrap the cursor to observe changes in its profiles
                    cursor = currentProfile ? new ProfileCursor(context, cursor)
                            : new ProfileCursor(context, cursor, profile);

                    //Register the content observer on the cursor
                    cursor.registerContentObserver(forceLoadObserver);

                    //Ensure the cursor window is filled
                    cursor.getCount();
                } catch (RuntimeException ex) {
                    // On failure the wrapped cursor is closed before rethrowing, so it is not
                    // leaked.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    throw ex;
                }
            }
            return cursor;
        } finally {
            synchronized (this) {
                // Clearing the signal under the lock keeps a later cancel from acting on a query
                // that has already finished.
                cancellationSignal = null;
            }
            if (notificationCursor != null) {
                notificationCursor.unregisterContentObserver(forceLoadObserver);
            }
        }
    }

    @Override
    public void cancelLoadInBackground() {
        super.cancelLoadInBackground();
        synchronized (this) {
            if (cancellationSignal != null) {
                // Cancelling the signal aborts a query that is already running in the content
                // resolver.
                cancellationSignal.cancel();
            }
        }
    }

    @Override
    protected void onReset() {
        ProfileCursor cursor = this.cursor;
        if (cursor != null) {
            // The placeholder is closed on reset, so the next onStartLoading creates a new one.
            cursor.close();
            this.cursor = null;
        }

        super.onReset();
    }

    @Override
    protected void onStartLoading() {
        if (notificationUri != null) {
            Context context = getContext();
            if (cursor == null) {
                // An empty MatrixCursor gives a cursor with no rows whose only job is to carry the
                // notification URI. setNotificationUri then registers its observers in every
                // profile.
                cursor = new ProfileCursor(context, new MatrixCursor(new String[]{}));
                cursor.setNotificationUri(context.getContentResolver(), notificationUri);
            }
        }
        super.onStartLoading();
    }
}
