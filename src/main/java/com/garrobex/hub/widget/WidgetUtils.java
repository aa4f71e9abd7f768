/*
 * Static helpers behind the hub widget: they turn drawables into bitmaps, read accounts and
 * account mime-type rows through ProfileManager for the current profile, look up cached
 * perspectives, and manage one SharedPreferences file per widget. The per-widget file name is
 * built from PREFERENCES_NAME_PREFIX plus the widget id, so getWidgetPreferences and
 * deletePreferencesFile must keep using the same prefix to reach the same file. The account
 * queries share buildAccountQuery, so getAccountIds and getAccounts see the same rows in the same
 * order. Widget ids come out of intents and bundles as 0 when absent, and sendUpdateBroadcast
 * reuses WidgetIntents.AppWidgetIntentBuilder to build its update intent.
 */
package com.garrobex.hub.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import app.account.Account2;
import app.log.Logger;
import app.settings.GsonPrefStore;
import cache.mimetype.MimeTypeCache;
import contract.EmailContract;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveMemento;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

import data.query.ContentQueryBuilder;

import app.query.QueryClauses;

import provider.AccountContract;
import provider.AccountRegistryUris;
import provider.AccountUris;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is containing most of the common data methods or helper methods related to AppWidget
 *
 */
public final class WidgetUtils {
    private static final String TAG = "WidgetUtils";
    /**
     * Base name of each widget's SharedPreferences file; widget 7 uses
     * "HubAppWidgetConfigurations_7".
     */
    private static final String PREFERENCES_NAME_PREFIX = "HubAppWidgetConfigurations_";
    /**
     * Arguments are package name, prefix and widget id, in that order, matching the file that
     * getWidgetPreferences opens.
     */
    private static final String PREFERENCES_FILE_PATH_FORMAT = "/data/data/%s/shared_prefs/%s%d.xml";

    /**
     * Returns the bitmap based on the drawable passed in.
     *
     * @param drawable the drawable to make into a bitmap
     * @return the bitmap
     */
    static public Bitmap drawableToBitmap(Drawable drawable) {
        Preconditions.checkNotNull(drawable);

        // Stays null only if the drawable is null, which the precondition above already rejects.
        Bitmap bitmap = null;
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                // A BitmapDrawable that already holds a bitmap returns it as is, with no drawing;
                // one without a bitmap falls through and is drawn like any other drawable.
                final Bitmap localBitmap = bitmapDrawable.getBitmap();
                if (localBitmap != null) {
                    return localBitmap;
                }
            }

