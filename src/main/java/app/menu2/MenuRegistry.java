package app.menu2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.log.Logger;
import menu.service.MenuServiceContract;

/**
 * Static methods for registering app mimetypes with the Menu Service.
 */
public final class MenuRegistry {

    @SuppressWarnings("unused")
    /**
     * Method for registering a provider and mimetype with the Menu Service as owner.
     *
     * @param context  App Context
     * @param mimetype App-Defined MimeType
     * @param provider App provider Uri to query against
     * @return true if mimetype was successfully registered, false if error occured
     */
    public static boolean registerMimeTypeAsOwner(Context context, String mimetype, Uri provider) {
        // Owner registrations store 1 in the isowner column; plain registrations store 0.
        return insertMenuEntry(context, mimetype, provider, 1);
    }

    @SuppressWarnings("unused")
    /**
     * Method for registering a provider and mimetype with the Menu Service.
     *
     * @param context  App Context
     * @param mimetype App-Defined MimeType
     * @param provider App provider Uri to query against
     * @return true if mimetype was successfully registered, false if error occured
     */
    public static boolean registerMimeType(Context context, String mimetype, Uri provider) {
        return insertMenuEntry(context, mimetype, provider, 0);
    }

    /**
     * Low-level insertion into menu service provider to register Menu Item
     *
     * @param context    App Context
     * @param mimetype   App-Defined MimeType
     * @param provider   App provider Uri to query against
     * @param isOwner    0 for standard, 1 for owner
     * @return true if mimetype was successfully registered, false if error occured
     */
    private static boolean insertMenuEntry(Context context, String mimetype, Uri provider, int isOwner) {
        // Stays false unless the insert hands back a row URI.
        boolean success = false;
        //param validation
        if (context == null || provider == null || TextUtils.isEmpty(mimetype) || TextUtils.isEmpty(provider.toString())) {
            // A missing context, provider or mimetype, or a provider that prints as empty, fails
            // before the resolver is touched.
            return false;
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // These column names must match the Menu Service provider; the provider URI is stored in
        // its string form.
        values.put("mimetype", mimetype);
        values.put("isowner", isOwner);
        values.put("provideruri", provider.toString());

        //the Menu Service provider may be unreachable
        try {
            // A null URI from insert means no row was created, and the method reports false.
            Uri entryUri = cr.insert(MenuServiceContract.providersUri, values);


            if (entryUri != null) {
                success = true;
            }
        } catch (Exception e) {
            // Any exception, such as an unknown authority or a denied permission, is logged and
            // turned into false, so callers never see it thrown.
            Logger.error("Menu Service", "Menu Service in Blackberry Services is unreachable.");
        }

        return success;
    }
}
