package app.attachment3;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import app.attachment.AttachmentValue;
import app.device.LogConfig;
import app.log.Logger;
import lombok.SneakyThrows;
import provider.AttachmentContract;
import util.SelectionHandler;

/**
 * Utilities for building attachment provider URIs, writing attachment data and resolving MIME types.
 */
public class AttachmentUtils {
    // The Attachment Provider's Authority
    private static final String AUTHORITY_ATTACHMENT_PROVIDER = "com.garrobex.attachment.provider";

    /** This matches attachment provider content URIs to their corresponding IDs. */
    public static final UriMatcher ATTACHMENT_URI_MATCHER;

    // NAME : a single path segment, such as a temporary file
    private static final int ATTACHMENT_TMP_UNIQUE = 2;
    // accountId/NAME/RAW : the RAW content of the item
    private static final int ATTACHMENT_RAW = 3;
    // accountId/NAME/THUMBNAIL/#/# : a thumbnail in the attachment provider
    private static final int ATTACHMENT_THUMBNAIL = 4;

    static {
        // UriMatcher.NO_MATCH is -1, so match() returns -1 for any URI that fits none of the
        // patterns below.
        ATTACHMENT_URI_MATCHER = new UriMatcher(-1);
        // AttachmentProvider requests
        ATTACHMENT_URI_MATCHER.addURI(AUTHORITY_ATTACHMENT_PROVIDER, "#/*/RAW", ATTACHMENT_RAW);
        // '#' matches only digits and '*' matches any one segment, so the account id must be
        // numeric for the RAW and THUMBNAIL forms.
        ATTACHMENT_URI_MATCHER.addURI(AUTHORITY_ATTACHMENT_PROVIDER, "#/*/THUMBNAIL/#/#", ATTACHMENT_THUMBNAIL);
        // '*' matches exactly one segment, so it cannot swallow the multi-segment patterns above;
        // single-segment TMP_ URIs land here.
        ATTACHMENT_URI_MATCHER.addURI(AUTHORITY_ATTACHMENT_PROVIDER, "*", ATTACHMENT_TMP_UNIQUE);
    }

    // A randomizer, plus some collections of MIME type/extension
    // combinations; these are used to validate or build appropriate
    // combinations
    private static final Random random = new Random();

