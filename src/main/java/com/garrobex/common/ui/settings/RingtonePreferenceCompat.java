/*
 * Preference that stores a ringtone URI string and shows that ringtone's title as its summary. XML
 * attributes choose the ringtone type and whether the picker offers default and silent entries. A
 * click launches the system ringtone picker from the hosting Activity with a request code taken
 * from a static counter when the preference joins a hierarchy. While attached it listens to the
 * shared preferences, so a write to its key, or a full clear, refreshes the summary through
 * onRingtoneValueChanged and updateSummary.
 */
package com.garrobex.common.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import app.log.Logger;
import com.garrobex.common.ui.R;
import com.google.common.base.Preconditions;

public class RingtonePreferenceCompat extends Preference
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Counter that hands out a distinct request code each time a preference is attached.
     */
    protected static int instanceCount;

    /**
     * The type of ringtone to use in the picker.
     */
    protected int ringtoneType;

    /**
     * Whether to show the default ringtone in the Ringtone Picker.
     */
    protected boolean showDefault;

    /**
     * Whether to show the "None" value in the Ringtone Picker.
     */
    protected boolean showSilent;

    /**
     * The request code for the Intent to open the Ringtone Picker.
     */
    protected int requestCode;

    public RingtonePreferenceCompat(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Defaults used when attrs is null or lacks an attribute: ringtone sounds, with both the
        // default and the silent entries shown.
        ringtoneType = RingtoneManager.TYPE_RINGTONE;
        showDefault = true;
        showSilent = true;
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.ringtoneType, android.R.attr.showDefault,
                            android.R.attr.showSilent});
            // Indexes 0, 1 and 2 follow the order of the attribute array above; the TypedArray
            // must not be read after recycle() below.
            if (a.hasValue(0)) {
                ringtoneType = a.getInteger(0, ringtoneType);
            }
            if (a.hasValue(1)) {
                showDefault = a.getBoolean(1, showDefault);
            }
            if (a.hasValue(2)) {
                showSilent = a.getBoolean(2, showSilent);
            }
            a.recycle();
        }
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Paired with the unregister in onDetached, so the preference only reacts to changes while
        // it is attached.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetached() {
        super.onDetached();
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        Preconditions.checkNotNull(sharedPreferences);
        // A null key means the whole store was cleared, which includes this preference's key.
        if (key == null) {
            onRingtoneValueChanged(sharedPreferences.getString(getKey(), null));
            return;
        }
        // Any non-null key must be non-empty; an empty key throws IllegalArgumentException before
        // the comparison.
        Preconditions.checkArgument(!TextUtils.isEmpty(key));
        if (key.equals(getKey())) {
            onRingtoneValueChanged(sharedPreferences.getString(key, null));
        }
    }

    @Override
    protected void onAttachedToHierarchy(final PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
        // Post-increment: the first preference attached gets request code 0, the next 1, and so on
        // across all instances.
        requestCode = instanceCount ++;
        updateSummary();
    }

    @Override
    protected void onClick() {
        // getContext() must be a ContextThemeWrapper or this cast throws ClassCastException; only
        // an Activity base context can start the picker for a result.
        final ContextThemeWrapper cmwrap = (ContextThemeWrapper) getContext();
        final Context baseContext = cmwrap.getBaseContext();
        if (!(baseContext instanceof Activity)) {
            Logger.error("RingtonePreferenceCompat",
                    "can't start ringtone picker from non-Activity Context");
            return;
        }
        final Activity activity = (Activity) baseContext;

        final String value = getPersistedString(null);
        // An unset or empty stored value is sent as a null existing URI rather than parsed.
        final Uri currentRingtone = !TextUtils.isEmpty(value) ? Uri.parse(value) : null;

        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, showDefault);
        // The default URI extra is only added when the default entry is shown, using the system
        // default URI for the configured type.
        if (showDefault) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    RingtoneManager.getDefaultUri(ringtoneType));
        }
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, showSilent);
        activity.startActivityForResult(intent, requestCode);
    }

    protected void onRingtoneValueChanged(final String newUri) {
        updateSummary();
    }

    /**
     * Reads the value straight from SharedPreferences rather than from the callback argument; a
     * missing or empty value, or a URI RingtoneManager cannot resolve to a Ringtone, leaves the
     * summary as the none text.
     */
    protected void updateSummary() {
        final Context context = getContext();
        final String value = getSharedPreferences().getString(getKey(), null);
        final Ringtone ringtone = !TextUtils.isEmpty(value)
                ? RingtoneManager.getRingtone(context, Uri.parse(value)) : null;
        String title = getNoneText();
        if (!TextUtils.isEmpty(value) && ringtone != null) {
            title = ringtone.getTitle(context);
            // Only the title is needed, so the Ringtone object is stopped once its title has been
            // read.
            ringtone.stop();
        }
        setSummary(title);
    }

    protected String getNoneText() {
        return getContext().getString(R.string.commonui_none_text);
    }
}