            // Drawables without a size, which report a non-positive intrinsic width or height, get
            // a 1x1 bitmap; a 48x32 drawable gets a 48x32 bitmap.
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the canvas, or the drawable would draw at its old bounds and could
            // leave the bitmap blank or cropped.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Get the account object based on the account id
     *
     * @param context The context to query with
     * @param id      The account id
     * @return The account object
     */
    static public Account2 getAccount(Context context, long id) {
        Preconditions.checkNotNull(context);
        Cursor cursor = null;
        String[] selectionArgs = new String[1];
        // The id is bound as a selection argument for the "_id = ?" clause, not pasted into the
        // SQL.
        selectionArgs[0] = Long.toString(id);
        try {
            ProfileValue userId = ProfileManager.getCurrentProfile(context);
            Uri uri = AccountUris.withAccountAuthority(AccountContract.AccountColumns.URI_PATH);
            cursor = ProfileManager.queryProfile(context, userId, uri, AccountContract.AccountColumns.PROJECTION, "_id = ? ", selectionArgs, null);
            if (cursor != null) {
                // Only the first matching row is converted; with no match the method falls through
                // to null.
                if (cursor.moveToFirst()) {
                    return Account2.CONVERTER.convert(cursor);
                }
            }
        } catch (Exception e) {
            // Any failure, including in conversion, is logged and yields null, the same result as
            // a missing account.
            Logger.error(TAG, e, "Exception occurred while querying account: " + id);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Reached when no row matched or when the query failed.
        return null;
    }

    /**
     * Get all account ids
     *
     * @param context The context to query with
     * @return The account ids
     */
    static public List<Long> getAccountIds(Context context) {
        Preconditions.checkNotNull(context);

        List<Long> accountIds = new ArrayList<>();
        Cursor cursor = null;
        ContentQuery cQuery = buildAccountQuery();
        try {
            ProfileValue userId = ProfileManager.getCurrentProfile(context);
            cursor = ProfileManager.queryProfile(context, userId, cQuery.getUri(), cQuery.getProjection(), cQuery.getSelection(), cQuery.getSelectionArgs(), cQuery.getSortOrder());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Read once before the loop; every row uses the same column index.
                    int accountIdColumnIndex = cursor.getColumnIndex("_id");
                    do {
                        long accountId = cursor.getLong(accountIdColumnIndex);
                        // If a later row throws, the ids already added are still returned after
                        // the error is logged.
                        accountIds.add(accountId);
                    } while (cursor.moveToNext());

                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "Exception occurred while querying account ids");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Ids come in ascending _id order from buildAccountQuery; an empty list means no rows or a
        // failed query.
        return accountIds;
    }

    /**
     * Get all accounts
     *
     * @param context The context to query with
     * @return The accounts
     */
    static public List<Account2> getAccounts(Context context) {
        Preconditions.checkNotNull(context);

        List<Account2> accounts = new ArrayList<>();
        Cursor cursor = null;
        ContentQuery cQuery = buildAccountQuery();
        try {
            ProfileValue userId = ProfileManager.getCurrentProfile(context);
            cursor = ProfileManager.queryProfile(context, userId, cQuery.getUri(), cQuery.getProjection(), cQuery.getSelection(), cQuery.getSelectionArgs(), cQuery.getSortOrder());
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Each Account2 is built from the cursor's current row, so it must run
                        // before moveToNext.
                        accounts.add(new Account2(cursor, context));
                    } while (cursor.moveToNext());

                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "Exception occurred while querying accounts");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accounts;
    }

    /**
     * Build the account query
     *
     * @return the account query
     */
    private static ContentQuery buildAccountQuery() {
        ContentQueryBuilder queryBuilder = new ContentQueryBuilder();
        // FULL_PROJECTION is used so that getAccounts can build complete Account2 objects from
        // these rows.
        queryBuilder.setProjection(Account2.FULL_PROJECTION)
                .setUri(AccountUris.withAccountAuthority(AccountContract.AccountColumns.URI_PATH));
        // Keeps only rows whose capabilities column has this bit set.
        queryBuilder.where(QueryClauses.hasBits("capabilities", 1073741824L));
        // Drops rows whose status column has this bit set.
        queryBuilder.where(QueryClauses.lacksBits("status", 32L));
        queryBuilder.orderByAsc("_id");
        return queryBuilder.build();
    }

