/*
 * Hides conversation messages by starting a system service with a hide intent, then shows a
 * snackbar with an undo button and records the message id in memory. If the user taps undo, the
 * callback unhides the message and reloads it in the view at the remembered position. If the
 * snackbar is removed any other way, the menu item's action is launched for the message that is
 * still hidden. A callback's state can be saved to a Bundle and rebuilt through restoreHide, which
 * reads the same keys.
 */
package app.compose;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import app.conversation.ConversationMessage;
import app.intent2.DeleteIntents;
import com.google.common.base.Preconditions;
import app.log.Logger;
import app.log.NotificationHelper;
import app.resources.StringIds;

import app.snackbar.SnackBarHost;

import com.garrobex.emailviews.ui.AbstractConversationViewFragment;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Manages hidden messages and the alerts that can restore them.
 */
public class HideController {
    private AbstractConversationViewFragment view;
    private SnackBarHost host;
    /**
     * Ids hidden so far. launchItem and unhideMessage act only on ids still in this set, so
     * removing an id through unmarkHidden or retainHidden turns both of them into no-ops for that
     * message.
     */
    private Set<Long> hiddenIds = new HashSet<Long>();
    private Activity activity;
    /**
     * Each hide overwrites this value, and unhideMessage passes it back to the view.
     */
    private int position;
    private static final String newline = System.getProperty("line.separator");

    public HideController(SnackBarHost host, AbstractConversationViewFragment view) {
        this.host = host;
        this.view = view;
        this.activity = host.getActivity();
    }

    private class AlertCallback implements app.snackbar.AlertCallback {
        MenuItemDetails item;
        long messageId;
        String uri;
        /**
         * Set once undo is tapped, so the later removal of the same alert does not launch the
         * item.
         */
        boolean dismissed;

        public AlertCallback(MenuItemDetails item, String uri, long messageId) {
            this.item = item;
            this.uri = uri;
            this.messageId = messageId;
        }

        @Override
        public void saveState(Bundle state) {
            // These keys must match the ones read in restoreHide.
            state.putParcelable("hc_menu_item_detailes", item);
            state.putLong("hc_message_id", messageId);
            state.putString("hc_uri", uri);
        }

        @Override
        public void onAlertRemoved(Alert alert,
                                   AlertListener.RemovalReason reason) {
            // Any removal that was not preceded by an undo tap counts as confirming the hide.
            if (!dismissed) {
                launchItem(item, messageId);

            }
        }

        @Override
        public void onAlertEvent(Alert alert, AlertListener.AlertEvent event) {
            dismissed = true;
            unhideMessage(uri, messageId);
            host.dismissAlert();
        }

        @Override
        public void onAlertShown(Alert alert) {
        }
        
    }

    private void launchItem(MenuItemDetails item, long messageId) {
        // Skipped if the id was already unhidden or dropped by unmarkHidden or retainHidden.
        if (hiddenIds.contains(messageId)) {
            Intent intent = item.getIntent();
            boolean startAsService = item.isStartAsService();
            // Items with no intent, or flagged to start as a service, launch themselves. Otherwise
            // the intent is rebuilt by DeleteIntents and started as a foreground service under the
            // profile carried in its extra, falling back to the current profile when that extra is
            // absent.
            if (intent == null || startAsService) {
                item.launchItem(activity);
            } else {
                Context applicationContext = activity.getApplicationContext();
                Intent newIntent = DeleteIntents.buildDeleteIntent(intent, applicationContext);
                ProfileValue profile = newIntent.getParcelableExtra("item_profile_value");
                if (profile == null) {
                    profile = ProfileManager.getCurrentProfile(activity);
                }
                ProfileManager.startForegroundService(activity, profile, newIntent);
            }
        }
    }

