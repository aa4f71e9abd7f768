/*
 * Launches TagsActivity to pick contacts and routes what comes back to a ResultListener. launch
 * builds the intent through createPickerIntent, registers resultReceiver with
 * LocalBroadcastManager and sets waitingForResult. The receiver accepts only broadcasts that carry
 * this helper's request id and action 0. It then unregisters itself and hands the intent to
 * deliverResult. A result that TagsActivity stored instead of broadcasting is fetched with
 * handleResultById under the same id. deliverResult prefers contact info, then an EXTRA_STREAM
 * array, then the intent's data URI.
 */
package com.garrobex.widget.tags.internal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

public class ActivityHelper {

    /**
     * A random id is made for each helper. It is sent as EXTRA_UUID and compared on return, so
     * broadcasts that answer other helpers are ignored.
     */
    private UUID requestId = UUID.randomUUID();
    private ResultListener listener;
    private boolean waitingForResult = false;
    /**
     * Keeps resultReceiver from being registered twice when launch is called again before a result
     * arrives.
     */
    boolean receiverRegistered = false;

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action 0 is the only action launch sends, so only replies to a picker launch get
            // through.
            if(!matchesRequest(intent, 0)) {
                return;
            }

            // Unregistering before delivery means the receiver handles one result per launch; the
            // next launch registers it again.
            unregisterReceiver(context);
            waitingForResult = false;
            deliverResult(intent);
        }
    };

    public interface ResultListener {
        void onContactInfoReceived(HashMap<Uri, String> contactInfo);
        void onUrisReceived(Collection<Uri> uris);
    }


    private void verifyActivityResolvable(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // Fails fast when the intent resolves to no activity, before any receiver is registered or
        // state changed.
        if(pm.resolveActivity(intent, 0) == null) {
            throw new IllegalArgumentException("App is Missing the tag intent from the Manifest");
        }
    }

    private Intent createPickerIntent(Context context, ProfileValue profileValue, int action) {
        Intent intent = new Intent(context, TagsActivity.class);
        intent.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID", getRequestId());
        intent.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION", action);
        // TagsActivity reads this serial number to open the picker in that profile.
        intent.putExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_PROFILEID", profileValue.serialNumber);
        verifyActivityResolvable(context, intent);
        return intent;
    }

    private void registerReceiver(Context context) {
        if(!receiverRegistered) {
            registerFilter(context, resultReceiver);
            receiverRegistered = true;
        }
    }

    private void registerFilter(Context context, BroadcastReceiver receiver) {
        // TagsActivity sends its broadcast with the Contacts.CONTENT_TYPE data type, and the
        // filter must list that type for the broadcast to match.
        IntentFilter filter = new IntentFilter("com.garrobex.widgets.tagview.internal.activity.BROADCAST");
        try {
            filter.addDataType(ContactsContract.Contacts.CONTENT_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException ex) {
            // A malformed type is only logged, and the receiver is still registered with an
            // action-only filter.
            Log.w("ActivityHelper", ex);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
        // Clearing the flag lets a later registerReceiver call register again.
        receiverRegistered = false;
    }

    private boolean matchesRequest(Intent intent, int action) {
        String id = intent.getStringExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_UUID");
        if (id == null) {
            return false;
        }

        if (!id.equals(getRequestId())) {
            return false;
        }

        // A missing action reads as -1, which never equals the 0 passed in, so such a broadcast is
        // rejected.
        return action == intent.getIntExtra("com.garrobex.widgets.tagview.internal.activity.EXTRA_ACTION", -1);
    }

    //Id that ties broadcast results to this helper
    public String getRequestId() {
        return requestId.toString();
    }

    //Delivers a result that TagsActivity stored as pending instead of broadcasting it
    public void handleResultById(String requestId) {
        // takePendingResult removes the entry, so a second call with the same id only logs a
        // warning.
        Intent intent = TagsActivity.takePendingResult(requestId);
        if (intent == null) {
            Log.w("ActivityHelper", "Result not found for id " + requestId);
        } else {
            deliverResult(intent);
        }
    }

    void deliverResult(Intent intent) {
        // With no listener set, the result is dropped, not kept for later.
        if(listener == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("PREFERRED_CONTACT_INFO")) {
                HashMap<Uri, String> info = (HashMap<Uri, String>) bundle.getSerializable("PREFERRED_CONTACT_INFO");
                // A null or empty map falls through to the stream check instead of being
                // delivered.
                if (info != null && !info.isEmpty()) {
                    listener.onContactInfoReceived(info);
                    return;
                }
            }
            if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                Parcelable[] uris = intent.getExtras().getParcelableArray(Intent.EXTRA_STREAM);
                if (uris != null) {
                    Collection<Uri> list = new ArrayList<>(uris.length);
                    // Each element is cast to Uri, so an element of another Parcelable type throws
                    // ClassCastException.
                    for (Parcelable uri : uris) {
                        list.add((Uri)uri);
                    }
                    listener.onUrisReceived(list);
                    return;
                }
            }
        }

        // Fallback for a single picked item: the data URI is wrapped in a one-element list. With
        // no data, no listener method is called.
        if (intent.getData() != null) {
            Collection<Uri> list = new ArrayList<>(1);
            list.add(intent.getData());
            listener.onUrisReceived(list);
        }
    }

    //Do we still have a task started?
    public boolean isWaitingForResult() {
        return waitingForResult;
    }

    public void setListener(ResultListener resultListener) {
        this.listener = resultListener;
    }

    /**
     * Throws IllegalArgumentException from createPickerIntent before anything is registered if
     * TagsActivity cannot be resolved.
     */
    public void launch(Context context, ProfileValue profileValue, boolean allowMultiple, boolean accept, String[] mimeTypes, boolean isDarkTheme) {
        Intent intent = createPickerIntent(context, profileValue, 0);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        intent.putExtra("com.garrobex.contacts.extra.ACCEPT_GAL_RESULT", accept);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtra("isDarkTheme", isDarkTheme);
        
        // The receiver is registered before startActivity, so it is in place when the result
        // broadcast is sent.
        registerReceiver(context);

        // Only the receiver clears this flag; a result delivered through handleResultById leaves
        // it set.
        this.waitingForResult = true;
        context.startActivity(intent);
    }


}
