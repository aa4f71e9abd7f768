/*
 * Opens the system contact picker in a chosen profile and passes the picked result back to
 * ActivityHelper. onCreate reads the action, profile and theme extras. For action 0 it starts an
 * ACTION_PICK through ProfileGateway with request code 1001; any other action cancels and
 * finishes. onActivityResult copies the picker's data, stream and contact info into a broadcast
 * tagged with the original request id and action. After recreation from saved state,
 * hasPendingResult makes it store that broadcast in the static PENDING_RESULTS map for
 * ActivityHelper.handleResultById instead of sending it.
 */
package com.garrobex.widget.tags.internal.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.tags.StringIds;

import app.profile.ProfileGateway;

import java.util.HashMap;
import java.util.Map;

/**
 * An {@link Activity} which opens the contact picker and keeps track of pending results.
 */
public class TagsActivity extends Activity {

    /**
     * True once a picker was started. It survives recreation through onSaveInstanceState.
     */
    boolean wasActivityFound;
    /**
     * True only after recreation from saved state, for action 0, when a picker had been started.
     */
    boolean hasPendingResult;
    boolean isDarkTheme;

    /**
     * Static and keyed by EXTRA_UUID, so it is shared by every instance in the process. Entries
     * stay until takePendingResult removes them.
     */
    static Map<String, Intent> PENDING_RESULTS = new HashMap<String, Intent>();

    static void putPendingResult(Intent intent) {
        // A second intent with the same id replaces the first; an intent without an id is stored
        // under the null key.
        PENDING_RESULTS.put(intent.getStringExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID"), intent);
    }

    static Intent takePendingResult(String id) {
        Intent intent = null;
        // An unknown id returns null and leaves the map unchanged.
        if(PENDING_RESULTS.containsKey(id)) {
            intent = PENDING_RESULTS.get(id);
            PENDING_RESULTS.remove(id);
        }
        return intent;
    }

    private String getAlertMessage(int action) {
        // Action 0 selects the contact-picker message; any other action selects the generic picker
        // message.
        int id = action == 0 ? StringIds.contactPickerMissing :
            StringIds.pickerMissing;
        return getResources().getString(id);
    }

    private ProfileValue getProfileValue(Intent intent) {
        // When the launcher gave no EXTRA_PROFILEID, the current profile's serial number is used.
        long longVal = intent.getLongExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_PROFILEID",
                ProfileManager.getCurrentProfile(this).serialNumber);
        return ProfileValue.of(longVal);
    }

    private boolean isEmailPick(Intent intent) {
        String[] mimeTypes = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        // True only for exactly one MIME type equal to the email item type; for example, an array
        // holding the email type and a phone type is not an email pick.
        return mimeTypes != null && mimeTypes.length == 1 && (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals
            (mimeTypes[0]));
    }

    private void sendResultBroadcast(Intent originalIntent, Intent resultIntent, String mimeType) {
        Intent broadcast = new Intent("com.garrobex.widgets.tagview.internal.activity.BROADCAST");
        // The data type must match the one ActivityHelper's filter lists, or the broadcast is not
        // received.
        broadcast.setDataAndType(resultIntent.getData(), mimeType);
        broadcast.putExtra(Intent.EXTRA_STREAM, resultIntent.getParcelableArrayExtra(Intent.EXTRA_STREAM));
        broadcast.putExtra("PREFERRED_CONTACT_INFO", resultIntent.getSerializableExtra("PREFERRED_CONTACT_INFO"));
        // The id and action are copied from the launching intent so that
        // ActivityHelper.matchesRequest accepts the broadcast.
        broadcast.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID",
                originalIntent.getStringExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID"));
        broadcast.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION",
                originalIntent.getIntExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION", -1));

        // After recreation the broadcast is stored under its id instead of being sent, and the
        // caller collects it with handleResultById.
        if (hasPendingResult) {
            putPendingResult(broadcast);
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    private void showAlertDialog(String alertMessage) {
        int theme = isDarkTheme ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert;
        SelectionHandler.newInstance(alertMessage, theme).show(getFragmentManager(), "TagsAlertDialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // only act on results of a picker this activity started
        if (wasActivityFound) {
            if (resultCode == RESULT_OK) {
                // 1001 is the request code onCreate uses for the picker.
                if (requestCode == 1001) {
                    sendResultBroadcast(getIntent(),
                        data, ContactsContract.Contacts.CONTENT_TYPE);
                } else {
                    Log.w("TagsActivity", "Unexpected request code " + requestCode);
                }
            }
            // Results that are not OK skip the broadcast, but the activity still finishes with the
            // same result code.
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // only the select action opens a picker
        Intent intent = getIntent();
        int action = intent.getIntExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION", -1);
        ProfileValue profileValue = getProfileValue(intent);
        // theme of the calling app, used for the alert dialog
        isDarkTheme = intent.getBooleanExtra("isDarkTheme", false);
        // On recreation no new picker is started; only the flags are restored.
        if (savedInstanceState != null) {
            wasActivityFound = savedInstanceState.getBoolean("TagsActivity:savedWasActivityFound", false);
            hasPendingResult = wasActivityFound && action == 0;
        } else {
            if (action != 0) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // Set before launching so that onActivityResult acts on the picker's result.
                wasActivityFound = true;
                Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                if (isEmailPick(intent)) {
                    // Removing it here keeps the putExtras copy below from passing the MIME list
                    // to the email picker.
                    intent.removeExtra(Intent.EXTRA_MIME_TYPES);
                    pickIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                } else {
                    pickIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                }
                // Copies every extra of the launching intent, such as the request id and the
                // allow-multiple flag, into the picker intent.
                pickIntent.putExtras(intent);

                try {
                    ProfileGateway.getInstance().startActivityForResult(this, profileValue, pickIntent, 1001, null);
                } catch (ActivityNotFoundException ex) {
                    Log.w(TagsActivity.class.getSimpleName(), "Contact picker activity not found", ex);
                    // Cleared so that onActivityResult does nothing and the saved state records
                    // that no picker was started; the activity stays open to show the dialog.
                    wasActivityFound = false;
                    String message = getAlertMessage(action);
                    showAlertDialog(message);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // On recreation this flag, together with action 0, sets hasPendingResult.
        outState.putBoolean("TagsActivity:savedWasActivityFound", wasActivityFound);

    }
}