    /**
     * @param uri the uri of the conversation to hide
     * @return an {@link Intent} for the SystemStateIntentService that hides the given uri.
     */
    private Intent buildHideIntent(String uri) {
        // Both intent builders reject a null or empty uri with Guava exceptions before any intent
        // is created.
        Preconditions.checkNotNull(uri);
        com.google.common.base.Preconditions.checkArgument(uri.length() > 0);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garrobex.infrastructure",
                "com.garrobex.pim.providers.SystemStateIntentService"));
        intent.putExtra("uris", new String[] { uri });
        intent.setAction("com.garrobex.action.Hide");
        return intent;
    }

    /**
     * @param uri the uri of the conversation to unhide
     * @return an {@link Intent} for the SystemStateIntentService that unhides the given uri.
     */
    private Intent buildUnhideIntent(String uri) {
        Preconditions.checkNotNull(uri);
        com.google.common.base.Preconditions.checkArgument(uri.length() > 0);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.garrobex.infrastructure",
                "com.garrobex.pim.providers.SystemStateIntentService"));
        intent.putExtra("uris", new String[] { uri });
        intent.setAction("com.garrobex.action.UnHide");
        return intent;
    }

    private void hideMessage(String message, String buttonText, String uri, MenuItemDetails item,
            long messageId) {
        // The snackbar, the id tracking and the view update all run only after the service has
        // started. On a SecurityException the user sees a toast and nothing is recorded.
        boolean started = tryStartService(buildHideIntent(uri));
        if (started) {
            host.showSnackBar(message, buttonText, new AlertCallback(item, uri, messageId));
            hiddenIds.add(messageId);
            // Saved so that unhideMessage can reload the message at the same place.
            position = view.getPositionForMessage(messageId);
            view.onMessageSelected(messageId);
        }
    }

    private boolean tryStartService(Intent startIntent) {
        try {
            // Only SecurityException is caught here; any other failure propagates to the caller.
            NotificationHelper.startForegroundServiceSafely(activity, startIntent);
            return true;
        } catch (SecurityException se) {
            Logger.error("HideController", se,
                    "no permission to start service %s", startIntent);
            String text = activity.getString(StringIds.SERVICE_START_PERMISSION_ERROR);
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private static void appendTruncated(StringBuilder sb, String s) {
        // Callers pass only strings longer than 60 characters, so the substring stays in range and
        // the appended text is 63 characters long.
        sb.append(s.substring(0, 60));
        sb.append("...");
    }

    private void unhideMessage(String uri, long messageId) {
        if (hiddenIds.contains(messageId)) {
            // The id is removed before the service call, so the message counts as visible even if
            // starting the unhide service fails.
            hiddenIds.remove(messageId);
            tryStartService(buildUnhideIntent(uri));
            view.onMessageLoaded(messageId, position);
        }
    }

    public int getHiddenCount() {
        return hiddenIds.size();
    }

    public Set<Long> getHiddenIds() {
        // Returns the live set, so any change a caller makes alters this controller's state.
        return hiddenIds;
    }
    
    /**
     * Example: a 75-character subject and a 20-character preview produce the first 60 subject
     * characters plus "...", a line separator, the preview, another separator, and then the
     * hidden-message text. A null or empty subject or preview is skipped along with its separator.
     */
    public void hideItemWithPreview(ConversationMessage message,
            MenuItemDetails snoozeItem) {
        String sub = message.subject;
        String preview = message.bodyPreview;
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(sub)) {
            if (sub.length() > 60) {
                appendTruncated(sb, sub);
            } else {
                sb.append(sub);
            }
            sb.append(newline);
        }
        if (!TextUtils.isEmpty(preview)) {
            if (preview.length() > 60) {
                appendTruncated(sb, preview);
            } else {
                sb.append(preview);
            }
            sb.append(newline);
        }
        String string = activity.getString(StringIds.MESSAGE_HIDDEN);
        sb.append(string);
        hideMessage(sb.toString(), activity.getString(StringIds.UNDO), message.entityUri.toString(),
                snoozeItem, message.getId());
    }

    public boolean isHidden(long messageId) {
        return hiddenIds.contains(messageId);
    }

    public void unmarkHidden(long messageId) {
        hiddenIds.remove(messageId);
    }

    /**
     * Rebuilds a hide from a Bundle written by AlertCallback.saveState, starting the hide service
     * again and showing a fresh snackbar.
     */
    public void restoreHide(String message, String hideActionTitle, Bundle hideDetails) {
        MenuItemDetails item = hideDetails.getParcelable("hc_menu_item_detailes");
        long messageId = hideDetails.getLong("hc_message_id");
        String hiddenUri = hideDetails.getString("hc_uri");
        hideMessage(message, hideActionTitle, hiddenUri, item, messageId);
    }

    public void retainHidden(Set<Long> newHiddenIds) {
        // Keep only the ids that are also in the given set.
        Iterator<Long> iter = hiddenIds.iterator();
        while (iter.hasNext()) {
            long id = iter.next();
            // Passing an empty set clears every hidden id.
            if (!newHiddenIds.contains(id)) {
                iter.remove();
            }
        }
    }
}
