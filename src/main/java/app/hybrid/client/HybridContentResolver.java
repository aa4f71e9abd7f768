package app.hybrid.client;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.hybridagentclient.CrossProfileState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.log.Logger;

/**
 * Static helpers that send content resolver operations through the hybrid client provider to a
 * provider in another user's profile. Each *ForContext variant takes its target user from
 * HybridUriHelper.getSecondaryUserId and passes it to the matching method.
 */
public class HybridContentResolver {

    /**
     * Every call-based request goes to this single authority. The real target authority travels
     * inside the argument bundle instead.
     */
    private static final Uri authorityUri = Uri.parse("content://hybridclientcontentprovider");
    private static final String logTag = "HybridContentResolver";
    /** The binders given to the hybrid agent, so that unregistering an observer releases its own. */
    private static final List<ObserverBinder> observerBinders = new ArrayList<>();

    /**
     * Executes a call command on the hybrid client content provider for the given authority.
     * @param authority       which provider to call into
     * @param method          which method we are executing on the Provider
     * @param arg             string argument for the method
     * @param extras          arguments for the method to be passed in a bundle
     * @param callCommandUid  user associated with the profile to call
     * @return Bundle         of result objects
     */
    public static Bundle callProvider(final Uri authority, final String method,
                                       final String arg, final Bundle extras, final int callCommandUid,
                                       Context sourceContext, int callCommandingUid) throws RemoteException {

        // Fails with a clear message before any provider is acquired, because authority.toString()
        // below needs a value.
        if (authority == null) {
            throw new NullPointerException("Authority can not be null.");
        }

        // The real method, arg and extras are nested here because the outer call always uses the
        // fixed callCommand method name.
        final Bundle args = new Bundle(5);
        args.putString("com.garrobex.hybridagent.method", method);
        args.putString("com.garrobex.hybridagent.arg", arg);
        args.putBundle("com.garrobex.hybridagent.extras", extras);
        args.putString("com.garrobex.hybridagent.authority", authority.toString());
        // Pass in the uid of the calling application
        args.putInt("com.garrobex.hybridagent.callingApplication.uid", callCommandingUid);

        ContentProviderClient client = null;
        // With an unstable client, a crash of the provider process shows up as an exception here
        // instead of also ending this process.
        try {
            // The provider may be unavailable, in which case no client is returned
            client = sourceContext.getContentResolver().
                    acquireUnstableContentProviderClient(authorityUri);
            if (client == null) {
                // Returns an empty bundle rather than null, so callers that chain getBoolean or
                // getInt get their defaults.
                return new Bundle();
            }

            // The target user goes as the string arg, so user 10 is sent as "10".
            final Bundle result = client.call("com.garrobex.hybridagent.callCommand",
                    Integer.toString(callCommandUid), args);
            return result != null ? result : new Bundle();
        } catch (IllegalStateException e) {
            Log.e(logTag, "ContentResolver.call() error: ", e);
        } finally {
            // Releases the client on every path, including the early return above.
            if (client != null) {
                client.release();
            }
        }
        // Reached only after an IllegalStateException.
        return new Bundle();
    }

    public static Bundle callProviderForContext(final Uri authority, final String method,
                                                final String arg, final Bundle extras,
                                                Context sourceContext, int callCommandingUid) throws RemoteException {
        final int userId = HybridUriHelper.getSecondaryUserId(sourceContext);
        return callProvider(authority, method, arg, extras, userId, sourceContext, callCommandingUid);
    }

    /**
     * Convenience for the callProvider call in this class
     * @param account       which account we are requesting the provider to call requestSync on
     * @param authority     which provider to call requestSync on
     * @param extras        any extra data to be passed along
     */
    public static void requestSync(final Account account, final String authority, final Bundle extras, Context sourceContext, int callCommandingUid) {
        // Fire and forget: a RemoteException is logged and the caller is not told.
        final Bundle args = new Bundle(2);
        args.putParcelable("com.garrobex.hybridagent.account", account);
        args.putBundle("com.garrobex.hybridagent.extras", extras);

        try {
            callProviderForContext(Uri.parse(authority), "com.garrobex.hybridagent.method.requestSync", null, args, sourceContext, callCommandingUid);
        } catch (RemoteException e) {
            Log.e(logTag, "requestSync:call() error: ", e);
        }
    }

