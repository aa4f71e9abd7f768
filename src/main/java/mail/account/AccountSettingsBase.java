/*
 * Base for per-account security settings read from a database cursor. Construction first sets
 * default values through initDefaults, then the cursor constructor hands the cursor to the
 * subclass's loadFromCursor.
 */
package mail.account;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public abstract class AccountSettingsBase {
    public boolean smimeForced;
    public boolean smimeEnabled;

    public ArrayList<Object> entries;
    public ArrayList<Object> alternatives;

    // Key settings
    public boolean warnKeyProblems;
    public String signingKey;
    public String encryptionKey;

    protected void initDefaults() {
        smimeForced = false;
        smimeEnabled = false;
        warnKeyProblems = true;
        signingKey = "";
        encryptionKey = "";
        entries = new ArrayList<>();
        alternatives = new ArrayList<>();
    }

    abstract void loadFromCursor(final Cursor cursor);

    private Context context = null;

    public AccountSettingsBase(final Context context) {
        this.context = context;
        initDefaults();
    }

    /**
     * loadFromCursor runs before any subclass field initializer or constructor body. Subclass
     * fields set there must have no initializers, or they would be overwritten afterwards.
     */
    public AccountSettingsBase(final Cursor cursor, final Context context) {
        this(context);
        loadFromCursor(cursor);
    }
}
