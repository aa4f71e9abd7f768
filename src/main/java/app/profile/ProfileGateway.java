package app.profile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * Forwards profile specific content and activity operations to the profile library.
 */
public class ProfileGateway {
    /**
     * Returns the singleton, created lazily by the initialization-on-demand holder.
     */
    public static ProfileGateway getInstance() {
        // Every caller shares this one instance. The gateway keeps no state of its own.
        return ProfileGateway.InstanceHolder.instance;
    }

    /**
     * The singleton instantiator.
     */
    private static class InstanceHolder {
        /**
         * The holder class is initialised only on the first getInstance call. JVM class
         * initialisation makes this creation thread-safe without locking.
         */
        private static ProfileGateway instance = new ProfileGateway();
    }

    /**
     * Execute a delete for the specified profile.
     */
    public int delete(Context context, long profileId, Uri uri, String selection, String[] selectionArgs) {
        // Returns the value the profile library gives for the delete.
        return ProfileManager.delete(context, profileId, uri, selection, selectionArgs);
    }

    /**
     * Execute a query with a result that is specific for a given profile.
     *
     * @param profile to execute the query with.
     * @param uri content to query.
     * @param projection fields to return.
     * @param selection to apply on the query.
     * @param selectionArgs arguments to pass if "?" is used in where clause..
     * @param sortorder in which to return the data.
     */
    public Cursor query(Context context, ProfileValue profile, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortorder ) {
        return ProfileManager.queryProfile(context, profile, uri, projection, selection, selectionArgs, sortorder);
    }

    /**
     * Inserts into the content URI for the given profile id and returns the URI the profile
     * library gives back.
     */
    public Uri insert(Context context, long profileId, Uri uri, ContentValues values) {
        return ProfileManager.insert(context, profileId, uri, values);
    }

    /**
     * Register a content observer for the content URI for the specified profile.
     */
    public void registerObserver(Context context, long profileId, Uri uri, boolean notifyForDescendents, ContentObserver observer) {
        ProfileManager.registerContentObserver(context, profileId, uri, notifyForDescendents, observer);
    }

    /**
     * Unregister a previously registered content observer for the specified profile.
     */
    public void unregisterObserver(Context context, long profileId, ContentObserver observer) {
        ProfileManager.unregisterContentObserver(context, profileId, observer);
    }

    /**
     * Start an activity for the specified profile.
     */
    public void sendIntent(final Context context, final ProfileValue profile, final Intent intent) {
        ProfileManager.startActivity(context, profile, intent);
    }

    /**
     * Start an activity for a result for the specified profile.
     */
    public void startActivityForResult(final Activity activity, final ProfileValue profile, final Intent intent, int requestCode, Bundle options) {
        ProfileManager.startActivityForResult(activity, profile, intent, requestCode, options );
    }

    /**
     * The private constructor leaves the holder as the only source of instances.
     */
    private ProfileGateway() {
    }
}