    /**
     * MIME_TYPES is keyed by lower-case extension. EXTENSIONS is keyed by the exact MIME string,
     * and addExtension looks it up without changing case.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    private static final Map<String, String> EXTENSIONS = new HashMap<>();

    static {
        // We explicitly add a few extensions which are important for attachments
        MIME_TYPES.put("msg", "application/msg");
        // Entries here win over MimeTypeMap, because getMimeType consults this table first.
        MIME_TYPES.put("eml", "message/rfc822");
        MIME_TYPES.put("csv", "text/csv");
        // We add what we consider to be the definitive versions for the
        // following
        MIME_TYPES.put("docm", "application/vnd.ms-word.document.macroenabled.12");
        MIME_TYPES.put("dotm", "application/vnd.ms-word.template.macroenabled.12");
        MIME_TYPES.put("xlsm", "application/vnd.ms-excel.sheet.macroenabled.12");
        MIME_TYPES.put("xltm", "application/vnd.ms-excel.template.macroenabled.12");
        MIME_TYPES.put("xlam", "application/vnd.ms-excel.addin.macroenabled.12");
        MIME_TYPES.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroenabled.12");
        // The two literals join to the same string used as the "pptm" key in EXTENSIONS.
        MIME_TYPES.put("pptm", "application/vnd.ms-powerpoint.presentation.macroenabled." + "12");
        MIME_TYPES.put("potm", "application/vnd.ms-powerpoint.template.macroenabled.12");
        MIME_TYPES.put("ppam", "application/vnd.ms-powerpoint.addin.macroenabled.12");
        MIME_TYPES.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroenabled" + ".12");
        // This extension has no reverse entry, so addExtension never appends ".stf".
        MIME_TYPES.put("stf", "application/octet-stream");
        MIME_TYPES.put("kdbx", "application/x-kdbx");
        MIME_TYPES.put("kdb", "application/x-kdb");
        // Now the reverse mappings
        EXTENSIONS.put("application/msg", "msg");
        EXTENSIONS.put("message/rfc822", "eml");
        EXTENSIONS.put("text/csv", "csv");
        EXTENSIONS.put("application/vnd.ms-word.document.macroenabled.12", "docm");
        EXTENSIONS.put("application/vnd.ms-word.template.macroenabled.12", "dotm");
        EXTENSIONS.put("application/vnd.ms-excel.sheet.macroenabled.12", "xlsm");
        EXTENSIONS.put("application/vnd.ms-excel.template.macroenabled.12", "xltm");
        EXTENSIONS.put("application/vnd.ms-excel.addin.macroenabled.12", "xlam");
        EXTENSIONS.put("application/vnd.ms-excel.sheet.binary.macroenabled.12", "xlsb");
        EXTENSIONS.put("application/vnd.ms-powerpoint.presentation.macroenabled.12", "pptm");
        EXTENSIONS.put("application/vnd.ms-powerpoint.template.macroenabled.12", "potm");
        EXTENSIONS.put("application/vnd.ms-powerpoint.addin.macroenabled.12", "ppam");
        EXTENSIONS.put("application/vnd.ms-powerpoint.slideshow.macroenabled.12", "ppsm");
        EXTENSIONS.put("application/x-kdbx", "kdbx");
        EXTENSIONS.put("application/x-kdb", "kdb");
    }

    /**
     * Every call yields a different URI, because makeSafeFileName adds a random suffix.
     */
    @NonNull
    public static Uri buildRawUri(long accountId, @Nullable String attachmentIdString) {
        // The three segments give accountId/NAME/RAW, which ATTACHMENT_RAW matches. For example,
        // account 7 and id "42" give ".../7/42_<random>/RAW".
        return AttachmentContract.ATTACHMENT_URI.buildUpon().appendPath(Long.toString(accountId)).appendPath(makeSafeFileName(attachmentIdString)).appendPath(
                "RAW").build();
    }

    @NonNull
    public static Uri buildTmpUri(@Nullable String name) {
        // A single segment, so this matches ATTACHMENT_TMP_UNIQUE. A null name becomes
        // "TMP_ATT_<random>".
        return AttachmentContract.ATTACHMENT_URI.buildUpon().appendPath("TMP_" + makeSafeFileName(name)).build();
    }

    /**
     * Build a temporary file URI whose last path segment has the form "TMP_[random number]_[uniquifier]_[name]".
     *
     * @param name A name for this new write location
     * @param uniquifier Used to help construct a unique filename.
     */
    @NonNull
    public static Uri buildUniqueTmpUri(@NonNull String name, long uniquifier) {
        // The name is not scrubbed here; appendPath encodes it. nextInt() can be negative, for
        // example "TMP_-381_5_a.pdf".
        return AttachmentContract.ATTACHMENT_URI.buildUpon().appendPath("TMP_" + random.nextInt() + "_" + uniquifier + "_" + name).build();
    }

