package app.bootstrap;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

import app.hubitem.ActionCallbacks;
import app.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hides hub items by uri through an intent service, shows an undo bar for the hide, and retries
 * oversized requests in smaller halves.
 */
public class HideUtils {

    private Context context;
    private final SettingsPreferences settings;
    private HideUndoListener undoListener;

    public HideUtils(final Context context, final SettingsPreferences settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Each non-empty text adds one line to sb. A null or empty text adds nothing. mimeType must be
     * non-null whenever primaryText is non-empty.
     */
    private void appendSnippet(final String mimeType, final String primaryText, final String secondaryText, StringBuilder sb) {
        if (primaryText != null && !primaryText.isEmpty()) {
            // Show the snippet.
            String displayText;
            // For these conversation types, everything up to and including the first comma is
            // dropped. For example, "a, b, c" becomes " b, c" with its leading space kept.
            if (mimeType.equals("vnd.android.cursor.item/vnd.bb.email-conversation") || mimeType.startsWith("vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification") && mimeType.endsWith(".conversation")) {
                // Drop everything up to and including the first comma.
                int prefixPos = primaryText.indexOf(",");
                if (prefixPos != -1) {
                    displayText = primaryText.substring(prefixPos + 1);
                } else {
                    displayText = primaryText;
                }
            } else {
                displayText = primaryText;
            }
            // Text over 60 characters becomes its first 60 plus "...", so a 75-character text
            // shows as 63 characters.
            displayText = displayText.length() > 60 ? displayText.substring(0, 60) + "..." : displayText;
            sb.append(displayText);
            sb.append(System.getProperty("line.separator"));
        }
        if (null != secondaryText && !secondaryText.isEmpty()) {
            String displayText = secondaryText.length() > 60 ? secondaryText.substring(0, 60) + "..." : secondaryText;
            sb.append(displayText);
            sb.append(System.getProperty("line.separator"));
        }
    }

    private int hideItemsForProfile(Map<Long, ArrayList<MenuItemDetails>> byProfile, Long profileValue, HashMap<Long, List<String>> hiddenUris) {
        ArrayList<MenuItemDetails> profileItems = byProfile.get(profileValue);
        // The returned count includes items whose intent has no data uri, so it can exceed the
        // number of uris actually hidden.
        int numberItems = profileItems.size();
        final ArrayList<String> uris = new ArrayList<>();
        for (MenuItemDetails details : profileItems) {
            final Intent intent = details.getIntent();
            if (intent.getData() != null) {
                uris.add(intent.getData().toString());
            }
        }
        hiddenUris.put(profileValue, uris);
        // Each profile's hide intent is sent at once, before the undo bar is shown.
        sendHideIntent(ProfileValue.of(profileValue), uris, false);
        return numberItems;
    }

    @SuppressLint("UseSparseArrays")
    private Map<Long, ArrayList<MenuItemDetails>> groupByProfile(MenuItemDetails menuItemdetails) {
        // Items with no profile are filed under the current profile. Map keys are profile serial
        // numbers.
        List<MenuItemDetails> menuDetails = menuItemdetails.getMultiSelectItems();

        Map<Long, ArrayList<MenuItemDetails>> byProfile = new HashMap<Long, ArrayList<MenuItemDetails>>();
        for (MenuItemDetails details : menuDetails) {
            ProfileValue key = details.getProfile();
            if (key == null) {
                key = ProfileManager.getCurrentProfile(this.context);
            }

            if (byProfile.containsKey(key.serialNumber)) {
                byProfile.get(key.serialNumber).add(details);
            } else {
                ArrayList<MenuItemDetails> newList = new ArrayList<MenuItemDetails>();
                newList.add(details);
                byProfile.put(key.serialNumber, newList);
            }
        }
        return byProfile;
    }

    @SuppressLint("UseSparseArrays")
    private void hideItem(final ActionCallbacks hubController, final Intent deleteIntent, final boolean needsServiceStart, final String uri, final String mimeType, final String primaryText, final String secondaryText, final ProfileValue profile, final boolean sendNow) {
        Preconditions.checkArgument(hubController != null);
        // A new listener replaces any earlier one. The earlier one is not committed here.
        undoListener = new HideUndoListener(settings, context);

        // Generate notification text.
        StringBuilder layoutText = new StringBuilder();
        appendSnippet(mimeType, primaryText, secondaryText, layoutText);
        String toastText = layoutText.append(context.getResources().getString(R.string.hide_undo_message)).toString();

        ArrayList<String> uris = new ArrayList<String>(1);
        uris.add(uri);

        // Send the hide intent.
        if (sendNow) {
            // With sendNow false, nothing is hidden yet. The uri is still recorded so undo and
            // restore see it.
            sendHideIntent(profile, uris, false);
        }
        HashMap<Long, List<String>> hiddenUris = new HashMap<Long, List<String>>();
        hiddenUris.put(profile.serialNumber, uris);
        // This adds the profile as an extra on the caller's intent object itself.
        deleteIntent.putExtra("item_profile_value", profile);
        showUndoBar(hubController, hiddenUris, toastText.toString(), deleteIntent, needsServiceStart);
    }

    private void showHideUndo(final PerspectiveView perspectiveView, final HashMap<Long, List<String>> hiddenUris, final String layoutString, final MenuItemDetails menuItemDetails) {
        undoListener.setHiddenUris(hiddenUris);
        undoListener.setMenuItemDetails(menuItemDetails);
        undoListener.setHubController(perspectiveView);
        perspectiveView.showPrompt(layoutString, context.getResources().getString(R.string.hide_undo), undoListener);
    }

    private void showUndoBar(final ActionCallbacks hubController, final HashMap<Long, List<String>> hiddenUris, final String layoutString, final Intent intent, final boolean needsServiceStart) {
        undoListener.setHiddenUris(hiddenUris);
        undoListener.setIntent(intent);
        undoListener.setNeedsServiceStart(needsServiceStart);
        undoListener.setHubController(hubController);
        hubController.showPrompt(layoutString, context.getResources().getString(R.string.hide_undo), undoListener);
    }

    /**
     * On failure, the list is split in half and each half is retried. The second half is sent only
     * if the first half succeeds. Any retry with fewer than 25 uris gives up. For example, 60 uris
     * that fail become 30 and 30, and a 30 that fails again becomes 15, which is refused.
     */
    private boolean sendHideIntent(final ProfileValue profile, final ArrayList<String> uris, final boolean isRetry) {
        if (uris.size() < 25 && isRetry) {
            Logger.error("HideUtils", "Error hiding items exceeded retry attempts. Not retrying.");
            return false;
        }

        final Intent hideIntent = buildHideIntent(uris);
        try {
            ProfileManager.startForegroundService(context, profile, hideIntent);
        } catch (SecurityException e) {
            Logger.error("HideUtils", e, "no permission to start service %s", hideIntent);
            String toastText = context.getString(R.string.commonui_action_failed);
            Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
        } catch (Exception e) {// Handle TransactionTooLargeException.
            // A single uri cannot be split further, so the request fails here.
            if (uris.size() == 1) {
                Logger.error("HideUtils", e, "error hiding item");
                return false;
            }

            Logger.warn("HideUtils", e, "Error hiding items possible TransactionTooLargeException?, reducing uris and retrying");
            // For an odd size, the first half is the smaller one. For example, 7 splits into 3 and
            // 4.
            if (sendHideIntent(profile, new ArrayList<String>(uris.subList(0, uris.size() / 2)), true)) {
                return sendHideIntent(profile, new ArrayList<String>(uris.subList(uris.size() / 2, uris.size())), true);
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the same halving retry and the same 25-uri floor as sendHideIntent.
     */
    private boolean sendUnhideIntent(final ProfileValue profile, final ArrayList<String> uris, final boolean isRetry) {
        if (uris.size() < 25 && isRetry) {
            Logger.error("HideUtils", "Error unhiding items exceeded retry attempts. Not retrying.");
            return false;
        }

        final Intent unhideIntent = buildUnhideIntent(uris);
        try {
            ProfileManager.startForegroundService(context, profile, unhideIntent);
        } catch (SecurityException e) {
            Logger.error("HideUtils", e, "no permission to start service %s", unhideIntent);
            String toastText = context.getString(R.string.commonui_action_failed);
            Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Handle TransactionTooLargeException.
            if (uris.size() == 1) {
                Logger.error("HideUtils", e, "error unhiding item");
                return false;
            }
            Logger.warn("HideUtils", e, "Error unhiding items possible TransactionTooLargeException?, reducing uris and retrying");
            if (sendUnhideIntent(profile, new ArrayList<String>(uris.subList(0, uris.size() / 2)), true)) {
                return sendUnhideIntent(profile, new ArrayList<String>(uris.subList(uris.size() / 2, uris.size())), true);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs the pending action now and drops the listener, so a second call does nothing.
     */
    public void cancelUndo() {
        if (undoListener != null) {
            undoListener.commit();
            undoListener = null;
        }
    }

    /**
     * Hides the item represented by the specified cursor.
     *
     * @param perspectiveView
     *            the perspective for the item.
     * @param cursor
     *            the cursor for the item.
     * @param deleteIntent
     *            the delete intent to use.
     * @param needsServiceStart
     *            true if the delete intent needs to be started as a service
     */
    public void hideFromCursor(final PerspectiveView perspectiveView, final Cursor cursor, final Intent deleteIntent, final boolean needsServiceStart) {
        Preconditions.checkArgument(perspectiveView != null);
        Preconditions.checkArgument(cursor != null);

        // Throws IllegalArgumentException if the cursor lacks any of these columns.
        String uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
        String primaryText = cursor.getString(cursor.getColumnIndexOrThrow("primary_text"));
        String secondayText = cursor.getString(cursor.getColumnIndexOrThrow("secondary_text"));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        ProfileValue profile = ProfileManager.getProfileFromCursor(context, cursor);
        hideItem(perspectiveView, deleteIntent, needsServiceStart, uri, mimeType, primaryText, secondayText, profile, true);
    }

    /**
     * Hides the item represented by the specified menu details.
     *
     * @param perspectiveView
     *            the perspective for the item.
     * @param menuDetails
     *            the details of the selected menu item.
     * @param uri
     *            the uri for the item.
     * @param mimeType
     *            the mime type for the item.
     * @param primaryText
     *            the primary text for the item.
     * @param secondaryText
     *            the secondary text for the item.
     */
    public void hideMenuItem(final PerspectiveView perspectiveView, final MenuItemDetails menuDetails, final String uri, final String mimeType, final String primaryText, final String secondaryText) {
        // The hide intent is sent immediately. Use hideMenuItemFromHub to defer it.
        hideItem(perspectiveView, menuDetails.getIntent(), menuDetails.isStartAsService(), uri, mimeType, primaryText, secondaryText, menuDetails.getProfile(), true);
    }

    /**
     * Hides the item represented by the specified uri.
     *
     * @param perspectiveView
     *            the perspective for the item.
     * @param uri
     *            the uri of the item to hide.
     * @param profile
     *            the profile to use
     */
    public void hideUri(final PerspectiveView perspectiveView, final String uri, final ProfileValue profile) {
        Preconditions.checkArgument(perspectiveView != null);
        ArrayList<String> uris = new ArrayList<String>(1);
        uris.add(uri);
        sendHideIntent(profile, uris, false);
    }

    /**
     * Hides the item represented by the specified menu details from the hub
     * activity.
     *
     * @param hubActivity
     *            the hub activity.
     * @param menuDetails
     *            the details of the selected menu item.
     * @param uri
     *            the uri for the item.
     * @param mimeType
     *            the mime type for the item.
     * @param primaryText
     *            the primary text for the item.
     * @param secondaryText
     *            the secondary text for the item.
     * @param sendNow
     *            true if the hide intent should be sent immediately
     */
    public void hideMenuItemFromHub(final ActionCallbacks hubActivity, final MenuItemDetails menuDetails, final String uri, final String mimeType, final String primaryText, final String secondaryText,
            final boolean sendNow) {
        // The menu item's own intent becomes the delete intent, and its start-as-service flag
        // decides whether that intent is wrapped when it is started.
        hideItem(hubActivity, menuDetails.getIntent(), menuDetails.isStartAsService(), uri, mimeType, primaryText, secondaryText, menuDetails.getProfile(), sendNow);
    }

    /**
     * Hides all the items represented by the specified multi select menu
     * details.
     *
     * @param perspectiveView
     *            the perspective for the item.
     * @param menuDetails
     *            the multiselect item to hide.
     */
    @SuppressLint("UseSparseArrays")
    public void hideMultiple(final PerspectiveView perspectiveView, final MenuItemDetails menuDetails) {
        Preconditions.checkNotNull(perspectiveView);
        Preconditions.checkNotNull(menuDetails);
        Preconditions.checkNotNull(menuDetails.getMultiSelectItems());
        Preconditions.checkArgument(!menuDetails.getMultiSelectItems().isEmpty());

        // The listener is created before grouping, because hideItemsForProfile sends the hide
        // intents while the map is being filled.
        undoListener = new HideUndoListener(settings, context);

        Map<Long, ArrayList<MenuItemDetails>> byProfile = groupByProfile(menuDetails);

        HashMap<Long, List<String>> hiddenUris = new HashMap<Long, List<String>>();
        int numberItemsToHide = 0;

        for (Long profileValue : byProfile.keySet()) {
            numberItemsToHide += hideItemsForProfile(byProfile, profileValue, hiddenUris);
        }

        // The count covers all selected items, including those without a data uri.
        String toastText = String.format(context.getResources().getString(R.string.delete_multi_select_message), numberItemsToHide);

        // The listener gets menuItemDetails and no intent, so commit or removal goes through the
        // menu-item branch of HideUndoListener.
        showHideUndo(perspectiveView, hiddenUris, toastText.toString(), menuDetails);
    }

    /**
     * Creates an intent to hide the specified uris.
     *
     * @param uris
     *            the uris to hide.
     * @return an intent to hide the specified uris.
     */
    Intent buildHideIntent(final ArrayList<String> uris) {
        // The uris travel as a String[] extra. A large array can make the start call throw, which
        // the halving retry in sendHideIntent handles.
        final Intent hideIntent = new Intent();
        hideIntent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.providers.SystemStateIntentService"));
        hideIntent.putExtra("uris", uris.toArray(new String[uris.size()]));
        hideIntent.setAction("com.garrobex.action.Hide");
        return hideIntent;
    }

    /**
     * Creates an intent to unhide the specified uris.
     *
     * @param uris
     *            the uris to unhide.
     * @return an intent to unhide the specified uris.
     */
    Intent buildUnhideIntent(final ArrayList<String> uris) {
        final Intent unhideIntent = new Intent();
        unhideIntent.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.providers.SystemStateIntentService"));
        unhideIntent.putExtra("uris", uris.toArray(new String[uris.size()]));
        unhideIntent.setAction("com.garrobex.action.UnHide");
        return unhideIntent;
    }

    /**
     * State is read or written only while an undo listener exists.
     */
    public void restoreState(Bundle state) {
        if (undoListener != null) {
            undoListener.restoreState(state);
        }
    }

    public void saveState(Bundle state) {
        if (undoListener != null) {
            undoListener.storeState(state);
        }
    }

    /**
     * Unhides the specified uris.
     *
     * @param perspectiveView
     *            the perspective.
     * @param uris
     *            the uris to unhide.
     * @param profile
     *            the profile to use
     */
    public void unhideUris(final PerspectiveView perspectiveView, final String[] uris, final ProfileValue profile) {
        Preconditions.checkArgument(perspectiveView != null);
        Preconditions.checkNotNull(uris);
        Preconditions.checkArgument(uris.length > 0);

        // The array is copied into a new list so the retry path can take sublists of it.
        sendUnhideIntent(profile, new ArrayList<String>(Arrays.asList(uris)), false);
    }
}