    /**
     * Check if a value exists in the list
     * <p>
     * Throws NullPointerException if a list or any objects in a list are null
     *
     * @param collection The list of values to check
     * @param value      The value to check in the list
     * @return True if the list contains the value
     */
    static public boolean containsId(List<Long> collection, long value) {
        Preconditions.checkNotNull(collection);
        for (Long id : collection) {
            // The long argument is boxed to a Long for equals, so 5L matches an element Long 5; a
            // null element throws here.
            if (id.equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Delete an preferences file
     *
     * @param context  The context whose package holds the file
     * @param widgetId The widgetId the file is for
     */
    static public void deletePreferencesFile(Context context, int widgetId) {
        // Locale.ROOT keeps %d in ASCII digits, so the path matches the file name that
        // getWidgetPreferences creates.
        String file = String.format(Locale.ROOT, PREFERENCES_FILE_PATH_FORMAT, context.getPackageName(), PREFERENCES_NAME_PREFIX, widgetId);
        File preferencesFile = new File(file);
        if (preferencesFile.exists()) {
            preferencesFile.delete();
        }
    }

    static public String getJsonString(String input, String key) {
        try {
            JSONObject json = new JSONObject(input);
            // getString throws JSONException when the key is missing, so both bad JSON and an
            // absent key return null.
            return json.getString(key);
        } catch (JSONException e) {
            Logger.error(TAG, e, "JSONException on JSONObject");
            return null;
        }
    }

    static public List<String> getAccountAddresses(Context context, long accountId, boolean isSender) {

        List<String> addresses = new ArrayList<>();
        List<String> dontWant = new ArrayList<>();

        if (isSender) {
            dontWant.add("vnd.android.cursor.item/vnd.bb.email-sender");
        } else {
            dontWant.add("vnd.android.cursor.item/vnd.bb.email-conversation");
            dontWant.add("vnd.android.cursor.item/vnd.bb.email-sender");
        }

        // Gives "account_id = ? AND query_mode = ?", filled from selectionArgs below.
        String selection = String.format(Locale.ROOT, "%s = ? AND %s = ?", "account_id", "query_mode");
        // query_mode is 2 for the sender query and 1 otherwise.
        final String[] selectionArgs = new String[]{String.valueOf(accountId), isSender ? String.valueOf(2) : String.valueOf(1)};

        // This query runs outside any try, so its exceptions reach the caller, unlike the account
        // queries above.
        Cursor cursor = ProfileManager.queryProfile(context,
                ProfileManager.getCurrentProfile(context),
                AccountRegistryUris.withAccountRegistryAuthority(EmailContract.AccountMimeType.CONTENT_URI),
                MimeTypeCache.PROJECTION, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // Column 1 of MimeTypeCache.PROJECTION is read, and values found in
                        // dontWant are skipped.
                        String address = cursor.getString(1);
                        if (!dontWant.contains(address)) {
                            addresses.add(address);
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        // Empty when the cursor is null or has no rows.
        return addresses;
    }

    static public PerspectiveMemento getPerspective(SharedPreferences preferences, String perspectiveName) {
        Preconditions.checkNotNull(preferences);
        Preconditions.checkNotNull(perspectiveName);
        GsonPrefStore sharedPreferences = new GsonPrefStore(preferences);
        // The stored JSON is read back as a collection of PerspectiveMemento through the
        // TypeToken.
        Collection<PerspectiveMemento> perspectives = (Collection<PerspectiveMemento>) sharedPreferences.getObject("perspective_cache",
                new TypeToken<Collection<PerspectiveMemento>>() {
                }.getType());

        if (perspectives != null && perspectives.size() > 0) {
            for (PerspectiveMemento perspective : perspectives) {
                // Returns the first perspective whose name equals perspectiveName exactly, case
                // included.
                if (perspective.name().equals(perspectiveName)) {
                    return perspective;
                }
            }
        }

        return null;
    }

    public static SharedPreferences getWidgetPreferences(Context context, int appWidgetId) {
        Preconditions.checkNotNull(context);
        // Opens or creates the per-widget file that deletePreferencesFile removes.
        return context.getSharedPreferences(PREFERENCES_NAME_PREFIX + appWidgetId, Context.MODE_PRIVATE);
    }

    public static int getWidgetIdFromIntent(Intent intent) {
        if (intent == null) {
            // A null intent gives 0, the same value as an intent without the extra.
            return 0;
        }

        return intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    public static int getWidgetIdFromBundle(Bundle bundle) {
        if (bundle == null) {
            return 0;
        }

        // A null bundle or a missing key both give 0.
        return bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    public static boolean isAccountShownInHub(Context context, Long accountId) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(accountId);

        // Each account has its own preferences file, named by the decimal account id, for example
        // "42".
        SharedPreferences sharedPreferences = context.getSharedPreferences(accountId.toString(), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // When the key has never been written, the account counts as shown.
            return sharedPreferences.getBoolean(context.getString(R.string.pref_key_acc_show_in_hub), true);
        } else {
            return false;
        }
    }

    public static void sendUpdateBroadcast(Context context, int widgetId) {
        Preconditions.checkNotNull(context);
        // No preferences are set on the builder, so the intent carries only the update action, the
        // widget id extra and a one-element array holding this widget id.
        Intent updateIntent = new WidgetIntents.AppWidgetIntentBuilder(context, widgetId)
                .createUpdateIntent();

        context.sendBroadcast(updateIntent);
    }
}