    public static boolean getSyncAutomatically(final Account account, final String authority, Context sourceContext, int callCommandingUid) {
        final Bundle args = new Bundle(1);
        args.putParcelable("com.garrobex.hybridagent.account", account);

        try {
            // Returns false when the result key is absent or the call fails.
            return callProviderForContext(Uri.parse(authority), "com.garrobex.hybridagent.method.getSyncAutomatically", null, args,sourceContext,callCommandingUid).getBoolean("com.garrobex.hybridagent.method.result", false);
        } catch (RemoteException e) {
            Log.e(logTag, "getSyncAutomatically:call() error: ", e);
        }
        return false;
    }

    public static int getIsSyncable(final Account account, final String authority, Context sourceContext, int callCommandingUid) {
        final Bundle args = new Bundle(1);
        args.putParcelable("com.garrobex.hybridagent.account", account);

        int retVal = -1;
        try {
            // Returns -1 when the result key is absent or the call fails.
            return callProviderForContext(Uri.parse(authority), "com.garrobex.hybridagent.method.getIsSyncable", null, args, sourceContext, callCommandingUid).getInt("com.garrobex.hybridagent.method.result", -1);
        } catch (RemoteException e) {
            Log.e(logTag, "getIsSyncable:call() error: ", e);
        }

        return retVal;
    }

    public static boolean isSyncPending(final Account account, final String authority, Context sourceContext, int callCommandingUid) {
        final Bundle args = new Bundle(1);
        args.putParcelable("com.garrobex.hybridagent.account", account);

        try {
            // Returns false when the result key is absent or the call fails.
            return callProviderForContext(Uri.parse(authority), "com.garrobex.hybridagent.method.isSyncPending", null, args, sourceContext, callCommandingUid).getBoolean("com.garrobex.hybridagent.method.result", false);
        } catch (RemoteException e) {
            Log.e(logTag, "isSyncPending:call() error: ", e);
        }

        return false;
    }

    public static boolean isSyncActive(final Account account, final String authority, Context sourceContext, int callCommandingUid) {
        final Bundle args = new Bundle(1);
        args.putParcelable("com.garrobex.hybridagent.account", account);

        try {
            // Returns false when the result key is absent or the call fails.
            return callProviderForContext(Uri.parse(authority), "com.garrobex.hybridagent.method.isSyncActive", null, args, sourceContext, callCommandingUid).getBoolean("com.garrobex.hybridagent.method.result", false);
        } catch (RemoteException e) {
            Log.e(logTag, "isSyncActive:call() error: ", e);
        }

        return false;
    }

    /**
     * See {@link android.content.ContentResolver#query(Uri, String[], String, String[], String)}
     * @param uri           which provider we are calling into
     * @param projection    which columns should be returned
     * @param selection     the SQL WHERE clause. null will return all records
     * @param selectionArgs the arguments
     * @param sortOrder     sort by column order
     * @param userId        user associated with the profile to query
     * @return a cursor, or null on error
     */
    public static Cursor query(final Uri uri, final String[] projection,
                               final String selection, final String[] selectionArgs,
                               final String sortOrder, final int userId, Context sourceContext, int callingUid) {

        try {
            // The query goes to this rewritten URI for userId and callingUid, not to uri itself.
            final Uri providerUri = HybridUriHelper.buildQueryUri(uri,userId,callingUid);

            Cursor cursor = sourceContext.getContentResolver().query(providerUri, projection, selection, selectionArgs,
                    sortOrder);
            // A null cursor and an IllegalStateException both give null, so callers must check the
            // result.
            if (cursor == null) {
                Log.e(logTag, "Hybrid Agent returned a null cursor.");
                return null;
            }

            return cursor;
        } catch (IllegalStateException e) {
            Log.e(logTag, "contentResolver.query() error: ", e);
        }
        return null;
    }

    /**
     * Calls into {@link HybridUriHelper#getSecondaryUserId(Context)} and then calls through to
     * other {@link #query(Uri, String[], String, String[], String, int, Context, int)}
     */
    public static Cursor queryForContext(final Uri uri, final String[] projection,
                                         final String selection, final String[] selectionArgs,
                                         final String sortOrder, Context sourceContext, int callingUid) {
        final int userId = HybridUriHelper.getSecondaryUserId(sourceContext);
        return query(uri, projection, selection, selectionArgs, sortOrder, userId, sourceContext, callingUid);
    }

    /**
     * See {@link android.content.ContentResolver#insert(Uri, ContentValues)}
     * @param uri    which provider we are calling into
     * @param values a set of column-value pairs
     * @return the row that was inserted
     */
    public static Uri insert(Uri uri, ContentValues values, int userId, Context sourceContext, int callingUid) {
        // Unlike query, exceptions from the resolver are not caught here and reach the caller.
        final Uri providerUri = HybridUriHelper.buildQueryUri(uri,userId,callingUid);
        return sourceContext.getContentResolver().insert(providerUri, values);
    }

