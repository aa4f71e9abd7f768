/*
 * Holds the stored security details of one message (ids, algorithm and status codes, file names,
 * signer) and fills them from either a ContentValues map or a database Cursor. fromCursor copies
 * each column the cursor has into a ContentValues map and hands it to fromContentValues, so both
 * paths share one key-to-field mapping and leave fields untouched when a key is missing. The raw
 * certificate blob is split into its two parts the first time either getter asks for one, and both
 * parts are then cached in private fields.
 */
package app.security;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;

import java.nio.ByteBuffer;

import app.log.Logger;

public class CertificateInfo {
    /**
     * Stays -1 unless the loaded values carry an _ID key.
     */
    public long rowId = -1;
    public long accountId;
    public long messageId;
    public int encoding;
    public int decodeError;
    public String decodeErrorDescription;
    public int compressionAlg;
    public int signatureAlg;
    public int hashAlg;
    public int contentCipher;
    public int keyExchangeAlg;
    public int signatureStatus;
    public int chainStatus;
    public int certificateDetailsStatus;
    public int certificateStatus;
    public String certificateChainFiles;
    public String signingCertFileName;
    public byte[] rawCertificateData;
    public String signedBy;

    /**
     * Cached halves of rawCertificateData, filled together by decodeCertificates; both stay null
     * while the raw data is null or empty.
     */
    private byte[] signingCertificate;
    private byte[] certificates;

    /**
     * Copies the blob only when the cursor has the column and the current row's value is not SQL
     * NULL; otherwise the key is left out of the map.
     */
    private void copyBlobIfPresent(Cursor cursor, ContentValues values, String columnName) {
        int col = cursor.getColumnIndex(columnName);
        if (col != -1 && !cursor.isNull(col)) {
            values.put(columnName, cursor.getBlob(col));
        }
    }

    // Raw data holds two length-prefixed blocks; if it cannot be split, both use the raw data.
    private void decodeCertificates()
    {
        // A null or empty array leaves both cached fields null, so the getters return null and try
        // decoding again on every call.
        if(rawCertificateData != null)
        {
            if(rawCertificateData.length > 0)
            {
                try {
                    // The two 4-byte length prefixes take 8 bytes, leaving at most length minus 8
                    // for both blocks; e.g. 20 raw bytes give maxLen 12, a first block of 5 leaves
                    // 7, and a second length above 7 falls back.
                    int maxLen = rawCertificateData.length - (2 * 4);
                    ByteBuffer input = ByteBuffer.wrap(rawCertificateData);

                    // ByteBuffer reads big-endian by default; fewer than 4 remaining bytes throw
                    // BufferUnderflowException, a RuntimeException, which also lands in the
                    // fallback.
                    int certLen = input.getInt();
                    // Checking the length before allocating keeps a corrupt prefix from causing a
                    // huge allocation or a read past the second prefix.
                    if (certLen < 0 || certLen > maxLen) {
                        throw new RuntimeException("Overflow");
                    }
                    certificates = new byte[certLen];
                    input.get(certificates, 0, certLen);
                    maxLen -= certLen;

                    // Any bytes after the second block are ignored.
                    int signCertLen = input.getInt();

                    if (signCertLen < 0 || signCertLen > maxLen) {
                        throw new RuntimeException("Overflow");
                    }
                    signingCertificate = new byte[signCertLen];
                    input.get(signingCertificate, 0, signCertLen);
                } catch (RuntimeException e) {
                    Logger.warn("DecodedInfoValue", "Fallback to use mRawCertificateData");
                    signingCertificate = rawCertificateData;
                    certificates = rawCertificateData;
                }
            }
        }
    }

    /**
     * Decoding fills both caches, so a later getCertificates call reuses the same split.
     */
    public byte[] getSigningCertificate() {
        if (signingCertificate == null) {
            decodeCertificates();
        }
        return signingCertificate;
    }

    public byte[] getCertificates() {
        if (certificates == null) {
            decodeCertificates();
        }
        return certificates;
    }

    /**
     * Only keys present in the map are applied; keys for the long and int fields must map to
     * non-null values, since the results are unboxed.
     */
    public void fromContentValues(ContentValues values) {
        if (values.containsKey(BaseColumns._ID)) {
            rowId = values.getAsLong(BaseColumns._ID);
        }

        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }

        if (values.containsKey("message_id")) {
            messageId = values.getAsLong("message_id");
        }

        if (values.containsKey("encoding")) {
            encoding = values.getAsInteger("encoding");
        }

        if (values.containsKey("decode_error")) {
            decodeError = values.getAsInteger("decode_error");
        }

        if (values.containsKey("decode_error_description")) {
            decodeErrorDescription = values.getAsString("decode_error_description");
        }
        if (values.containsKey("compression_alg")) {
            compressionAlg = values.getAsInteger("compression_alg");
        }
        if (values.containsKey("signature_alg")) {
            signatureAlg = values.getAsInteger("signature_alg");
        }
        if (values.containsKey("hash_alg")) {
            hashAlg = values.getAsInteger("hash_alg");
        }
        if (values.containsKey("content_cipher")) {
            contentCipher = values.getAsInteger("content_cipher");
        }
        if (values.containsKey("key_exchange_alg")) {
            keyExchangeAlg = values.getAsInteger("key_exchange_alg");
        }
        if (values.containsKey("signature_status")) {
            signatureStatus = values.getAsInteger("signature_status");
        }
        if (values.containsKey("chain_status")) {
            chainStatus = values.getAsInteger("chain_status");
        }
        if (values.containsKey("certificate_details_status")) {
            certificateDetailsStatus = values.getAsInteger("certificate_details_status");
        }
        if (values.containsKey("certificate_status")) {
            certificateStatus = values.getAsInteger("certificate_status");
        }
        if (values.containsKey("certificate_chain_files")) {
            certificateChainFiles = values.getAsString("certificate_chain_files");
        }
        if (values.containsKey("signing_cert_file_name")) {
            signingCertFileName = values.getAsString("signing_cert_file_name");
        }
        if (values.containsKey("raw_certificate_data")) {
            rawCertificateData = values.getAsByteArray("raw_certificate_data");
        }
        if (values.containsKey("signed_by")) {
            signedBy = values.getAsString("signed_by");
        }
    }

    /**
     * The IfPresent helpers skip columns the cursor lacks, so a partial projection only sets the
     * fields it covers. message_id is read as a string here; ContentValues.getAsLong parses a
     * numeric string back into a long.
     */
    public void fromCursor(Cursor cursor) {
        final ContentValues updateMap = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, updateMap, BaseColumns._ID);
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, updateMap, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, updateMap, "message_id");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "encoding");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "decode_error");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, updateMap, "decode_error_description");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "compression_alg");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "signature_alg");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "hash_alg");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "content_cipher");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "key_exchange_alg");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "signature_status");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "chain_status");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "certificate_details_status");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, updateMap, "certificate_status");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, updateMap, "certificate_chain_files");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, updateMap, "signing_cert_file_name");
        copyBlobIfPresent(cursor, updateMap, "raw_certificate_data");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, updateMap, "signed_by");
        fromContentValues(updateMap);
    }


}
