package com.garrobex.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import app.log.Logger;
import app.log.NotificationHelper;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import menu.service.MenuResourceCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable menu entry that wraps a LabeledIntent together with its action, display options and
 * profile. All state crosses a parcel as a single Bundle keyed by the constants below.
 */
public class MenuItemDetails implements Parcelable {
    private static final String HAS_SECONDARY_LABEL = "HAS_SECONDARY_LABEL";
    private static final String SECONDARY_LABEL_RESOURCE = "SECONDARY_LABEL_RESOURCE";
    private static final String SECONDARY_LABEL = "SECONDARY_LABEL";
    static final String MENU_INTENT = "MENU_INTENT";
    static final String MTYPE = "MTYPE";
    static final String M_START_AS_SERVICE = "M_START_AS_SERVICE";
    static final String MULTISELECT_ITEMS = "com.garrobex.menu.service.multiselect";
    static final String M_ALPHABETIC_SHORTCUT = "M_ALPHABETIC_SHORTCUT";
    /**
     * A shortcut of '|' passed to setAlphabeticShortcut is stored as '\0', which means no
     * shortcut.
     */
    private static final char SHORTCUT_EMPTY = '|';
    static final String PROFILE = "PROFILE"; // used to store the serial value of the profile.
    private static final String HAS_PROFILE = "HAS_PROFILE";
    private static final String DO_NOT_MERGE = "DO_NOT_MERGE";
    private static final String SHOW_AS_ACTION = "SHOW_AS_ACTION";
    private static final String MENU_ACTION = "MENU_ACTION";
    private LabeledIntent intent = null;
    private int action;
    private int secondaryLabelResource = 0;
    private CharSequence secondaryLabel = null;
    private int showAsAction = 0;
    private int mType = 0x01;
    private boolean startAsService = false;
    private char alphabeticShortcut = '\0';
    private MenuItemListeners listeners = new MenuItemListeners();
    // if null no profile to be set
    private ProfileValue profile = null;
    private boolean doNotMerge = false;

    // A filter that is applied to menu items.
    public interface MenuItemFilter {
        // Returns true if this filter would like to handle the menu item.
        boolean matches(MenuItemDetails menuItemDetails);
    }

    /**
     * Standard creator object using an instance of this class to create new instances.
     */
    public static final Parcelable.Creator<MenuItemDetails> CREATOR =
            new Parcelable.Creator<MenuItemDetails>() {
                public MenuItemDetails createFromParcel(Parcel in) {
                    return new MenuItemDetails(in);
                }

                public MenuItemDetails[] newArray(int size) {
                    return new MenuItemDetails[size];
                }
            };

    /**
     * Creates a MenuItemDetails targetting the given intent, in the given action.
     */
    public MenuItemDetails(Intent intent, int action) {
        // Blank source package and no label mark this as an item whose label, icon and secondary
        // label are resolved later from the action by resolveInfrastructureResources.
        this.intent = new LabeledIntent(intent, "", 0, 0);
        this.action = action;
        this.profile = null;
    }

    private boolean isBlank(CharSequence string) {
        return string == null || string.toString().trim().length() == 0;
    }

    /**
     * Combines the two MenuItemDetails if they are the same type of action.
     *
     * @return the combined MenuItemDetails or null if not the same action
     */
    public static MenuItemDetails merge(Context context, MenuItemDetails item1, MenuItemDetails item2) {
        // A null application resource means labels and icons come from the items themselves.
        return mergeWithOptions(context, item1, item2, null, 0, 0);
    }

