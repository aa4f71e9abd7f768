/*
 * Holds one account's message-security settings: the allowed encodings and hash algorithms, the
 * default and chosen ones, and a display label for each encoding. The cursor constructor first
 * builds the S/MIME settings from the same cursor. It then copies the first row's columns into
 * ContentValues and applies them. While applying, signing encodings are dropped when there is no
 * signing key and S/MIME is not forced. The encodings, their labels and their code strings are
 * rebuilt together as parallel arrays for use as list choices.
 */
package mail.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.signing.HashAlgorithm;
import app.signing.MessageSecurity;
import app.strings.StringResources;

public class AccountSettings {
    /**
     * Maps each MessageSecurity code to its localized label. The constructor fills it once with
     * four entries, and getEncodingName returns null for any other code.
     */
    public final HashMap<Integer, String> encodingNames = new HashMap<>();
    public SmimeSettings smimeSettings;
    public boolean smimeForced = false;
    public long accountId;
    public MessageSecurity defaultEncoding = MessageSecurity.none;
    public boolean suggestDefaultEncoding = true;
    public MessageSecurity[] allowedEncodings;
    public CharSequence[] allowedEncodingNames;
    public HashAlgorithm userSelectedHashAlgorithm;
    public HashAlgorithm[] allowedHashAlgorithms;
    public HashAlgorithm chosenHashAlgorithm;
    public CharSequence[] encodingChoices;
    public CharSequence[] keyValues = { "0", "1" };
    public CharSequence[] allowedEncodingValues;
    public long rowId;
    /**
     * Set only by cursorToValues, when the cursor has a first row; updateFromValues alone never
     * sets it.
     */
    public boolean loaded = false;
    private Context context;

