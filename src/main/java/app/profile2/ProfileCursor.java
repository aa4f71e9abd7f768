/*
 * Wraps a cursor so that its observers also hear about changes in one profile or in every profile,
 * not only through the wrapped cursor. It takes the notification URI from the wrapped cursor or
 * from setNotificationUri. It registers a weakly held observer on that URI in each relevant
 * profile through ProfileManager, and another on a fixed content-change URI. Any change is relayed
 * to the observers registered on this cursor. A lock guards the profile list and notification URI
 * shared by registration and dispatch, and close, deactivate and finalize undo the profile
 * registrations.
 */
package app.profile2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class ProfileCursor extends CrossProcessCursorWrapper {
    private final ContentObservable observable = new ContentObservable();
    /**
     * Both observers hold only weak references, so the registrations made below do not keep this
     * cursor reachable.
     */
    private final ContentObserver resolverObserver = new WeakObserver(this);
    private final ContentObserver profileObserver = new WeakObserver(this);
    private final Object lock = new Object();
    private Context context;
    private ProfileValue profile = null;
    private ProfileValue[] profiles = null;
    private Uri notificationUri = null;

    public ProfileCursor(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;

        //Validation
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(cursor);

        registerNotifications();
    }

    public ProfileCursor(Context context, Cursor cursor, ProfileValue profile) {
        super(cursor);
        this.context = context;

        //Validation
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(cursor);

        this.profile = profile;
        Preconditions.checkNotNull(profile);

        registerNotifications();
    }

    /*
     * Answers the profile id extra with the profile of this cursor, or the current profile
     * when the cursor spans all profiles.
     */
    @Override
    public Bundle respond(Bundle extras) {
        boolean update = extras.containsKey("com.garrobex.extras.profile.id");
        Bundle bundle;
        // The wrapped cursor is skipped only when the profile id is the sole extra and the cursor
        // is bound to one profile, because that request can be answered here alone.
        if (extras.size() != 1 || !update || this.profile == null) {
            bundle = super.respond(extras);

            //The wrapped cursor did not respond and left the default
            if (bundle == Bundle.EMPTY) {
                // Bundle.EMPTY is a shared instance, so a fresh bundle is used before anything is
                // put into it.
                bundle = new Bundle();
            }
        } else {
            bundle = new Bundle();
        }

        // A cursor bound to one profile always writes its own serial number. A cursor spanning all
        // profiles adds the current profile's serial number only when the wrapped cursor gave no
        // profile id.
        if (update && (this.profile != null || !bundle.containsKey("com.garrobex.extras.profile.id"))) {
            //Add the profile id back into the bundle
            ProfileValue profile = this.profile != null ? this.profile : ProfileManager.getCurrentProfile(context);
            bundle.putLong("com.garrobex.extras.profile.id", profile.serialNumber);
        }

        return bundle;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        super.setNotificationUri(cr, uri);
        // A NoSuchMethodError from the profile registration is only logged, and the notification
        // URI set by the superclass stays in place.
        try {
            registerProfileObservers(uri);
        } catch (NoSuchMethodError e) {
            Log.e("ProfileCursor", "Problem updating the notification uri", e);
        }
    }

    private void registerNotifications() {
        try {
            // If the wrapped cursor lacks getNotificationUri at runtime, the error is logged and
            // only the fixed content-change observer below is registered.
            Uri uri = getWrappedCursor().getNotificationUri();
            this.notificationUri = uri;
            if (notificationUri != null) {
                registerProfileObservers(uri);
            }
        } catch (NoSuchMethodError e) {
            Log.e("ProfileCursor", "Problem retrieving notification uri for cursor", e);
        }

        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"),
                true, resolverObserver);
    }

    private void dispatchChange(boolean selfChange) {
        synchronized (lock) {
            // Every change is reported with this cursor's current notification URI, which is read
            // under the lock so it matches the registered profiles.
            observable.dispatchChange(selfChange, notificationUri);
        }
    }

    private void registerProfileObservers(Uri uri) {
        synchronized (lock) {
            //Unregister from currently registered profile and uri if different
            if (profiles != null && (uri == null || notificationUri != uri)) {
                // An existing registration is torn down when the URI is null or a different
                // object. unregisterProfiles also drops the content-change observer, so that
                // observer is registered again here.
                unregisterProfiles();
                context.getContentResolver().registerContentObserver(
                        Uri.parse("content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED"), true, resolverObserver);
            }

            //Populate the profiles based on the profile id or all profiles
            if (profile == null) {
                //Return cursor spanning all profiles, so register content observers for each
                profiles = ProfileManager.getProfiles(context);
            } else {
                profiles = new ProfileValue[]{profile};
            }

            // The URI is stored even when it is null, so the next call compares against it. With a
            // null URI no profile observers are registered.
            notificationUri = uri;
            if (uri != null) {
                //Register content observers on the profiles content resolver
                for (ProfileValue profile : profiles) {
                    ProfileManager.registerContentObserver(context, profile.serialNumber, uri, true, profileObserver);
                }
            }
        }
    }

    private void unregisterProfiles() {
        synchronized (lock) {
            //Unregister from the current list of profiles
            if (profiles != null) {
                for (ProfileValue profile : profiles) {
                    ProfileManager.unregisterContentObserver(context, profile.serialNumber, profileObserver);
                }
            }

            //Unregister the content change observer
            ContentResolver resolver = context.getContentResolver();
            resolver.unregisterContentObserver(resolverObserver);
            if (notificationUri != null) {
                notificationUri = null;
            }
        }
    }

    @Override
    public void close() {
        super.close();
        // Observers added through registerContentObserver are dropped before the profile
        // registrations, so no change reaches them after closing.
        observable.unregisterAll();
        unregisterProfiles();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        unregisterProfiles();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unregisterProfiles();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Each observer is registered on both the wrapped cursor and this cursor's own observable,
        // so it hears the wrapped cursor's changes as well as the profile-level ones.
        super.registerContentObserver(observer);
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);
        observable.unregisterObserver(observer);
    }

    private static class WeakObserver extends ContentObserver {
        private final WeakReference<ProfileCursor> owner;

        public WeakObserver(ProfileCursor owner) {
            super(null);
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onChange(boolean selfChange) {
            ProfileCursor cursor = owner.get();
            if (cursor != null) {
                // Once the cursor has been garbage collected, the change is ignored, and
                // selfChange is always reported as false.
                cursor.dispatchChange(false);
            }
        }
    }
}
