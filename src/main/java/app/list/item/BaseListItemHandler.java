/*
 * Shared base for list-row binders. Subclasses supply layouts, view holders and cursor binding.
 * This class offers lookups into a DecorSet (icons, descriptions, text styles), SIM subscription
 * labels, and parsing of a system_extras JSON column. Decoration data comes from DecorCache, and
 * release clears it together with the lazily created SimSubscriptionTracker. sCompact and
 * sAvatarWidth are static and shared by every handler; waitForLayoutThenBind defers binding until
 * a row's text view has been measured.
 */
package app.list.item;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.garrobex.widget.listview.BBListView;

import app.intent2.SimSubscriptionTracker;
import app.log.Logger;
import app.settings.ui.OptionFlags;
import app.textstyle.DecorCache;
import app.textstyle.DecorIcon;
import app.textstyle.DecorSet;
import app.textstyle.ElementKind;
import app.textstyle.TextStyleBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseListItemHandler {
    
    /**
     * Set only through setCompactMode and shared by every handler instance.
     */
    protected static boolean sCompact;
    /**
     * Zero until the first measured layout, then the smallest measured text-view width in pixels.
     */
    protected static float sAvatarWidth;

    /**
     * Never assigned in this class; subclasses must set it before waitForLayoutThenBind, which
     * reads isRowsSwapped.
     */
    protected OptionFlags options;
    protected boolean selectionEnabled = false;
    
    /**
     * Created on first use by getPhoneNumber or getSimSlot and dropped by release.
     */
    private SimSubscriptionTracker phoneHelper;

    public static void setCompactMode(final boolean compact) {
        sCompact = compact;
    }

    protected abstract void bindItem(final BBListView.ItemViewHolder holder, final DecorSet iData, final String primary, final String secondary,
            final String tertiary, final long timestamp, final String mimeType);
    
    protected abstract TextView getTextView(final BBListView.ItemViewHolder holder, final boolean firstRow);
    
    protected void waitForLayoutThenBind(final BBListView.ItemViewHolder holder, final DecorSet iData, final String primary, final String secondary,
            final String tertiary, final long timestamp, final String mimeType) {
        // Special case: Initial layouts are performed without an initialized "avatar width",
        // so we must delay creating bitmap decoration data until this has been measured.
        // Use a observer callback to be notified when layout is complete and refetch the "avatar width".
        final TextView tv = getTextView(holder, options.isRowsSwapped());
        // A holder without the requested text view gets no deferred bind at all.
        if (tv == null) {
            return;
        }
        final ViewTreeObserver vto = tv.getViewTreeObserver();
        // A dead observer cannot take listeners, so in that case nothing is bound here.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the callback runs once per call, not on every later layout
                    // pass.
                    tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    final float width = (float) tv.getMeasuredWidth();
                    // Keeps the minimum: from 0, a width of 300 gives 300, then 250 gives 250, and
                    // a later 320 leaves 250.
                    sAvatarWidth = sAvatarWidth != 0f ? Math.min(sAvatarWidth, width) : width;
                    bindItem(holder, iData, primary, secondary, tertiary, timestamp, mimeType);
                }
            });
        }
    }

    public void release() {
        // Clears DecorCache before dropping the tracker; getPhoneNumber and getSimSlot create a
        // new tracker if called afterwards.
        DecorCache.clear();
        if (phoneHelper != null) {
            phoneHelper.release();
            phoneHelper = null;
        }
    }
    
    public abstract int getLayoutResId(final Cursor cursor, final boolean selected, final boolean activated);

    public abstract void bindCursor(final Cursor cursor, final Object holder);

    public int getActionCount(DecorSet decorSet, final int offset) {
        // Returns 0 when the offset holds no icon element.
        if (decorSet.contains(offset, ElementKind.Icon)) {
            final List<?> icons = decorSet.getIcons(offset);
            return icons.size();
        }
        return 0;
    }

    public Drawable getIcon(DecorSet decorSet, final int offset, final int index) {
        Drawable drawable = null;
        if (decorSet.contains(offset, ElementKind.Icon)) {
            // index must lie within the icon list at this offset, or get throws.
            DecorIcon icon = decorSet.getIcons(offset).get(index);
            drawable = icon.getIcon();
            if (drawable != null) {
                // Any color filter on the drawable is cleared before it is handed out.
                drawable.clearColorFilter();
            } else {
                Logger.warn("BaseListItemHandler", "!!!!!! drawable null");
            }
        }
        return drawable;
    }

    public String getItemDescription(DecorSet decorSet, final int offset, final int index) {
        try {
            // An icon description takes priority over a text-style description at the same offset;
            // if neither is present the result is null.
            if (decorSet.contains(offset, ElementKind.Icon)) {
                DecorIcon icon = decorSet.getIcons(offset).get(index);
                return icon.getDescription();
            }
            if (decorSet.contains(offset, ElementKind.TextStyle)) {
                TextStyleBuilder style = decorSet.getTextStyle(offset);
                return style.getDescription();
            }
        } catch (Resources.NotFoundException e) {
            Logger.error("BaseListItemHandler", e, "Error finding resource.");
        }
        return null;
    }

    public TextStyleBuilder getTextStyle(DecorSet decorSet, final int offset) {
        TextStyleBuilder builder = null;
        if (decorSet.contains(offset, ElementKind.TextStyle)) {
            builder = decorSet.getTextStyle(offset);
        }
        return builder;
    }

    protected String getPhoneNumber(final Context context, final int simSubscription) {
        // Returns null unless the device is dual-SIM, without creating a tracker.
        if (!SimSubscriptionTracker.isDualSim(context)) {
            return null;
        }
        if (phoneHelper == null) {
            try {
                phoneHelper = new SimSubscriptionTracker(context);
            } catch (SecurityException e) {
                Logger.error("BaseListItemHandler", e, "Requires android.permission.READ_PHONE_STATE permission");
                // We probably don't have permission to read phone state.
                phoneHelper = null;
                // The tracker stays null after a SecurityException, so each later call tries to
                // create it again.
                return null;
            }
        }
        String subscriptionText = phoneHelper.getDisplayName(simSubscription);
        // A null or empty display name falls back to the carrier name, which may itself be null.
        if (subscriptionText == null || subscriptionText.isEmpty()) {
            subscriptionText = phoneHelper.getCarrierName(simSubscription);
        }
        return subscriptionText;
    }

    protected int getSimSlot(final Context context, final int simSubscription) {
        if (!SimSubscriptionTracker.isDualSim(context)) {
            // -1 covers both a single-SIM device and a tracker that could not be created;
            // otherwise the result is the tracker's getIconTint value.
            return -1;
        }
        if (phoneHelper == null) {
            try {
                phoneHelper = new SimSubscriptionTracker(context);
            } catch (SecurityException e) {
                Logger.error("BaseListItemHandler", e, "Requires android.permission.READ_PHONE_STATE permission");
                // We probably don't have permission to read phone state.
                phoneHelper = null;
                return -1;
            }
        }
        return phoneHelper.getIconTint(simSubscription);
    }

    protected JSONObject parseSystemExtras(final Cursor cursor) {
        JSONObject object = null;
        try {
            final int columnIndex = cursor.getColumnIndex("system_extras");
            // A cursor without the column, or a null value in it, yields null.
            if (columnIndex != -1) {
                final String systemExtras = cursor.getString(columnIndex);
                if (systemExtras != null) {
                    object = new JSONObject(systemExtras);
                    // Unwraps a nested "put" object: {"put":{"a":1}} gives {"a":1}, while {"a":1}
                    // is returned as is. If "put" is not an object, getJSONObject throws and the
                    // outer object is returned.
                    if (object.has("put")) {
                        object = object.getJSONObject("put");
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON leaves object null, so callers get null.
            Logger.error("BaseListItemHandler", e, "Error parsing system extras JSON");
        }
        return object;
    }

    /**
     * The default ignores selection state, recipients and cache and binds the cursor alone.
     */
    public void bindListItem(final Cursor cursor, final Object holder, final boolean selected, final boolean allSelected,
            final ArrayList<Pair<String, Long>> recipients, final LruCache<String, Bitmap> cache) {
        // By default, assume there's no selection and just bind the cursor.
        bindCursor(cursor, holder);
    }
    
    public DecorSet createItemData(Context context, long accountId, String mimeType, int itemType, long timestamp) {
        // Every call goes through DecorCache, keyed by account, item type, MIME type and
        // timestamp.
        return DecorCache.get(context, accountId, itemType, mimeType, timestamp);
    }

    /**
     * Return a holder object that will later be passed to bindCursor to bind values from the cursor.
     *
     * @param view The view, if any, to assist in creating a holder object.
     * @return The view holder object
     */
    public abstract Object createViewHolder(final View view);

    /**
     * Does nothing by default; EmailListItemHandler calls it with a clicked icon's tag.
     */
    public void onRecycle(final Object holder) {

    }

}
