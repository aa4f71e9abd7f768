/*
 * Keeps the pending work behind one hide-with-undo snack bar and carries it out when the bar
 * closes. Callers fill it through the setters with either a pending intent or a menu item, plus
 * the URIs hidden per profile and the controller that acts on them. When the alert is removed, or
 * commit is called, restoreItems launches the pending action through the controller and clears it.
 * An alert event instead drops the pending action and hands each profile's URIs to the controller.
 * storeState and restoreState carry the intent, the service flag and the URI map through a Bundle.
 */
package app.bootstrap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertListener;

import app.hubitem.ActionCallbacks;
import app.intent2.DeleteIntents;
import app.log.Logger;
import filing.AbstractSnackBarCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class HideUndoListener extends AbstractSnackBarCallback {

    /**
     * Keys are profile serial numbers. restoreItems reads only the first key the HashMap iterator
     * yields, so with several profiles which one is used is unspecified.
     */
    private HashMap<Long, List<String>> hiddenUris;
    private final Context context;
    final private SettingsPreferences settings;
    private ActionCallbacks hubController;
    public Intent intent;
    public boolean needsServiceStart;
    private MenuItemDetails menuItemDetails;

    public HideUndoListener(final SettingsPreferences settings, final Context context) {
        this.settings = settings;
        this.context = context;
    }

    /**
     * A pending intent takes priority over menuItemDetails. isMultiMenuItem is true only from
     * commit: for a single-action item with two multi-select entries, commit starts two intents,
     * while onAlertRemoved passes the item to onMenuItemSelected instead.
     */
    private void restoreItems(final boolean isMultiMenuItem) {
        if (intent != null) {
            Long profileId = null;
            if (hiddenUris != null) {
                profileId = hiddenUris.keySet().iterator().next();
            } else {
                profileId = ProfileManager.getCurrentProfile(context).serialNumber;
            }
            // With needsServiceStart the intent is started as-is; otherwise it is wrapped by
            // DeleteIntents.buildDeleteIntent. Clearing intent afterwards stops a second call from
            // starting it again.
            hubController.startIntent(needsServiceStart ? intent : DeleteIntents.buildDeleteIntent(intent, context), true, ProfileValue.of(profileId));
            intent = null;
            hubController = null;
        } else if (menuItemDetails != null) {
            // Safe to call isSingleItem here because this branch requires menuItemDetails to be
            // non-null.
            if (isSingleItem() && isMultiMenuItem) {
                final List<MenuItemDetails> multiSelectMenuItems = menuItemDetails.getMultiSelectItems();
                if (!multiSelectMenuItems.isEmpty()) {
                    for (final MenuItemDetails multiSelectMenuItem : multiSelectMenuItems) {
                        hubController.startIntent(multiSelectMenuItem.isStartAsService() ? multiSelectMenuItem.getIntent() : DeleteIntents.buildDeleteIntent(multiSelectMenuItem.getIntent(), context), true, multiSelectMenuItem.getProfile());
                    }
                } else {
                    menuItemDetails.launchItem(context);
                }
            } else {
                hubController.onMenuItemSelected(menuItemDetails);
            }
            menuItemDetails = null;
        }
    }

    @Override
    public void onAlertRemoved(final Alert alert, final AlertListener.RemovalReason reason) {
        restoreItems(false);
    }

    /**
     * Throws if menuItemDetails is null, so callers must check it first.
     */
    boolean isSingleItem() {
        return menuItemDetails.getAction() == 1;
    }

    public void commit() {
        restoreItems(true);
    }

    @Override
    public boolean equals(final Object o) {
        if (super.equals(o) && o instanceof HideUndoListener) {
            HideUndoListener listener = (HideUndoListener) o;
            // menuItemDetails and hubController take no part in equality, and super.equals must
            // also hold.
            return Objects.equals(listener.hiddenUris, hiddenUris) && Objects.equals(listener.intent, intent) && listener.needsServiceStart == needsServiceStart;
        }
        return false;
    }

    protected void restoreState(final Bundle state) {
        intent = state.getParcelable("delete_intent");
        needsServiceStart = state.getBoolean("delete_needs_service_start");
        // Unchecked cast; the Bundle must hold the map written by storeState.
        hiddenUris = (HashMap<Long, List<String>>) state.getSerializable("hidden_uris");
    }

    protected void storeState(final Bundle outState) {
        outState.putParcelable("delete_intent", intent);
        outState.putBoolean("delete_needs_service_start", needsServiceStart);
        outState.putSerializable("hidden_uris", hiddenUris);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode() * 31 + ((hiddenUris == null) ? 0 : hiddenUris.hashCode());
        hash = 31 * hash + ((intent == null) ? 0 : intent.hashCode());
        return hash;
    }

    public void setIntent(final Intent intent) {
        this.intent = intent;
    }

    public void setHubController(final ActionCallbacks hubController) {
        this.hubController = hubController;
    }

    public void setNeedsServiceStart(final boolean needsServiceStart) {
        this.needsServiceStart = needsServiceStart;
    }

    public void setMenuItemDetails(final MenuItemDetails menuItemDetails) {
        this.menuItemDetails = menuItemDetails;
    }

    public void setHiddenUris(final HashMap<Long, List<String>> hiddenUris) {
        this.hiddenUris = hiddenUris;
    }

    @Override
    public void onAlertEvent(final Alert alert, final AlertListener.AlertEvent event) {
        // Restore the items.
        intent = null;
        // With intent and menuItemDetails cleared, a later onAlertRemoved or commit finds nothing
        // to launch.
        needsServiceStart = false;
        menuItemDetails = null;

        if (hiddenUris != null)
        for (Long profile : hiddenUris.keySet()) {
            final List<String> uriList = hiddenUris.get(profile);
            // Without a controller, each profile's URIs are dropped and only a verbose log with a
            // stack trace is written.
            if (hubController != null) {
                hubController.applyProfile(uriList.toArray(new String[uriList.size()]), ProfileValue.of(profile));
            } else {
                Logger.verbose("HideSnackBarListener", Log.getStackTraceString(new IllegalStateException("HubController cannot be null")));
            }
        }
        // Runs even when hiddenUris is null.
        dismissSnackBar();
    }

}
