/*
 * Reads the hub's display and behaviour settings from the default SharedPreferences and from
 * per-account preference files, returning built-in defaults when a key is absent. Keys come from
 * string resources and are cached in static fields the first time a getter needs them, so all
 * instances share them. Three methods also migrate older stored forms into the current key and
 * write the result back. Each instance additionally owns a lazily created EnabledSettingMonitor
 * and AdConfig, which release detaches.
 */
package com.garrobex.hub.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.intent2.DisplayUtils;
import app.settings.ui.ListDensity;
import app.settings2.EnabledSettingMonitor;

import ads.pool.AdConfig;

import com.garrobex.hub.R;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SettingsPreferences implements EnabledSettingMonitor.EnabledListener {

    /**
     * Resolved lazily from resources and never reset. Because they are static, every instance
     * shares them.
     */
    private static String showPrimaryFirstKey;
    private static String convModeKey;
    private static String accShowSeparateKey;
    /**
     * Both resolve R.string.pref_key_acc_show_in_hub. setAccountShowInHub fills the Alt copy and
     * isAccountShowInHub fills the other, so both methods use the same key.
     */
    private static String accShowInHubKey, accShowInHubKeyAlt;
    private static String showSentKey;
    private static String filedDisplayKey;
    @Deprecated
    private static String condensedListViewKey;
    private static String listViewDisplayKey;
    private static String deleteMessConfirmKey;
    private static String deleteOnKey;
    private static String leftSwipeKey;
    private static String rightSwipeKey;
    private static String accSortOrderKey;
    private static String hubPinchKey;
    /**
     * The allowed persisted pinch values, loaded once from R.array.pref_pinch_list_values.
     */
    private static HashSet<String> pinchValues;
    private static String priorityColorKey;
    private static String convOrderKey;

    private EnabledSettingMonitor settingMonitor;
    /**
     * Cached enabled state, kept current by onEnabledChanged once the monitor exists.
     */
    private boolean settingEnabled;

    private Context context;
    private AdConfig adConfig;

    public SettingsPreferences(Context context) {
        super();
        this.context = context;
    }

    /**
     * Stores the resource default unread-filter value as the pinch mode and returns it. Used on
     * first run and for stored values that match neither array.
     */
    private String storeDefaultPinch(final SharedPreferences dpref) {
        final SharedPreferences.Editor editor = dpref.edit();
        final String def = context.getResources().getString(R.string.pref_unread_filter);
        editor.putString(hubPinchKey, def);
        editor.apply();
        return def;
    }

    /**
     * Resolves list density, migrating the older condensed boolean when no density string is
     * stored. Example: with no density stored and the condensed flag unset or true, CONDENSED is
     * stored and returned; with the flag false, EXPANDED is stored. Either way, the next call
     * takes the fromValue branch.
     */
    private ListDensity getListViewDisplay() {
        // Lazy initialization
        if (listViewDisplayKey == null) {
            listViewDisplayKey = context.getResources().getString(R.string.pref_key_list_view_display);
        }

        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        final String listType = dpref.getString(listViewDisplayKey, "");
        if ("".equals(listType)) {
            if (condensedListViewKey == null) {
                condensedListViewKey = context.getResources().getString(R.string.pref_key_condensed_listView);
            }
            if (dpref.getBoolean(condensedListViewKey, true)) {
                dpref.edit().putString(listViewDisplayKey, ListDensity.CONDENSED.toString()).apply();
                return ListDensity.CONDENSED;
            }

            dpref.edit()
                    .putString(listViewDisplayKey, ListDensity.EXPANDED.toString())
                    .apply();
            return ListDensity.EXPANDED;
        } else {
            return ListDensity.fromValue(listType);
        }
    }

    /**
     * The older flag, read only to migrate it into the filed-display mode; a missing value means
     * true.
     */
    private boolean isShowReadFiled() {
        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        return dpref.getBoolean("pk_show_read_filed", true);
    }

    public boolean isShowSent() {
        SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        if (showSentKey == null) {
            showSentKey = context.getResources().getString(R.string.hub_pref_key_show_sent);
        }
        return dpref.getBoolean(showSentKey, true);
    }

    /**
     * True for every density except EXPANDED, so TIGHT counts as compact.
     */
    public boolean isCompactListView() {
        return getListViewDisplay() != ListDensity.EXPANDED;
    }

    public boolean isNonTightListView() {
        return getListViewDisplay() != ListDensity.TIGHT;
    }

    public boolean isTightListView() {
        return getListViewDisplay() == ListDensity.TIGHT;
    }

    public boolean isShowPrimaryFirst() {
        SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        if (showPrimaryFirstKey == null) {
            showPrimaryFirstKey = context.getResources().getString(R.string.commonui_pref_key_show_primary_first);
        }
        return dpref.getBoolean(showPrimaryFirstKey, true);
    }

    /**
     * The first call creates the monitor and registers this instance as its listener. Later calls
     * return the cached value that onEnabledChanged keeps up to date.
     */
    public boolean isSettingEnabled() {
        if (settingMonitor == null) {
            settingMonitor = new EnabledSettingMonitor(context);
            settingMonitor.addListener(this);
            settingEnabled = settingMonitor.isEnabled();
        }
        return settingEnabled;
    }

    /**
     * Unregisters from the monitor and clears the ad config's listeners. Neither field is reset to
     * null.
     */
    public void release() {
        if (adConfig != null) {
            adConfig.clearListeners();
        }
        if (settingMonitor != null) {
            settingMonitor.removeListener(this);
        }
    }

    @Override
    public void onEnabledChanged(boolean isEnabled) {
        settingEnabled = isEnabled;

    }

    public String getConversationOrder() {
        if (convOrderKey == null) {
            convOrderKey = context.getResources().getString(R.string.pref_key_conv_order);
        }
        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        final String def = context.getResources().getString(R.string.pref_key_conv_order_desc);
        return dpref.getString(convOrderKey, def);
    }

    /**
     * Synchronized so that concurrent first calls share one AdConfig.
     */
    public synchronized AdConfig getOrCreateAdConfig() {
        if (adConfig == null) {
            adConfig = new AdConfig(context);
        }
        return adConfig;

    }

    public enum FiledDisplayMode {
        FOLDER_ONLY,
        FOLDER_HUB_AND_ACCOUNT_VIEWS,
        FOLDER_HUB_AND_ACCOUNT_VIEWS_IF_UNREAD
    }

    /**
     * When nothing is stored, the mode is migrated from the older show-read-filed flag and
     * persisted: true maps to the account-view mode and false to the if-unread mode. A stored
     * string matching neither of those two resources yields FOLDER_ONLY.
     */
    public FiledDisplayMode getFiledDisplayMode() {
        if (filedDisplayKey == null) {
            filedDisplayKey = context.getResources().getString(R.string.pref_key_where_to_show_filed);
        }
        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        String whereToShow = dpref.getString(filedDisplayKey, "");
        if (whereToShow.equals("")) {
            final SharedPreferences.Editor editor = dpref.edit();
            if (isShowReadFiled()) {
                whereToShow = context.getResources().getString(R.string.pref_key_show_filed_in_account_view);
                editor.putString(filedDisplayKey, whereToShow);
                editor.apply();
                return FiledDisplayMode.FOLDER_HUB_AND_ACCOUNT_VIEWS;
            } else {
                whereToShow = context.getResources().getString(R.string.pref_key_show_filed_in_account_view_if_unread);
                editor.putString(filedDisplayKey, whereToShow);
                editor.apply();
                return FiledDisplayMode.FOLDER_HUB_AND_ACCOUNT_VIEWS_IF_UNREAD;
            }
        } else {
            if (whereToShow.equals(context.getResources().getString(R.string.pref_key_show_filed_in_account_view))) {
                return FiledDisplayMode.FOLDER_HUB_AND_ACCOUNT_VIEWS;
            } else if (whereToShow.equals(context.getResources().getString(R.string.pref_key_show_filed_in_account_view_if_unread))) {
                return FiledDisplayMode.FOLDER_HUB_AND_ACCOUNT_VIEWS_IF_UNREAD;
            } else {
                return FiledDisplayMode.FOLDER_ONLY;
            }
        }
    }

    /**
     * True for FOLDER_ONLY as well as FOLDER_HUB_AND_ACCOUNT_VIEWS; only the if-unread mode gives
     * false.
     */
    public boolean isFiledShownInAccountView() {
        return getFiledDisplayMode() != FiledDisplayMode.FOLDER_HUB_AND_ACCOUNT_VIEWS_IF_UNREAD;
    }

    /**
     * Filed messages are left out of the hub and account views when they are to show in their
     * folder only.
     */
    public boolean isExcludeFolderLinks() {
        return getFiledDisplayMode() == FiledDisplayMode.FOLDER_ONLY;
    }

    public String getLeftSwipe() {
        if (leftSwipeKey == null) {
            leftSwipeKey = context.getResources().getString(R.string.pref_key_left_swipe);
        }

        final String def = context.getResources().getString(R.string.pref_key_swipe_delete);

        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        return dpref.getString(leftSwipeKey, def);
    }

    /**
     * Returns a value from pref_pinch_list_values, repairing the stored value first when needed. A
     * stored value already in that set is returned as is, an empty one gets the default, and a
     * value found in the older pinch_list array is mapped by position.
     */
    public String getPinchMode() {
        if (hubPinchKey == null) {
            hubPinchKey = context.getResources().getString(R.string.pref_key_hub_pinch);
        }

        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        final String mode = dpref.getString(hubPinchKey, "");

        if (pinchValues == null) {
            pinchValues = Sets.newHashSet(context.getResources().getStringArray(R.array.pref_pinch_list_values));
        }
        if (pinchValues.contains(mode)) {
            return mode;
        }
        // Here we assume we are upgrading from a version that had the array values of the perference as the
        // persisted values, we now have a new set of persisted values.
        else if (mode.isEmpty()) {
            // first run.
            return storeDefaultPinch(dpref);
        } else {
            // upgrading from previous version that might have pinch list,
            // not values
            final List<String> pinchList = Arrays.asList(context.getResources().getStringArray(R.array.pinch_list));
            if (pinchList.contains(mode)) {
                // converting from the old order values to the new order values.
                int index = pinchList.indexOf(mode);
                final String translatedMode = Arrays.asList(context.getResources().getStringArray(R.array.pref_pinch_list_values)).get(index);
                final SharedPreferences.Editor editor = dpref.edit();
                editor.putString(hubPinchKey, translatedMode);
                editor.apply();
                return translatedMode;
            } else {
                return storeDefaultPinch(dpref);
            }
        }
    }

    public int getPriorityIndicatorColor() {
        if (priorityColorKey == null) {
            priorityColorKey = context.getResources().getString(R.string.pref_key_priority_indicator_color);
        }

        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored colour, the accent colour from DisplayUtils is the default.
        return dpref.getInt(priorityColorKey, DisplayUtils.getAccentColor(context));
    }

    public String getRightSwipe() {
        if (rightSwipeKey == null) {
            rightSwipeKey = context.getResources().getString(R.string.pref_key_right_swipe);
        }
        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        final String def = context.getResources().getString(R.string.pref_key_swipe_snooze);
        return dpref.getString(rightSwipeKey, def);
    }

    public String getAccountSortOrder() {
        if (accSortOrderKey == null) {
            accSortOrderKey = context.getResources().getString(R.string.pref_acc_sort_order);
        }

        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no order has been stored.
        return dpref.getString(accSortOrderKey, null);
    }

    public boolean isConversationMode() {
        if (convModeKey == null) {
            convModeKey = context.getResources().getString(R.string.pref_key_conv_mode);
        }

        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        return dpref.getBoolean(convModeKey, true);
    }

    public boolean isConfirmDeleteMessage() {
        if (deleteMessConfirmKey == null) {
            deleteMessConfirmKey = context.getResources().getString(R.string.pref_key_del_mess_confirm);
        }

        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        return dpref.getBoolean(deleteMessConfirmKey, true);
    }

    /**
     * Per-account settings live in a private preferences file named by the decimal account id, so
     * id 42 uses the file "42". commit writes synchronously, unlike the apply calls elsewhere in
     * this class.
     */
    void setAccountShowInHub(final long accountId, final boolean value) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(String.valueOf(accountId), Context.MODE_PRIVATE).edit();

        if (accShowInHubKeyAlt == null) {
            accShowInHubKeyAlt = context.getString(R.string.pref_key_acc_show_in_hub);
        }
        editor.putBoolean(accShowInHubKeyAlt, value);

        editor.commit();
    }

    public void setAccountSortOrder(final String order) {
        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = dpref.edit();

        if (accSortOrderKey == null) {
            accSortOrderKey = context.getResources().getString(R.string.pref_acc_sort_order);
        }
        // A null order removes the key, but only when one is stored; otherwise the editor is
        // applied with no change.
        if (order != null) {
            editor.putString(accSortOrderKey, order);
        } else if (dpref.getString(accSortOrderKey, null) != null) {
            editor.remove(accSortOrderKey);
        }
        editor.apply();
    }

    public boolean isAccountShowSeparate(final long accountId) {
        final SharedPreferences pref = context.getSharedPreferences(String.valueOf(accountId), Context.MODE_PRIVATE);

        if (accShowSeparateKey == null) {
            accShowSeparateKey = context.getResources().getString(R.string.pref_key_acc_show_separate);
        }

        // An account is shown separately unless its flag was stored as false.
        return pref.getBoolean(accShowSeparateKey, true);
    }

    public String getDeleteOn() {
        if (deleteOnKey == null) {
            deleteOnKey = context.getResources().getString(R.string.pref_key_delete_on);
        }
        final SharedPreferences dpref = PreferenceManager.getDefaultSharedPreferences(context);
        final String def = context.getResources().getString(R.string.pref_key_delete_on_prompt);

        return dpref.getString(deleteOnKey, def);
    }

    public boolean isAccountShowInHub(final long accountId) {
        final SharedPreferences pref = context.getSharedPreferences(String.valueOf(accountId), Context.MODE_PRIVATE);

        if (accShowInHubKey == null) {
            accShowInHubKey = context.getResources().getString(R.string.pref_key_acc_show_in_hub);
        }
        // Defaults to true, so an account that has no preferences file yet still appears in the
        // hub.
        return pref.getBoolean(accShowInHubKey, true);
    }

}