    /**
     * Combines the two MenuItemDetails if they are the same type of action. The two items must have
     * the same action. If local labels and icons should be used then the applicationResource
     * parameter should be null. If custom labels and icons should be used then the
     * applicationResource parameter should be set with the application's package name and labelId
     * and iconId should be set with values that exist for the application resources.
     *
     * @param context             used to get the source package and label resource from the item1
     *                            and item2
     * @param item1               item to be merged with item2
     * @param item2               item to be merged with item1
     * @param applicationResource the package name of the application that contains resources
     *                            labelId and iconId; if null the resources labelId and iconId are
     *                            ignored and other means are used to get the labels and icons
     * @param labelId             the resource id of the label to be used for the intent; ignoring
     *                            local labels
     * @param iconId              the resource id of the icon to be used for the intent; ignoring
     *                            local icons
     * @return the combined MenuItemDetails or null if not compatible
     */
    public static MenuItemDetails mergeWithOptions(Context context, MenuItemDetails item1, MenuItemDetails item2, String applicationResource, int labelId, int iconId) {

        // Check item actions are the same.
        if (item1.getAction() != item2.getAction()) {
            // Items with different actions never merge, and neither item is changed.
            return null;
        }

        // Two single items become a new item whose intent targets MultiIntentActivity and carries
        // both originals, so launching it launches each one.
        if (!item1.isMultiSelect() && !item2.isMultiSelect()) {
            // Neither item is multi-select, so create a new multi item.
            Intent multiIntent = new Intent("com.garrobex.menu.MultiIntent");
            multiIntent.setClass(context, MultiIntentActivity.class);
            // The trampoline activity finishes at once, so it is kept out of recents.
            multiIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            ArrayList<MenuItemDetails> items = new ArrayList<MenuItemDetails>();
            items.add(item1);
            items.add(item2);
            multiIntent.putParcelableArrayListExtra(MULTISELECT_ITEMS, items);

            final MenuItemDetails menuItem = createMergedItem(context, item1, item2, applicationResource, labelId, null, iconId, multiIntent);

            copyMergedState(menuItem, item1, item2);
            return menuItem;
        } else {
            // At least one item is already multi-select. That existing item is extended in place
            // and returned.
            return mergeItems(item1, item2);
        }
    }

    private static MenuItemDetails mergeItems(MenuItemDetails item1, MenuItemDetails item2) {
        // At least one item is multi-select.
        if (item1.isMultiSelect() && item2.isMultiSelect()) {
            mergeMultiSelectExtras(item1, item2);

            copyMergedState(item1, item1, item2);
            return item1;
        } else if (item1.isMultiSelect()) {
            appendToMultiSelect(item1, item2);

            copyMergedState(item1, item1, item2);
            return item1;
        } else if (item2.isMultiSelect()) {
            appendToMultiSelect(item2, item1);

            copyMergedState(item2, item1, item2);
            return item2;
        }

        // Neither item is multi-select so don't combine.
        return null;
    }

    /**
     * The class loader must be set before reading, or the MenuItemDetails entries in the extras
     * cannot be unmarshalled. The list is removed and put back so the intent holds the extended
     * list.
     */
    private static void mergeMultiSelectExtras(MenuItemDetails item1, MenuItemDetails item2) {
        // Append the multi-select items of item2 to those of item1.
        item1.intent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
        item2.intent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
        ArrayList<MenuItemDetails> multiItemToStart = item1.intent.getParcelableArrayListExtra(MULTISELECT_ITEMS);
        multiItemToStart.addAll(item2.intent.getParcelableArrayListExtra(MULTISELECT_ITEMS));

        item1.intent.removeExtra(MULTISELECT_ITEMS);
        item1.intent.putExtra(MULTISELECT_ITEMS, multiItemToStart);
    }

    /**
     * Listeners and showAsAction come from item1 only; addListeners skips filters already present.
     * The shortcut survives only when both agree: 'r' and 'r' gives 'r', while 'r' and 'd' gives
     * none.
     */
    private static void copyMergedState(final MenuItemDetails mergedItem, final MenuItemDetails item1, final MenuItemDetails item2) {
        //copy the state of the original items
        mergedItem.addListeners(item1.getListeners());
        mergedItem.setShowAsAction(item1.getShowAsAction());

        // Only show shortcut if both items have the same shortcut.
        if (item1.getAlphabeticShortcut() == item2.getAlphabeticShortcut()) {
            mergedItem.setAlphabeticShortcut(item1.getAlphabeticShortcut());
        } else {
            mergedItem.setAlphabeticShortcut('\0');
        }
    }

