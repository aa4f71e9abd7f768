/*
 * Stand-in for the companion's secure message provider (content://com.garrobex.securemessage.provider):
 * its tables (settings, drafts' encodings, certificates, ...) as the shared store keeps them, and
 * the certificate lookups the secure compose makes of it. "fetch_certs" looks each address up among
 * the certificates the companion keeps (its "keystore" table: email, certificate; a script can
 * insert them) and writes the answer into the certificates table the app reads: status 4 with the
 * certificate (found; the stand-in checks no chain of trust), status 3 with none. "sendercertstatus"
 * answers for the account's own certificates, the signing and encryption keys of its S/MIME
 * settings, as the encoding asked needs them.
 */
package stubs.companion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.provider2.CertificatesContract;
import app.provider2.SenderCertStatusContract;
import app.provider2.SettingsContract;
import app.signing.MessageSecurity;

public class SecureMessageProvider extends TableProvider {
    static final String AUTHORITY = "com.garrobex.securemessage.provider";
    private static final Uri KEYSTORE = Uri.parse("content://" + AUTHORITY + "/keystore");
    static final int FOUND = 4;
    static final int NONE = 3;

    @Override
    public Bundle call(String method, String account, Bundle extras) {
        if (!"fetch_certs".equals(method)) {
            return super.call(method, account, extras);
        }
        for (String email : extras.getStringArrayList("emails")) {
            String certificate = null;
            try (Cursor kept = query(KEYSTORE, new String[]{"certificate"}, "lower(email) = lower(?)", new String[]{email}, null)) {
                if (kept.moveToFirst()) {
                    certificate = kept.getString(0);
                }
            }
            ContentValues answer = new ContentValues();
            answer.put("email", email);
            answer.put("status", certificate != null ? FOUND : NONE);
            answer.put("certificates", certificate);
            answer.put("created_at", System.currentTimeMillis());
            if (update(CertificatesContract.CONTENT_URI, answer, "lower(email) = lower(?)", new String[]{email}) == 0) {
                insert(CertificatesContract.CONTENT_URI, answer);
            }
        }
        return null;
    }

    /**
     * The sender's certificates for (account_id, encoding): a status of 1 for a key the operation
     * needs and the account lacks, else 0; the send options then offered (1: as chosen, 16: without
     * security, 32: signed only, 4: encrypted only); valid when nothing is missing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (!"sendercertstatus".equals(table(uri))) {
            return super.query(uri, projection, selection, args, sortOrder);
        }
        int operation = MessageSecurity.fromCode(Integer.parseInt(args[1])).getOperation().getCode();
        String signing = null;
        String encryption = null;
        try (Cursor settings = query(SettingsContract.CONTENT_URI, new String[]{"smime_signing_key", "smime_encryption_key"},
                "account_id = ?", new String[]{args[0]}, null)) {
            if (settings.moveToFirst()) {
                signing = settings.getString(0);
                encryption = settings.getString(1);
            }
        }
        int signStatus = (operation & 1) != 0 && TextUtils.isEmpty(signing) ? 1 : 0;
        int encryptStatus = (operation & 2) != 0 && TextUtils.isEmpty(encryption) ? 1 : 0;
        boolean valid = signStatus == 0 && encryptStatus == 0;
        int options = valid ? 1 : 16 | ((operation & 1) != 0 && signStatus == 0 ? 32 : 0)
                | ((operation & 2) != 0 && encryptStatus == 0 ? 4 : 0);
        MatrixCursor status = new MatrixCursor(SenderCertStatusContract.PROJECTION);
        status.addRow(new Object[]{signStatus, encryptStatus, options, valid ? 1 : 0});
        return status;
    }
}
