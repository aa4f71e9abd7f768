package provider;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A class containing static Uri values for to access the contacts provider.
 */
public final class ContactsUris extends ProviderUris {
    /**
     * The base provider Uri.
     */
    public static final Uri PROVIDER_URI = Uri.parse("content://com.garrobex.unified.contacts.provider");
    /**
     * The unified Uri.
     */
    public static final Uri UNIFIED_URI = Uri.parse(PROVIDER_URI + "/unified");
    /**
     * The lookup Uri.
     */
    public static final Uri LOOKUP_URI = Uri.withAppendedPath(UNIFIED_URI, "lookup");
    /**
     * The join Uri.
     */
    public static final Uri JOIN_URI = Uri.withAppendedPath(UNIFIED_URI, "join");
    /**
     * The split Uri.
     */
    public static final Uri SPLIT_URI = Uri.withAppendedPath(UNIFIED_URI, "split");

    /**
     * The raw contacts Uri.
     */
    public static final Uri RAW_CONTACTS_URI = toContactsUri(ContactsContract.RawContacts.CONTENT_URI);
    /**
     * The data Uri.
     */
    public static final Uri DATA_URI = toContactsUri(ContactsContract.Data.CONTENT_URI);
    /**
     * The email lookup Uri.
     */
    public static final Uri EMAIL_LOOKUP_URI = Uri.withAppendedPath(PROVIDER_URI, "data/emails/lookup");

    /**
     * Appends identity columns to the specified `UriBuilder` with a provided
     * string account, `ContactUid`, and/or `ContactOid`. According to the
     * presence or lack of a value on any of the optional params, the
     * corresponding columns query parameter value will be appended.
     * <p>
     * This version allows a 'cross profile id' to be added.
     * </p>
     * <p>
     * Such that when the provider reads from `contactUid`, `contactOid`, or
     * `lookup` key within the query parameters, it reads from one of the Raw
     * Contact tables or the Contact table, based on the query parameter key.
     * </p>
     *
     * @param builder The `UriBuilder` to append input params to.
     * @param contactUid - the raw contact uid
     * @param pid - the cross profile id
     * @param contactOid - the original id of the contact in the local device.
     * @param lockupKey - the lookup key of the contact.
     * @return The resulting `Uri` with appended identity columns.
     */
    public static Uri appendIdentityParams(Uri.Builder builder, String contactUid, final Long pid, final Long contactOid, final String lockupKey) {
        // Note that only one of the params should be used when matching at a time.
        // In description of Uri,,,, param1=value1&param2=value2 is used,
        // however param1=value1&param1=value2 is also permitted. Multiple values
        // for the same param name may be interpreted in any order.
        if (contactUid != null) {
            // Every non-null id is appended; nothing here enforces using just one.
            builder.appendQueryParameter("uid", contactUid);
        }
        if (contactOid != null) {
            // The Oid is sent as its decimal string under "sid".
            builder.appendQueryParameter("sid", String.valueOf(contactOid));
        }
        if (lockupKey != null) {
            builder.appendQueryParameter("lookup", lockupKey);
        }

        // -1 marks an unknown cross profile id.
        if (pid != null && pid != -1L) {
            // Both null and -1 leave pid off the URI.
            builder.appendQueryParameter("pid", String.valueOf(pid));
        }
        // The builder itself is changed, so calling again on it appends duplicate parameters.
        return builder.build();
    }

    /**
     * Constructs a BlackBerry Unified Contacts Uri given a Google Contacts
     * Uri.
     *
     * @param uri The Google Uri.
     * @return The corresponding BlackBerry Unified Contacts Uri.
     */
    public static Uri toContactsUri(Uri uri) {
        // With no uid or pid, only the authority changes.
        return toContactsUriWithPid(uri, null, null);
    }

    /**
     * Constructs a BlackBerry Unified Contacts Uri given a Google Contacts
     * Uri.
     *
     * @param uri The Google Uri.
     * @param uid The contact uid.
     * @param pid The pid or -1 if unknown.
     * @return The corresponding BlackBerry Unified Contacts Uri.
     */
    public static Uri toContactsUriWithPid(Uri uri, String uid, Long pid) {
        return buildContactsUri(uri, uid, pid, null);
    }

    /**
     * Builds a Unified Contacts Uri.
     *
     * @param uri              The base Uri.
     * @param contactUid       (optional) A contacts uid.
     * @param contactPid       (optional) A cross profile id.
     * @param contactOid       (optional) A contacts Oid.
     * @return The request Uri.
     */
    public static Uri buildContactsUri(Uri uri, String contactUid, Long contactPid, Long contactOid) {
        // A null uri yields null rather than an exception.
        if (uri == null) {
            return null;
        }

        // The lookup key is always null here, so only uid, sid and pid can be added.
        Uri.Builder builder = uri.buildUpon().authority("com.garrobex.unified.contacts.provider");
        return appendIdentityParams(builder, contactUid, contactPid, contactOid, null);
    }

    /**
     * Gets the size of an asset file descriptor.
     *
     * @param afd The asset file descriptor.
     * @return The size of the file descriptor.
     */
    public static int getDescriptorSize(AssetFileDescriptor afd) {
        // UNKNOWN_LENGTH is -1. In that case the size falls back to the stream's available()
        // count.
        int len = (int) afd.getLength();
        if (len == AssetFileDescriptor.UNKNOWN_LENGTH) {
            FileInputStream fis = null;
            try {
                fis = afd.createInputStream();
                // If opening or reading fails, len stays at UNKNOWN_LENGTH.
                len = fis.available();
            } catch (IOException e) {
            } finally {
                // Close errors are ignored because len is already set.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return len;
    }
}