    /**
     * The appended entry is a reduced copy of the item, not the item itself.
     */
    private static void appendToMultiSelect(MenuItemDetails multiSelectItem, MenuItemDetails item) {
        // Add a copy of the item to the multi-select item's list.
        multiSelectItem.intent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
        ArrayList<MenuItemDetails> multiItemToStart = multiSelectItem.intent.getParcelableArrayListExtra(MULTISELECT_ITEMS);
        multiItemToStart.add(copyItem(item));

        multiSelectItem.intent.removeExtra(MULTISELECT_ITEMS);
        multiSelectItem.intent.putExtra(MULTISELECT_ITEMS, multiItemToStart);
    }

    /**
     * getIntent returns a plain Intent, so the copy starts with a blank source and label and
     * re-resolves them from its action. Only the intent, action, profile and service flag are
     * carried over.
     */
    private static MenuItemDetails copyItem(MenuItemDetails item) {
        final MenuItemDetails result = new MenuItemDetails(item.getIntent(), item.getAction());
        result.setProfile(item.getProfile());
        result.setStartAsService(item.isStartAsService());
        return result;
    }

    /**
     * Acts only while both the source package and the literal label are blank. Once it sets the
     * infrastructure source package, later calls skip the work.
     */
    private void resolveInfrastructureResources(Context context) {
        if (isBlank(intent.getSourcePackage()) && isBlank(intent.getNonLocalizedLabel())) {
            final MenuResourceCache cache = MenuResourceCache.register(context);
            this.intent = new LabeledIntent(this.intent, "com.garrobex.infrastructure", cache.getLabel(context, this.action), cache.getIcon(context, action));
            this.secondaryLabelResource = cache.getSecondaryLabel(context, this.action);
            boolean isInfrastructureRestricted = true;
            Resources res = null;
            try {
                res = context.getPackageManager().getResourcesForApplication(intent.getSourcePackage());
                // If the resources cannot be loaded, the shortcut keeps whatever value it already
                // had.
                isInfrastructureRestricted = false; // no exception so not restricted
            } catch (Exception e) {
                // If we received an exception then we can't get the resources.
                // Service is likely restricted
            }

            // check if the resources where grabbed and we need to set the shortcut
            if (!isInfrastructureRestricted && res != null) {
                // this handles the case with the infrastructure menuItems to check if the shortcut was added. If the case
                // we fixup the shortcut display.
                final int shortcutIDField = cache.getShortcut(context, this.action);
                // The shortcut is the first character of the resource text. An empty text or a
                // non-positive id clears it.
                if (shortcutIDField > 0) {
                    CharSequence shortcut = res.getText(shortcutIDField);
                    // Check the we don't have an infrastructure case with an empty shortcut at it
                    // need to be filtered when used from clients.
                    if (shortcut != null && shortcut.length() > 0) {
                        this.setAlphabeticShortcut(shortcut.charAt(0));
                    } else {
                        this.setAlphabeticShortcut('\0');
                    }
                } else {
                    this.setAlphabeticShortcut('\0');
                }
            }
        }
    }

    /**
     * Label precedence: an explicit application resource first, then a shared literal label, then
     * a shared label resource. Failing all of these, a blank label is later resolved from the
     * action.
     */
    private static MenuItemDetails createMergedItem(Context context, MenuItemDetails item1, MenuItemDetails item2, String applicationResource, int labelId, CharSequence label, int iconId, Intent multiIntent) {
        if (applicationResource != null) {
            if (label != null) {
                return new MenuItemDetails(multiIntent, item1.getAction(), applicationResource, label, iconId);
            } else {
                return new MenuItemDetails(multiIntent, item1.getAction(), applicationResource, labelId, iconId);
            }
        } else if (MenuItemUtils.haveSameSourceAndType(context, item1, item2)) {
            if (MenuItemUtils.haveSameNonLocalizedLabel(item1, item2)) {
                return new MenuItemDetails(multiIntent, item1.getAction(), item1.getSourcePackage(context), item1.getNonLocalizedLabel(), item1.getIconResource(context));
            } else if (MenuItemUtils.haveSameLabelResource(context, item1, item2)) {
                return new MenuItemDetails(multiIntent, item1.getAction(), item1.getSourcePackage(context), item1.getLabelResource(context), item1.getIconResource(context));
            } else {
                // Give the item a new name.
                return new MenuItemDetails(multiIntent, item1.getAction());
            }
        } else {
            // Give the item a new name.
            return new MenuItemDetails(multiIntent, item1.getAction());
        }
    }