    /**
     * Copies the listed columns of the cursor's first row into a new ContentValues, each only if
     * the cursor has that column. A null or empty cursor gives empty values, which applyValues
     * then ignores.
     */
    private ContentValues cursorToValues(final Cursor cursor) {
        final ContentValues values = new ContentValues();
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                loaded = true;

                DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
                DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "account_id");
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "default_encoding");
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "allowed_encodings");
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "suggest_default_encoding");
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "suggest_default_encoding_forced");
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "smime_forced");
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "user_selected_hash_algorithm");
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "allowed_hash_algorithms");
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "chosen_hash_algorithm");

            }
        }
        return values;
    }

    public AccountSettings(final Context context) {
        this.context = context;
        allowedEncodings = new MessageSecurity[] { };
        allowedEncodingNames = new CharSequence[] { };
        allowedEncodingValues = new CharSequence[] { };
        // Two fixed localized choice labels, read from resources before populateEncodingNames
        // fills the label map.
        encodingChoices = new CharSequence[] {
                context.getResources().getString(StringResources.CHOICE_FIRST_LABEL),
                this.context.getResources().getString(StringResources.CHOICE_SECOND_LABEL)
        };
        populateEncodingNames();
    }

    public String getEncodingName(final int type) {
        return encodingNames.get(type);
    }

    private void populateEncodingNames() {
        encodingNames.put(MessageSecurity.none.toCode(), this.context.getResources().getString(StringResources.ENCODING_NONE_LABEL));
        encodingNames.put(MessageSecurity.smimeSign.toCode(), this.context.getResources().getString(StringResources.SMIME_SIGN_LABEL));
        encodingNames.put(MessageSecurity.smimeEncrypt.toCode(), this.context.getResources().getString(StringResources.SMIME_ENCRYPT_LABEL));
        encodingNames.put(MessageSecurity.smimeSignEncrypt.toCode(), this.context.getResources().getString(StringResources.SMIME_SIGN_ENCRYPT_LABEL));
    }

    public SmimeSettings getSmimeSettings() {
        return smimeSettings;
    }

    /**
     * Parses a JSON array of encoding codes and rebuilds allowedEncodings, allowedEncodingNames
     * and allowedEncodingValues as parallel arrays of equal length. smimeSettings must already be
     * set, because signing encodings are checked against its signing key.
     */
    private void parseAllowedEncodings(final String encodingString) {
        try {
            JSONArray jsonArray = new JSONArray(encodingString);
            if (!smimeForced) {
                // Walks backwards so that a removal does not shift the indexes still to visit. For
                // example, with sign at index 1, sign-encrypt at index 2 and no signing key, index
                // 2 is removed, then index 1, leaving an array of length 1.
                for (int index = jsonArray.length() - 1; index >= 0; index--) {
                    final MessageSecurity encoding = MessageSecurity.fromCode(jsonArray.getInt(index));
                    if (encoding == MessageSecurity.smimeSign || encoding == MessageSecurity.smimeSignEncrypt) {
                        if (smimeSettings.signingKey.isEmpty()) {
                            jsonArray.remove(index);
                            // If the default was one of the dropped encodings, it falls back to
                            // none, so the default never names a dropped encoding.
                            if (defaultEncoding.equals(encoding)) {
                                defaultEncoding = MessageSecurity.none;
                            }
                        }
                    }
                }
            }
            // Built from the filtered array, so a removed code is absent from all three arrays.
            allowedEncodings = new MessageSecurity[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                allowedEncodings[i] = MessageSecurity.fromCode(jsonArray.getInt(i));
            }
            allowedEncodingNames = new CharSequence[allowedEncodings.length];
            allowedEncodingValues = new CharSequence[allowedEncodings.length];
            for (int i = 0; i < allowedEncodings.length; i++) {
                allowedEncodingNames[i] = getEncodingName(allowedEncodings[i].toCode());
                // Values are the decimal strings of the codes and match the names by index; for
                // example, code 2 gives "2".
                allowedEncodingValues[i] = Integer.toString(allowedEncodings[i].toCode());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds allowedHashAlgorithms from a JSON array of codes; unlike the encodings, nothing is
     * filtered out.
     */
    private void parseAllowedHashAlgorithms(final String hashString) {
        try {
            final JSONArray jsonArray = new JSONArray(hashString);
            allowedHashAlgorithms = new HashAlgorithm[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                allowedHashAlgorithms[i] = HashAlgorithm.fromCode(jsonArray.getInt(i));
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies each present key to its field, and absent keys leave fields unchanged. smime_forced
     * and default_encoding are applied before allowed_encodings, because parsing reads smimeForced
     * and may reset defaultEncoding. With skipPreferences true, the default encoding, the
     * suggestion flag and the user-selected hash keep their current values.
     */
    private void applyValues(final ContentValues values, final boolean skipPreferences) {
        if (values.containsKey("_id")) {
            rowId = values.getAsLong("_id");
        }
        if (values.containsKey("smime_forced")) {
            smimeForced = values.getAsInteger("smime_forced") != 0;
        }
        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }
        if (values.containsKey("default_encoding") && !skipPreferences) {
            defaultEncoding = MessageSecurity.fromCode(values.getAsInteger("default_encoding"));
        }
        if (values.containsKey("allowed_encodings")) {
            parseAllowedEncodings(values.getAsString("allowed_encodings"));
        }
        if (values.containsKey("suggest_default_encoding") && !skipPreferences) {
            // getAsBoolean turns the stored integer into true when it is non-zero.
            suggestDefaultEncoding = values.getAsBoolean("suggest_default_encoding");
        }
        if (values.containsKey("user_selected_hash_algorithm") && !skipPreferences) {
            userSelectedHashAlgorithm = HashAlgorithm.fromCode(values.getAsInteger("user_selected_hash_algorithm"));
        }
        if (values.containsKey("allowed_hash_algorithms")) {
            parseAllowedHashAlgorithms(values.getAsString("allowed_hash_algorithms"));
        }
        if (values.containsKey("chosen_hash_algorithm")) {
            chosenHashAlgorithm = HashAlgorithm.fromCode(values.getAsInteger("chosen_hash_algorithm"));
        }
    }

    /**
     * Always applies the preferences as well, since it passes skipPreferences as false.
     */
    public void updateFromValues(final ContentValues values) {
        applyValues(values, false);
    }

    public void updateFromCursor(final Cursor cursor) {
        updateFromValues(cursorToValues(cursor));
    }

    /**
     * smimeSettings must be built before updateFromCursor, because parsing the allowed encodings
     * reads its signing key. Both read the first row of the same cursor.
     */
    public AccountSettings(final Cursor cursor, final Context context) {
        this(context);
        smimeSettings = new SmimeSettings(cursor, context);
        updateFromCursor(cursor);
    }
}
