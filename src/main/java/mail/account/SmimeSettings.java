/*
 * S/MIME settings for one account. The defaults from initDefaults, including both clear-sign flags
 * set to true, are overwritten by whichever S/MIME columns the cursor's first row contains.
 */
package mail.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class SmimeSettings extends AccountSettingsBase
{
	public SmimeSettings(final Cursor cursor, final Context context) {
		super(cursor, context);
    }
	
	/**
	 * Declared without initializers, so the values set during the superclass constructor are kept.
	 */
	public boolean smimeSendClearSign;
	public boolean smimeClearSignPossible;
	/** The S/MIME body and subject templates; null means no template (no column names them). */
	public String bodyTemplate, subjectTemplate;
	
	@Override
	protected void initDefaults() {
		super.initDefaults();
		smimeSendClearSign = true;
		smimeClearSignPossible = true;
	}

    @Override
	void loadFromCursor(final Cursor cursor) {
		final ContentValues values = new ContentValues();
		// Only the first row is read. A null or empty cursor leaves the values empty, so every
		// default stays.
		if (cursor != null && cursor.moveToFirst()) {
			DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "smime_enabled");
			DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "smime_forced");
			DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "smime_send_clear_sign");
			DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "smime_clear_sign_possible");
			DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "smime_warn_key_problems");
			DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "smime_signing_key");
			DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "smime_encryption_key");
		}
		updateFromValues(values);
	}

	/**
	 * Copies each present key into its field, and missing keys keep their current value. Integer
	 * columns read through getAsBoolean become true when non-zero.
	 */
	void updateFromValues(final ContentValues values) {
		if (values.containsKey("smime_enabled")) {
			smimeEnabled = values.getAsBoolean("smime_enabled");
		}
		if (values.containsKey("smime_forced")) {
			smimeForced = values.getAsBoolean("smime_forced");
		}
		if (values.containsKey("smime_send_clear_sign")) {
			smimeSendClearSign = values.getAsBoolean("smime_send_clear_sign");
		}
		if (values.containsKey("smime_clear_sign_possible")) {
			smimeClearSignPossible = values.getAsBoolean("smime_clear_sign_possible");
		}
		if (values.containsKey("smime_warn_key_problems")) {
			warnKeyProblems = values.getAsBoolean("smime_warn_key_problems");
		}
		if (values.containsKey("smime_signing_key")) {
			signingKey = values.getAsString("smime_signing_key");
		}
		if (values.containsKey("smime_encryption_key")) {
			encryptionKey = values.getAsString("smime_encryption_key");
		}
	}
}