    public boolean isStartAsService() {
        return startAsService;
    }

    public String getStringExtra(String key) {
        return intent.getStringExtra(key);
    }

    /**
     * Gets the list of MenuItemDetails that represent this MultiSelect item. If this item doesn't
     * represent multiple items then an empty list is returned.
     */
    public List<MenuItemDetails> getMultiSelectItems() {
        // Returns whatever the intent holds under the multi-select key; the list is not copied
        // here.
        if (isMultiSelect()) {
            intent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
            return intent.getParcelableArrayListExtra(MULTISELECT_ITEMS);
        }
        return new ArrayList<MenuItemDetails>(0);
    }

    /**
     * Get the MType. Defaults to 0x01.
     */
    public int getMType() {
        return mType;
    }

    /**
     * true if this item combines multiple actions or multiple accounts.
     */
    public boolean isMultiSelect() {
        // Multi-select is decided only by the intent action, so any item with that action counts,
        // wherever it was built.
        return TextUtils.equals(this.intent.getAction(), "com.garrobex.menu.MultiIntent");
    }

    public Drawable getIcon(Context context) {
        resolveInfrastructureResources(context);
        return intent.loadIcon(context.getPackageManager());
    }

    public CharSequence getLabel(Context context) {
        resolveInfrastructureResources(context);
        return intent.loadLabel(context.getPackageManager());
    }