    /**
     * Return a filename for use in the UI. For a content {@link Uri}, the {@link Context}'s {@link ContentResolver} is queried for the
     * {@link OpenableColumns#DISPLAY_NAME} column; if no name is found this way, the last path segment of the {@link Uri} is used.
     *
     * @param context The caller's context
     * @param uri The {@link Uri} for the requested attachment
     * @return A String that will be used to name the attachment in the UI.
     */
    public static String getDisplayName(@NonNull Context context, @NonNull Uri uri) {
        String result = null;
        // Non-content schemes such as file skip the query and fall back to the last path segment.
        final boolean isContentUri = "content".equals(uri.getScheme());
        if (isContentUri) {
            // Try-with-resources closes the cursor; a null cursor is allowed and just gives no
            // name.
            try (final Cursor returnCursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if ((returnCursor != null) && returnCursor.moveToFirst()) {
                    result = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            // This can still be null when the URI has no path segments.
            result = uri.getLastPathSegment();
        }

        return result;
    }

    /**
     * If we have an extension mapping for this MIME type, add it.
     *
     * @param name The attachment's name
     * @param mimeType The attachment's MIME type
     * @return A {@link String} containing the attachment's name, extension, corrected if necessary for this content type
     */
    @NonNull
    public static String addExtension(@NonNull String name, @NonNull String mimeType) {
        // The lookup is case sensitive on mimeType. For example, ("report", "text/csv") gives
        // "report.csv".
        final String extension = EXTENSIONS.get(mimeType);
        if (extension != null) {
            final String dotExtension = "." + extension;
            // The suffix check is case sensitive, so "report.CSV" still gets ".csv" appended.
            if (!name.endsWith(dotExtension)) {
                name = name + dotExtension;
            }
        }
        return name;
    }

    /**
     * First, look for a MIME type from the file name's extension, in our own table and then in the built-in one. If the extension is unknown,
     * keep the caller's MIME type, or build "application/[extension]" if the caller has none or only "application/octet-stream". Without an
     * extension the caller's MIME type is used. If all else fails, return "application/octet-stream". The result is lower case.
     */
    @SuppressWarnings("ConstantConditions")
    @NonNull
    public static String getMimeType(@Nullable String fileName, @Nullable String mimeTypeIn) {
        // Precedence runs own table, then MimeTypeMap, then the caller's type, then
        // "application/<ext>", then octet-stream.
        String mimeType = mimeTypeIn;
        String mimeTypeFromExtension;
        // Extract the extension from the file name
        final String extension = SelectionHandler.getFileExtension(fileName);
        if (!TextUtils.isEmpty(extension)) {
            final String lowerExtension = extension.toLowerCase(Locale.US);
            // If we have an extension, see if we have a mapping for the type
            // Return the mapped value if so
            mimeTypeFromExtension = MIME_TYPES.get(lowerExtension);
            // Not in our table, so fall back to the platform map.
            if (mimeTypeFromExtension == null) {
                // Try to get a mime type from the built-in table
                mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExtension);
                if (mimeTypeFromExtension == null) {
                    // If there is no MIME type in the built-in table just construct
                    // a MIME type from what we know
                    if (TextUtils.isEmpty(mimeTypeIn) || ("application/octet-stream".equalsIgnoreCase(mimeTypeIn))) {
                        // For example, "data.xyz" with a null or octet-stream type gives
                        // "application/xyz".
                        mimeTypeFromExtension = "application/" + lowerExtension;
                    } else {
                        // An unknown extension keeps a specific caller type, such as "image/png"
                        // for "a.xyz".
                        mimeTypeFromExtension = mimeTypeIn;
                    }
                }
            }
            // Return the extension sourced MIME type if we have one
            if (mimeTypeFromExtension != null) {
                mimeType = mimeTypeFromExtension;
            }
        }

        // This is reached with no extension and no caller type, or with an empty caller type.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        // Lower-casing lets results match the lower-case keys of EXTENSIONS, for example
        // "Text/CSV" becomes "text/csv".
        return mimeType.toLowerCase(Locale.US);
    }

    /**
     * Strip all special characters from a given file name and append a random suffix.
     *
     * @param fileNameIn The name of the file to scrub
     * @return A {@link String} containing the altered filename
     */
    @NonNull
    private static String makeSafeFileName(@Nullable String fileNameIn) {
        // Only ASCII letters and digits survive. A random "_<int>" is always appended, so two
        // calls never give the same result.
        String fileName = fileNameIn;
        if (fileName != null) {
            // For example, "my file (1).pdf" becomes "myfile1pdf". Non-ASCII letters are stripped
            // as well.
            fileName = fileName.replaceAll("[^a-zA-Z0-9]+", "");
        }
        if (TextUtils.isEmpty(fileName)) {
            // A null name, or one with no letters or digits left, falls back to "ATT".
            fileName = "ATT";
        }

        // Add a bit of randomness to the file name
        fileName += "_" + random.nextInt();
        return fileName;
    }

    /**
     * Copy all data from one stream to the other and close both.
     *
     * @return The number of bytes copied, or -1 if copying took longer than an hour
     */
    @SneakyThrows
    public static long copyStream(@NonNull InputStream in, @NonNull OutputStream out) {
        // @SneakyThrows lets IOExceptions from read, write or close propagate without a throws
        // clause.
        long read = 0L;
        long startTime = SystemClock.elapsedRealtime();
        // Copies in 64 KiB chunks, which is 65,536 bytes.
        byte[] buffer = new byte[64 * 1024];
        try {
            int count;
            // Stops when read returns -1 at end of stream; a read of 0 also ends the copy.
            while ((count = in.read(buffer)) > 0) {
                read += count;
                out.write(buffer, 0, count);
                // Give up after an hour
                if (SystemClock.elapsedRealtime() - startTime > 1000 * 60 * 60) {
                    // The limit is 1000*60*60 = 3,600,000 ms. It is checked only after each chunk,
                    // so a read that blocks is not cut short. Bytes already written stay written.
                    Logger.error(LogConfig.logTag, "Timed out reading attachment data");
                    return -1;
                }
            }
        } finally {
            // The nested finally blocks make sure out is flushed and closed even if in.close()
            // throws.
            try {
                in.close();
            } finally {
                try {
                    out.flush();
                } finally {
                    out.close();
                }
            }
        }
        return read;
    }

    @SuppressWarnings("unused")
    @SneakyThrows
    public static String writeAttachment(@NonNull Context context, @NonNull AttachmentValue att, @NonNull InputStream input) {
        // A rowId of -1 means the name is used as the id segment; otherwise the row id is used.
        String attIdStr = att.rowId == -1 ? att.name : String.valueOf(att.rowId);
        Logger.verbose(LogConfig.logTag, "writeAttachment - att.mId : %d  attIdStr : %s  att.mDataUri : %s", att.rowId, attIdStr, att.uri);
        if (att.uri != null && !att.uri.equals("")) {
            Logger.verbose(LogConfig.logTag, "writeAttachment - ***WARNING*** - mDataUri isn't null, so we may be orphaning : %s", att.uri);
        }
        Uri tmpUri = null;
        long accountId = att.accountId;
        ContentResolver cr = context.getContentResolver();

        // Loop while exceptions are returned indicating the generated name already exists
        for (int writeFileAttempt = 0; writeFileAttempt < 10; writeFileAttempt++) {
            // With reserved == 2 a temporary URI is built; any other value writes a RAW URI.
            if (att.reserved == 2) {
                if (att.name != null) {
                    // The account id serves as the uniquifier; the random part makes each attempt
                    // different.
                    tmpUri = AttachmentUtils.buildUniqueTmpUri(att.name, att.accountId);
                } else {
                    tmpUri = AttachmentUtils.buildTmpUri(attIdStr);
                }
            } else {
                // makeSafeFileName randomizes the segment, so each retry tries a new name.
                tmpUri = AttachmentUtils.buildRawUri(accountId, attIdStr);
            }
            try {
                Logger.verbose(LogConfig.logTag, "writeAttachment - att.mId : %d  writing a new file to : %s", att.rowId, tmpUri.toString());
                // copyStream closes both input and out, so input cannot be read again after this
                // call. att.size becomes -1 on timeout, and the URI is still returned.
                OutputStream out = cr.openOutputStream(tmpUri);
                // Create the file in the Attachment Provider
                att.size = AttachmentUtils.copyStream(input, out);
                return tmpUri.toString();
            } catch (FileNotFoundException e) {
                // If the name already exists, we'll loop
                String message = e.getMessage();
                // Only this exact message triggers another attempt; any other
                // FileNotFoundException propagates.
                if ((message == null) || !message.equals("File already exists")) {
                    throw e;
                }
            }
        }
        // This is reached only after 10 attempts all hit "File already exists".
        throw new IOException("Can't save attachment - exceeded 10 attempts to generate unique " + "name");
    }
}
