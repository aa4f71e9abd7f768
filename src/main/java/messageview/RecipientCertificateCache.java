package messageview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import app.provider2.CertificatesContract;

import com.garrobex.security.secureemail.client.message.service.SecureMessageEmailCertificateValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Cache of recipient certificates, keyed by (case-insensitive) email address.
 *
 * <p>Holds the in-memory certificate/timestamp maps, loads certificates from
 * the certificate provider and asks the provider to fetch missing or stale
 * certificates.
 */
class RecipientCertificateCache {

    private final Context context;
    private final long accountId;

    private final Map<String, SecureMessageEmailCertificateValue> certificatesByEmail;
    private final Map<String, Long> timestampsByEmail;

    RecipientCertificateCache(final Context context, final long accountId) {
        // Both maps compare keys case-insensitively, so "A@x" and "a@x" share one entry. Each
        // single call is atomic, but iterating a view must hold the map's lock, and the two maps
        // are locked separately.
        certificatesByEmail = Collections.synchronizedMap(
                new TreeMap<String, SecureMessageEmailCertificateValue>(String.CASE_INSENSITIVE_ORDER));
        timestampsByEmail = Collections.synchronizedMap(
                new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER));

        this.context = context;
        this.accountId = accountId;
    }

    /**
     * Stamps the timestamp map for all given emails at the current time.
     */
    private void stampTimestamps(final Collection<String> emails) {
        // One clock reading is shared by the whole batch, so all of these emails get the same
        // timestamp.
        final Long currentTime = System.currentTimeMillis();
        for (final String email : emails) {
            timestampsByEmail.put(email, currentTime);
        }
    }

    /**
     * Puts a placeholder (status 0) into the certificate map for a single
     * email, so that the certificate is not requested more than once while a
     * fetch is in progress. Replaces any existing entry.
     */
    private void addPending(final String email, final long currentTime) {
        // createdAt is set to now, so isStale keeps this placeholder from being requested again
        // for 60 seconds. putCertificate also stamps the timestamp map with its own clock reading.
        final SecureMessageEmailCertificateValue certificate =
                new SecureMessageEmailCertificateValue();
        certificate.email = email;
        certificate.status = 0;
        certificate.createdAt = currentTime;
        putCertificate(email, certificate);
    }

    /**
     * Clears all cached certificates and timestamps.
     */
    private void clearAll() {
        certificatesByEmail.clear();
        timestampsByEmail.clear();
    }

    /**
     * Returns true if the certificate has a final status (3 or 4).
     */
    private static boolean isFinalStatus(final SecureMessageEmailCertificateValue certificate) {
        // Statuses 3 and 4 are never refreshed by needsRefresh, and hasUnresolved treats them as
        // resolved.
        return certificate.status == 3
                || certificate.status == 4;
    }

    /**
     * Builds a SQL "email IN (?,...,?)" clause with {@code count} placeholders.
     *
     * @throws IllegalArgumentException if count is less than 1
     */
    private static String buildInClause(final int count) {
        // An empty IN list is not valid SQL, so callers return early on empty input instead of
        // calling this.
        if (count < 1) {
            throw new IllegalArgumentException();
        }
        // The capacity is exact: count 3 gives "email IN (?,?,?)", which is 10 + 3 * 2 = 16 chars.
        final StringBuilder sb = new StringBuilder(10 + count * 2);  // 10 = length of "email IN ("
        sb.append("email");
        sb.append(" IN (?");
        // The loop starts at 1 because the first "?" is already appended.
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Collects the given emails for which we need to request a certificate:
     * all emails without a cache entry (a placeholder entry is added for
     * them) or whose cached entry needs a refresh.
     */
    private ArrayList<String> collectEmailsToFetch(final Collection<String> emails) {
        final ArrayList<String> emailsToFetch = new ArrayList<>(emails.size());
        final long currentTime = System.currentTimeMillis();
        for (final String email : emails) {
            final SecureMessageEmailCertificateValue certificate =
                    certificatesByEmail.get(email);
            if (certificate == null) {
                // No entry exists. Add a pending entry and request.
                emailsToFetch.add(email);
                // The placeholder lets a later call that comes before the provider answers find an
                // entry, so the email is not requested twice.
                addPending(email, currentTime);
            } else if (needsRefresh(certificate, currentTime)) {
                // Entry exists but is stale, request it again and update
                // its timestamp.
                emailsToFetch.add(email);
                // Only the timestamp map changes here. The cached certificate and its createdAt
                // stay as they are until the next provider load.
                timestampsByEmail.put(email, currentTime);
            }
        }
        return emailsToFetch;
    }

    /**
     * Collects the emails of all certificates currently in status 5.
     */
    private ArrayList<String> collectStatus5Emails() {
        // This only accesses certificatesByEmail, so synchronizing on
        // certificatesByEmail protects all access here.
        synchronized (certificatesByEmail) {
            final ArrayList<String> emails =
                    new ArrayList<String>(certificatesByEmail.size());
            // Iterating a synchronized map's view needs the map's lock. Without it, a concurrent
            // put could throw ConcurrentModificationException.
            for (final SecureMessageEmailCertificateValue certificate : certificatesByEmail.values()) {
                if (certificate.status
                        == 5) {
                    emails.add(certificate.email);
                }
            }
            return emails;
        }
    }

    /**
     * Returns true if the given certificate was stamped in the future or is
     * more than 60 seconds old.
     */
    private static boolean isStale(final SecureMessageEmailCertificateValue cert, final long currentTime) {
        // A createdAt ahead of the clock counts as stale too. At the boundary, an entry created at
        // 1000 becomes stale from 61001 and is not stale at 61000.
        return cert.createdAt > currentTime
                || cert.createdAt + 60000L < currentTime;
    }

    /**
     * Returns true if the certificate has status 0, 1, 2 or 5 and is stale.
     */
    private static boolean needsRefresh(
            final SecureMessageEmailCertificateValue cert,
            final long currentTime) {
        // Status 3, status 4 and any other value are never refreshed, however old they are.
        switch (cert.status) {
            case 0:
            case 1:
            case 2:
            case 5:
                return isStale(cert, currentTime);
            default:
                return false;
        }
    }

    /**
     * Loads the given certificates from the provider, updating existing cache
     * entries in place. Certificates without an existing cache entry are
     * stored as new entries.
     *
     * @param emails emails whose certificates should be (re-)loaded
     */
    private void loadFromProvider(final Collection<String> emails) {
        // This must return before buildInClause, which throws for a count of 0.
        if (emails.isEmpty()) {
            return;
        }

        final Uri uri = CertificatesContract.CONTENT_URI;
        // The same array gives the placeholder count and the bound arguments, so each "?" matches
        // one email in order.
        final String[] emailArray = emails.toArray(
                new String[emails.size()]);
        final String selection = buildInClause(emailArray.length);
        try (final Cursor cursor = context.getContentResolver().query(uri,
                CertificatesContract.PROJECTION, selection, emailArray, null)) {
            // ContentResolver.query may return null. The cache is then left unchanged.
            if (cursor == null) {
                return;
            }
            final int emailIndex = cursor.getColumnIndexOrThrow(
                    "email");
            final int certificatesIndex = cursor.getColumnIndexOrThrow(
                    "certificates");
            final int statusIndex = cursor.getColumnIndexOrThrow(
                    "status");
            final int createdAtIndex = cursor.getColumnIndexOrThrow(
                    "created_at");
            while (cursor.moveToNext()) {
                // The provider's spelling may differ in case from the cached key. The
                // case-insensitive map still finds the existing entry.
                final String email = cursor.getString(emailIndex);
                SecureMessageEmailCertificateValue certificate =
                        certificatesByEmail.get(email);
                final boolean isExisting;
                if (certificate == null) {
                    // The email wasn't found in the map. Create a new
                    // certificate and insert it after it has been populated.
                    isExisting = false;
                    // Existing entries are updated in place, so objects already returned by
                    // getCertificates or getAllCertificates show the new values. Only new entries
                    // get a timestamp stamp.
                    certificate = new SecureMessageEmailCertificateValue();
                } else {
                    isExisting = true;
                }
                certificate.email = email;
                certificate.certificates = cursor.getString(certificatesIndex);
                certificate.status = cursor.getInt(statusIndex);
                certificate.createdAt = cursor.getLong(createdAtIndex);

                if (!isExisting) {
                    // The certificate was new. Store it.
                    putCertificate(email, certificate);
                }
            }
        }
    }

    /**
     * Requests certificate fetches for the given emails via the certificate
     * provider and stamps the matching timestamps.
     *
     * No-op if the list is empty.
     */
    private void requestFetch(final ArrayList<String> emails) {
        if (emails.isEmpty()) {
            return;
        }

        stampTimestamps(emails);

        final Bundle parameters = new Bundle(1);
        // Bundle.putStringArrayList takes an ArrayList, which is why this method takes an
        // ArrayList rather than a Collection.
        parameters.putStringArrayList("emails", emails);
        final Uri certUri = CertificatesContract.CONTENT_URI;
        // The account id is passed as the call's string argument, and the email list travels in
        // the extras.
        context.getContentResolver().call(certUri, "fetch_certs", String.valueOf(accountId), parameters);
    }

    /**
     * Counts the provider rows for the cached emails and clears the cache if
     * fewer rows exist than cache entries.
     *
     * @return Returns true if the cache state was reset.
     */
    boolean hasStaleRows() {
        final List<String> emails = getAllEmails();
        final int entryCount = emails.size();
        // If certificatesByEmail is empty, it's not stale.
        if (entryCount == 0) {
            return false;
        }

        // If rows were deleted from the provider since they were cached,
        // clear the entire cache.
        // The emails are bound as parameters to the SQL query.
        final String selection = buildInClause(entryCount);
        final String[] args = emails.toArray(new String[emails.size()]);
        try (final Cursor cursor = context.getContentResolver().query(CertificatesContract.CONTENT_URI,
                new String[]{ "COUNT(*)" },
                selection,
                args, null)) {
            // A null cursor or no result row leaves the cache alone. Any shortfall clears every
            // entry, not just the missing ones. For example, 5 cached entries and 4 matching rows
            // clears all 5.
            if (cursor != null && cursor.moveToFirst()
                    && cursor.getInt(0) < entryCount) {
                clearAll();
                return true;
            }
        }

        return false;
    }

    /**
     * @return a new array with the current certificates for the given emails.
     * Emails without a cache entry are skipped.
     */
    ArrayList<SecureMessageEmailCertificateValue> getCertificates(final Collection<String> emails) {
        // The returned list holds the cached objects themselves, which a later loadFromProvider
        // may change in place.
        final ArrayList<SecureMessageEmailCertificateValue> result =
                new ArrayList<>(emails.size());
        for (final String email : emails) {
            final SecureMessageEmailCertificateValue cert =
                    certificatesByEmail.get(email);
            if (cert != null) {
                result.add(cert);
            }
        }
        return result;
    }

    /**
     * @return a view of the cached certificates.
     */
    Collection<SecureMessageEmailCertificateValue> getAllCertificates() {
        // This is a live view, not a copy. Later puts, evictions and clears show through it.
        return certificatesByEmail.values();
    }

    /**
     * @return a snapshot of the set of email addresses in the cache.
     */
    ArrayList<String> getAllEmails() {
        // The ArrayList constructor copies through the synchronized key set's toArray, which holds
        // the map lock, so the snapshot is consistent.
        return new ArrayList<>(certificatesByEmail.keySet());
    }

    /**
     * Returns the subset of the given emails that have no cache entry or
     * whose entry has a usable status (see {@link #isUsableStatus(int)}).
     */
    ArrayList<String> getUsableEmails(final Collection<String> emails) {
        final ArrayList<String> usable = new ArrayList<>(emails.size());
        for (final String email : emails) {
            final SecureMessageEmailCertificateValue cert = certificatesByEmail.get(email);
            // An email with no entry counts as usable.
            if (cert == null || isUsableStatus(cert.status)) {
                usable.add(email);
            }
        }
        return usable;
    }

    /**
     * @return the emails in the cache with a usable status (see
     * {@link #isUsableStatus(int)}).
     */
    ArrayList<String> collectUsableEmails() {
        // This only accesses certificatesByEmail, so synchronizing on
        // certificatesByEmail protects all access here.
        synchronized (certificatesByEmail) {
            final ArrayList<String> emails =
                    new ArrayList<String>(certificatesByEmail.size());
            for (final SecureMessageEmailCertificateValue certificate : certificatesByEmail.values()) {
                if (isUsableStatus(certificate.status)) {
                    emails.add(certificate.email);
                }
            }
            return emails;
        }
    }

    /**
     * @return the timestamp for the given email, or null if no timestamp is
     * recorded.
     */
    Long getTimestamp(final String email) {
        // This returns a boxed Long and may be null, so unboxing it without a check throws.
        return timestampsByEmail.get(email);
    }

    /**
     * @return true if any of the given emails doesn't have a final status
     * (3 or 4) in the cache; false if the given collection is empty.
     */
    boolean hasUnresolved(final Collection<String> emails) {
        // An email with no cache entry counts as unresolved.
        if (emails.isEmpty()) {
            return false;
        }
        for (final String email : emails) {
            final SecureMessageEmailCertificateValue cert = certificatesByEmail.get(email);
            if (cert == null || !isFinalStatus(cert)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds or replaces a certificate for the given email address, stamping its
     * timestamp with the current time.
     */
    void putCertificate(final String email, final SecureMessageEmailCertificateValue certificate) {
        // The timestamp is the time of insertion, not the certificate's createdAt.
        certificatesByEmail.put(email, certificate);
        timestampsByEmail.put(email, System.currentTimeMillis());
    }

    /**
     * Removes the cache entries for the given emails (certificate and
     * timestamp).
     */
    void evict(final Collection<String> emails) {
        for (final String email : emails) {
            certificatesByEmail.remove(email);
            timestampsByEmail.remove(email);
        }
    }

    /**
     * Adds placeholder entries for emails without an entry and requests a
     * certificate fetch for those and for stale entries.
     */
    void prefetch(final Collection<String> emails) {
        // This returns before reading the clock. requestFetch also ignores an empty list.
        if (emails.isEmpty()) {
            return;
        }
        // Placeholders are added before the fetch is requested, inside collectEmailsToFetch.
        requestFetch(collectEmailsToFetch(emails));
    }

    /**
     * Re-requests certificate fetches for all certificates in status 5.
     */
    void refreshPending() {
        // Status 5 entries are requested again whatever their age, unlike prefetch, which applies
        // the 60 second rule.
        requestFetch(collectStatus5Emails());
    }

    /**
     * Restores cached certificates and timestamps from the given bundle.
     */
    void restoreFromBundle(final Bundle inState) {
        final ArrayList<SecureMessageEmailCertificateValue> certificates =
                inState.getParcelableArrayList("recipientCertificates");
        if (certificates != null && !certificates.isEmpty()) {
            synchronized (certificatesByEmail) {
                for (final Parcelable p : certificates) {
                    // Elements of any other Parcelable type are skipped.
                    if (p instanceof SecureMessageEmailCertificateValue) {
                        final SecureMessageEmailCertificateValue cert =
                                (SecureMessageEmailCertificateValue) p;
                        // Restored entries are merged into the current map under each
                        // certificate's own email, and existing entries stay.
                        certificatesByEmail.put(cert.email, cert);
                    }
                }
            }

            // Timestamps are only restored together with certificates.
            final Bundle timestampParcel = inState.getBundle("recipientTimestamps");
            if (timestampParcel != null) {
                for (final String email : timestampParcel.keySet()) {
                    timestampsByEmail.put(email, timestampParcel.getLong(email));
                }
            }
        }
    }

    /**
     * Stores cached certificates and timestamps in the given bundle.
     */
    void saveToBundle(final Bundle outState) {
        final ArrayList<SecureMessageEmailCertificateValue> certificates;
        synchronized (certificatesByEmail) {
            // The copy is taken under the lock because building it iterates values(). An empty
            // cache writes no key, which restoreFromBundle reads back as null.
            certificates = certificatesByEmail.isEmpty()
                    ? null
                    : new ArrayList<SecureMessageEmailCertificateValue>(certificatesByEmail.values());
        }
        if (certificates != null) {
            outState.putParcelableArrayList("recipientCertificates", certificates);
        }

        synchronized (timestampsByEmail) {
            final int entryCount = timestampsByEmail.size();
            if (entryCount > 0) {
                final Bundle timestamps = new Bundle(entryCount);
                for (final Map.Entry<String, Long> entry : timestampsByEmail.entrySet()) {
                    timestamps.putLong(entry.getKey(), entry.getValue());
                }
                outState.putBundle("recipientTimestamps", timestamps);
            }
        }
    }

    /**
     * Reloads all cached certificates from the provider. No-op if the cache is
     * empty.
     */
    void reloadAll() {
        if (!certificatesByEmail.isEmpty()) {
            loadFromProvider(getAllEmails());
        }
    }

    /**
     * @return true if the given certificate status is 0, 1 or 5.
     */
    private static boolean isUsableStatus(final int status) {
        // Status 2 is refreshed by needsRefresh but does not count as usable here.
        return status == 0
                || status == 1
                || status == 5;
    }
}
