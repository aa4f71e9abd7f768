/*
 * Provider and notifier URIs and the column list for decoded info rows, each keyed by an account
 * id and a message id.
 */
package app.provider2;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DecodedInfoContract implements BaseColumns {

    public static final Uri NOTIFIER_URI = Uri.parse("content://com.garrobex.securemessage.notifier/decodedinfo");
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/decodedinfo");

    /**
     * Covers the decode error and its description, and the compression, signature, hash, cipher
     * and key exchange algorithms. It also holds the signature, chain and certificate statuses,
     * plus the certificate files, raw data and signer.
     */
    public static final String[] PROJECTION = {
            "_id",
            "account_id",
            "message_id",
            "encoding",
            "decode_error",
            "decode_error_description",
            "compression_alg",
            "signature_alg",
            "hash_alg",
            "content_cipher",
            "key_exchange_alg",
            "signature_status",
            "chain_status",
            "certificate_status",
            "certificate_details_status",
            "certificate_chain_files",
            "signing_cert_file_name",
            "raw_certificate_data",
            "signed_by"
    };

}