    /**
     * Calls into {@link HybridUriHelper#getSecondaryUserId(Context)} and then calls through
     * with the returned userId
     */
    public static Uri insertForContext(Uri uri, ContentValues values, Context sourceContext, int callingUid) {
            final int userId = HybridUriHelper.getSecondaryUserId(sourceContext);
            return insert(uri, values, userId, sourceContext, callingUid);
    }

    /**
     * See {@link android.content.ContentResolver#update(Uri, ContentValues, String, String[])}
     * @param uri           which provider we are calling into
     * @param values        a set of column-value pairs
     * @param selection     the selection criteria
     * @param selectionArgs the selection criteria arguments
     * @return number of rows updated
     */
    public static int update(final Uri uri, final ContentValues values, final String selection,
                              final String[] selectionArgs,
                              final int userId, Context sourceContext, int callingUid) {
        final Uri providerUri = HybridUriHelper.buildQueryUri(uri,userId,callingUid);
        // Exceptions from the resolver are not caught here and reach the caller.
        return sourceContext.getContentResolver().update(providerUri, values, selection, selectionArgs);
    }

    /**
     * Calls into {@link HybridUriHelper#getSecondaryUserId(Context)} and then calls through
     * with the returned userId
     */
    public static int updateForContext(final Uri uri, final ContentValues values, final String selection,
                                 final String[] selectionArgs,
                                 Context sourceContext, int callingUid) {

            final int userId = HybridUriHelper.getSecondaryUserId(sourceContext);
            return update(uri, values, selection, selectionArgs, userId, sourceContext, callingUid);
    }

    /**
     * See {@link android.content.ContentResolver#delete(Uri, String, String[])}
     * @param uri           which provider we are calling into
     * @param selection     the SQL WHERE clause
     * @param selectionArgs selection criteria arguments
     * @return number of rows deleted
     */
    public static int delete(final Uri uri, final String selection, final String[] selectionArgs,
                              final int userId, Context sourceContext, int callingUid) {
        final Uri providerUri = HybridUriHelper.buildQueryUri(uri, userId, callingUid);
        // Exceptions from the resolver are not caught here and reach the caller.
        return sourceContext.getContentResolver().delete(providerUri, selection, selectionArgs);
    }

    /**
     * Calls into {@link HybridUriHelper#getSecondaryUserId(Context)} and then calls through
     * with delete using the userId from the secondary user
     * @param uri which provider we are calling into
     * @param selection the SQL WHERE clause
     * @param selectionArgs selection criteria arguments
     * @param sourceContext the context to be used for the call.
     * @return number of rows deleted
     */
    public static int deleteForContext(final Uri uri, final String selection, final String[] selectionArgs,
                                 Context sourceContext, int callingUid) {
            final int userId = HybridUriHelper.getSecondaryUserId(sourceContext);
            return delete(uri ,selection, selectionArgs, userId, sourceContext, callingUid);
    }

    /**
     * See {@link android.content.ContentResolver#unregisterContentObserver(ContentObserver)}
     * @param observer the ContentObserver which was previously registered
     */
    public static void unregisterContentObserver(final ContentObserver observer,
                                                 Context sourceContext, int callingUid) {
        // No request is sent to the hybrid provider: the binders it was given for this observer
        // stop passing changes on and let go of it.
        sourceContext.getContentResolver().unregisterContentObserver(observer);
        synchronized (observerBinders) {
            for (Iterator<ObserverBinder> it = observerBinders.iterator(); it.hasNext(); ) {
                ObserverBinder binder = it.next();
                if (binder.observer == observer) {
                    binder.observer = null;
                    it.remove();
                }
            }
        }
    }

    /**
     * Registers the observer with the hybrid agent, which reports changes on the uri
     * back through an {@link ObserverBinder}.
     */
    public static void registerContentObserver(final ContentObserver observer,
                                               final Uri uri, final boolean notifyForDescendents,
                                               final int userId, Context context, int callingUid) {
        // Each registration builds a new binder around the observer. The provider reports changes
        // back through it, and the binder keeps the observer referenced until it is unregistered.
        ObserverBinder observerBinder = new ObserverBinder(observer);
        final Bundle args = new Bundle(6);
        args.putBinder("com.garrobex.hybridagent.remoteContentObserver.iContentObserverProxy", observerBinder);
        // A null uri throws here, before anything is sent.
        args.putString("com.garrobex.hybridagent.remoteContentObserver.uri", uri.toString());
        args.putBoolean("com.garrobex.hybridagent.remoteContentObserver.notifyForDecedents", notifyForDescendents);
        args.putInt("com.garrobex.hybridagent.remoteContentObserver.uid", userId);
        args.putInt("com.garrobex.hybridagent.callingApplication.uid", callingUid);
        // Uses the plain resolver call rather than an unstable client, so any exception reaches
        // the caller and the result is ignored.
        context.getContentResolver().call(authorityUri, "com.garrobex.hybridagent.remoteContentObserver.method", Integer.toString(userId), args);
        synchronized (observerBinders) {
            observerBinders.add(observerBinder);
        }

    }