    /**
     * A literal secondary label wins over the resource. The resource is read from the source
     * package and needs both a non-zero id and a package.
     */
    public CharSequence getSecondaryLabel(Context context) {
        if (this.secondaryLabel != null) {
            return this.secondaryLabel;
        }

        if (secondaryLabelResource != 0 && !TextUtils.isEmpty(this.intent.getSourcePackage())) {
            CharSequence text = context.getPackageManager().getText(intent.getSourcePackage(), secondaryLabelResource, null);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    public void putBundleExtra(String key, Bundle args) {
        this.intent.putExtra(key, args);
    }

    public void putBooleanExtra(String key, boolean value) {
        this.intent.putExtra(key, value);
    }

    /**
     * Mirrors writeToParcel. Keys written only when set fall back to their defaults, and the
     * profile's presence is detected by the PROFILE key.
     */
    public void readFromParcel(Parcel source) {
        Bundle bundle = source.readBundle(getClass().getClassLoader());
        this.intent = (LabeledIntent) bundle.getParcelable(MENU_INTENT);
        this.action = bundle.getInt(MENU_ACTION);
        this.showAsAction = bundle.getInt(SHOW_AS_ACTION);
        this.mType = bundle.getInt(MTYPE);
        this.startAsService = bundle.getBoolean(M_START_AS_SERVICE);
        this.alphabeticShortcut = bundle.getChar(M_ALPHABETIC_SHORTCUT);
        if (bundle.containsKey(PROFILE)) {
            this.profile = ProfileValue.of(bundle.getLong(PROFILE, 0));
        } else {
            this.profile = null;
        }
        this.secondaryLabelResource = bundle.getInt(SECONDARY_LABEL_RESOURCE, 0);
        this.secondaryLabel = bundle.getCharSequence(SECONDARY_LABEL, null);
        this.doNotMerge = bundle.getBoolean(DO_NOT_MERGE, false);
    }

    /**
     * Duplicates are judged by equals, so the same filter is never added twice.
     */
    void addListeners(final List<MenuItemFilter> listeners) {
        for (final MenuItemFilter listener : listeners) {
            if (!this.listeners.getFilters().contains(listener)) {
                this.listeners.addFilter(listener);
            }
        }
    }

    public void setAlphabeticShortcut(char alphaShortcut) {
        if (alphaShortcut == SHORTCUT_EMPTY) {
            this.alphabeticShortcut = '\0';
        } else {
            this.alphabeticShortcut = alphaShortcut;
        }
    }

    /**
     * Label and icon lookups resolve infrastructure resources as a side effect.
     */
    public void addToMenu(final Menu menu, final Context context) {
        MenuItem item = menu.add(getLabel(context));
        item.setIntent(getIntent());

        // Tint the icon white.
        Drawable icon = getIcon(context);
        if (icon != null) {
            // mutate() gives this icon its own state, so the white tint does not spread to other
            // users of the same drawable.
            icon.mutate();
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        item.setIcon(icon);
        item.setShowAsAction(showAsAction);
        item.setOnMenuItemClickListener(new ProfileMenuItemHandler(context, this.startAsService, listeners, this.profile, this));

        item.setAlphabeticShortcut(getAlphabeticShortcut());
    }

    public Intent setComponentClass(Context context, Class<?> clazz) {
        return this.intent.setClass(context, clazz);
    }

    public void setExtrasClassLoader(ClassLoader loader) {
        this.intent.setExtrasClassLoader(loader);
    }

    public char getAlphabeticShortcut() {
        return this.alphabeticShortcut;
    }

    /**
     * The listeners object can be shared with items made by the copy constructor, so the
     * replacement affects those copies too.
     */
    public void replaceListener(MenuItemFilter listener) {
        this.listeners.clearFilters();
        this.listeners.addFilter(listener);
    }

    public boolean getBooleanExtra(String key, boolean defaultValue) {
        return intent.getBooleanExtra(key, defaultValue);
    }

    public void setProfile(ProfileValue profile) {
        this.profile = profile;
    }

    public boolean isDoNotMerge() {
        return this.doNotMerge;
    }

    public void setShowAsAction(final int showAsAction) {
        this.showAsAction = showAsAction;
    }

    public Bundle getExtras() {
        return this.intent.getExtras();
    }

    public void setStartAsService(boolean asService) {
        this.startAsService = asService;
    }

    /**
     * Returns false only when there is no intent. A launch that throws is logged and still returns
     * true.
     */
    public boolean launchItem(Context context) {
        if (this.intent == null) {
            return false;
        }
        try {
            // need to setExtrasClassLoader so that the extras within the bundles are properly unmarshalled.
            this.intent.setExtrasClassLoader(context.getClassLoader());
            if (this.startAsService) {
                if (this.profile != null) {
                    ProfileManager.startForegroundService(context, this.profile, this.getIntent());
                } else {
                    NotificationHelper.startForegroundServiceSafely(context, this.getIntent());
                }
            } else {
                if (this.profile == null) {
                    context.startActivity(this.getIntent());
                } else {
                    ProfileManager.startActivity(context, this.profile, this.getIntent());
                }
            }
        } catch (Exception exception) {
            Logger.error("MenuService", "failed to execute MenuItem", exception);
        }
        return true;
    }

    public int getIconResource(Context context) {
        resolveInfrastructureResources(context);
        return intent.getIconResource();
    }

    public boolean launchItemForResult(Activity context, int requestCode, Bundle options) {
        // A service cannot deliver an activity result, so service items are refused.
        if (this.intent == null || this.startAsService) {
            return false;
        }
        try {
            // need to setExtrasClassLoader so that the extras within the bundles are properly unmarshalled.
            this.intent.setExtrasClassLoader(context.getClassLoader());
            if (this.profile == null) {
                context.startActivityForResult(this.getIntent(), requestCode, options);
            } else {
                ProfileManager.startActivityForResult(context, this.profile, this.getIntent(), requestCode, options);
            }
        } catch (Exception exception) {
            Logger.error("MenuService", "failed to execute MenuItem as activity", exception);
        }
        return true;
    }

    public Intent getIntent() {
        // Return a copy so that callers can't change this item's intent.
        return new Intent(intent);
    }

    public int getLabelResource(Context context) {
        resolveInfrastructureResources(context);
        return intent.getLabelResource();
    }

    public int getAction() {
        return action;
    }

    public CharSequence getNonLocalizedLabel() {
        return intent.getNonLocalizedLabel();
    }

    public List<MenuItemFilter> getListeners() {
        return this.listeners.getFilters();
    }

    /**
     * Hands out a new ProfileValue built from the serial number, never the stored instance.
     */
    public ProfileValue getProfile() {
        if (this.profile == null) {
            return null;
        }
        return ProfileValue.of(this.profile.serialNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Profile, secondary label resource, secondary label and doNotMerge are written only when set.
     * The HAS_* flags are written but not read by readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        data.putInt(SHOW_AS_ACTION, this.showAsAction);
        data.putInt(MENU_ACTION, this.action);
        data.putParcelable(MENU_INTENT, this.intent);
        data.putInt(MTYPE, this.mType);
        data.putBoolean(M_START_AS_SERVICE, this.startAsService);
        data.putChar(M_ALPHABETIC_SHORTCUT, this.alphabeticShortcut);
        if (this.profile != null) {
            data.putBoolean(HAS_PROFILE, true);
            data.putLong(PROFILE, this.profile.serialNumber);
        }
        if (this.secondaryLabelResource != 0) {
            data.putInt(SECONDARY_LABEL_RESOURCE, secondaryLabelResource);
        }
        if (this.secondaryLabel != null) {
            data.putBoolean(HAS_SECONDARY_LABEL, true);
            data.putCharSequence(SECONDARY_LABEL, secondaryLabel);
        }
        if (this.doNotMerge) {
            data.putBoolean(DO_NOT_MERGE, true);
        }
        dest.writeBundle(data);
    }

    public int getShowAsAction() {
        return this.showAsAction;
    }

    public String getSourcePackage(Context context) {
        resolveInfrastructureResources(context);
        return this.intent.getSourcePackage();
    }

    public MenuItemDetails(Intent intent, int action, String src, int labelResId, int iconResId) {
        this.intent = new LabeledIntent(intent, src, labelResId, iconResId);
        this.action = action;
        this.profile = null;
    }

    public MenuItemDetails(Intent intent, int action, String src, CharSequence label, int iconResId) {
        this.intent = new LabeledIntent(intent, src, label, iconResId);
        this.action = action;
        this.profile = null;
    }

    /**
     * Rebuilds the LabeledIntent with whichever label form the source has. The listeners object is
     * shared rather than copied.
     */
    public MenuItemDetails(final MenuItemDetails menuItemDetails) {
        if (menuItemDetails.getNonLocalizedLabel() == null) {
            this.intent = new LabeledIntent(menuItemDetails.intent, menuItemDetails.intent.getSourcePackage(), menuItemDetails.intent.getLabelResource(), menuItemDetails.intent.getIconResource());
        } else {
            this.intent = new LabeledIntent(menuItemDetails.intent, menuItemDetails.intent.getSourcePackage(), menuItemDetails.intent.getNonLocalizedLabel(), menuItemDetails.intent.getIconResource());
        }
        this.action = menuItemDetails.action;
        this.showAsAction = menuItemDetails.showAsAction;
        this.mType = menuItemDetails.mType;
        this.listeners = menuItemDetails.listeners;
        this.startAsService = menuItemDetails.startAsService;
        this.alphabeticShortcut = menuItemDetails.alphabeticShortcut;
        this.profile = menuItemDetails.profile;
        this.secondaryLabel = menuItemDetails.secondaryLabel;
        this.secondaryLabelResource = menuItemDetails.secondaryLabelResource;
        this.doNotMerge = menuItemDetails.doNotMerge;
    }

    protected MenuItemDetails(final Parcel in) {
        readFromParcel(in);
    }
}