    public static void registerContentObserverForContext(ContentObserver observer, Uri uri, boolean notifyForDescendents,
                                                         Context context, int callingUid) {
        final int userId = HybridUriHelper.getSecondaryUserId(context);
        registerContentObserver(observer, uri, notifyForDescendents,userId, context, callingUid);
    }

    public static AssetFileDescriptor openTypedAssetFileDescriptor(Context context, Uri uri, String mimeType, Bundle opts, int targetUserId, int callingUid)
            throws SecurityException, IOException, FileNotFoundException {

        final ContentResolver contentResolver = context.getContentResolver();

        // Resolver exceptions, including FileNotFoundException, reach the caller unchanged.
        final Uri providerUri = HybridUriHelper.buildQueryUri(uri,targetUserId,callingUid);
        return contentResolver.openTypedAssetFileDescriptor(providerUri,mimeType,opts);
    }

    public static boolean getCrossProfilePackageEnabled(Context context, ComponentName componentName,
                                                        int targetUserId, int callingUid) {

        try {
            final Bundle args = new Bundle(1);
            args.putParcelable("com.garrobex.hybridagent.componentname", componentName);
            // Built from Uri.EMPTY, so the URI carries only the user and caller; the component
            // travels in args.
            final Uri providerUri = HybridUriHelper.buildQueryUri(Uri.EMPTY,targetUserId,callingUid);
            final Bundle res = context.getContentResolver().call(providerUri,
                    "com.garrobex.HybridAgent.getCrossProfilePackageEnabled",
                    Integer.toString(targetUserId), args);

            if (res != null) {
                // With no default given, a missing key reads as false.
                return res.getBoolean("com.garrobex.HybridAgent.getCrossProfilePackageEnabled.result");
            }
            Logger.debug(logTag, "getCrossProfilePackageEnabled null bundle");
        } catch (IllegalStateException e) {
            Log.e(logTag, "getCrossProfilePackageEnabled error", e);
        }

        // Returns false for a null bundle or an IllegalStateException.
        return false;
    }

    public static CrossProfileState getCrossProfileState(int targetUserId, Context context, int callingUid) {

        try {
            final Bundle args = new Bundle(1);
            args.putInt("com.garrobex.hybridagent.callingApplication.uid", callingUid);
            final Uri providerUri = HybridUriHelper.buildQueryUri(Uri.EMPTY,targetUserId,callingUid);
            final Bundle res = context.getContentResolver().call(providerUri,
                    "com.garrobex.HybridAgent.getCrossProfileState",
                    Integer.toString(targetUserId), args);

            if (res != null) {
                // If the result key is missing, this returns null rather than UNKNOWN.
                return (CrossProfileState) res
                        .getSerializable("com.garrobex.HybridAgent.getCrossProfileState.result");
            }
            Logger.debug(logTag, "getCrossProfileState null bundle");
        } catch (IllegalArgumentException | NullPointerException | IllegalStateException e) {

            // Failures are logged at info level and mapped to UNKNOWN.
            Logger.info(logTag, "getCrossProfileState error %s", e.getMessage());
        }

        return CrossProfileState.UNKNOWN;
    }

    /**
     * Binder that forwards change notifications received from the hybrid agent to a local
     * ContentObserver.
     */
    private static class ObserverBinder extends HybridContentObserverProxy.HybridContentObserverProxyStub {

        // Null once the observer is unregistered.
        private volatile ContentObserver observer;

        private ObserverBinder(ContentObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onObserverChangeWithUri(boolean selfChange, Uri uri) {
            ContentObserver observer = this.observer;
            if (observer != null) {
                observer.dispatchChange(selfChange, uri);
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            ContentObserver observer = this.observer;
            return observer != null && observer.deliverSelfNotifications();
        }

        @Override
        public void onObserverChange(boolean selfChange) {
            // The form without a uri is passed on with a null uri.
            ContentObserver observer = this.observer;
            if (observer != null) {
                observer.dispatchChange(selfChange, null);
            }
        }
    }
}
