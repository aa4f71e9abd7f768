/*
 * Base renderer for one widget list row, built from a ContentEntry. createViewEntity picks a
 * template ID for the entry's account and MIME type, checking a shared TemplateCache before
 * querying the current profile's MIME template table. It then fetches the matching DecorSet from
 * DecorCache. Subclasses use that DecorSet with getIconCount, getIconDrawable and
 * populateStatusIcons to fill a RemoteViews, while getDisplayText, getTitle and getDate supply the
 * text.
 */
package app.widget.items;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.garrobex.hub.R;
import com.garrobex.hub.widget.WidgetUtils;
import com.garrobex.profile.ProfileManager;
import com.google.common.base.Preconditions;

import app.log.Logger;
import app.textstyle.DecorCache;
import app.textstyle.DecorContract;
import app.textstyle.DecorIcon;
import app.textstyle.DecorSet;
import app.textstyle.ElementKind;
import app.widget.WidgetRenderer;
import model.widget.ContentEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public abstract class WidgetListItem implements WidgetRenderer {
    /**
     * Supplied by the caller, so one cache can serve many items; its keys come from cacheKey.
     */
    private final TemplateCache templateCache;
    private final Context context;
    private final ContentEntry entry;

    public WidgetListItem(final Context context, final ContentEntry entry, final TemplateCache templateCache) {
        Preconditions.checkNotNull(context);
        this.context = context;

        Preconditions.checkNotNull(entry);
        this.entry = entry;

        Preconditions.checkNotNull(templateCache);
        this.templateCache = templateCache;
    }

    private String cacheKey(String accountId, String mimeType) {
        // Example: account 12 with MIME type text/plain gives the key 12:text/plain.
        return accountId + ":" + mimeType;
    }

    private int getTemplateId(final ContentEntry entry) {
        int templateId = 0;
        String accountId = "";
        String mimeType = "";

        try {
            mimeType = entry.mimeType;

            accountId = Long.toString(entry.accountId);
            String cacheKey = cacheKey(accountId, mimeType);
            // A cached 0 also counts as a hit, so a MIME type without a template is queried only
            // once per cache.
            Integer mimeTypeTemplateId = templateCache.get(cacheKey);
            if (mimeTypeTemplateId != null) {
                templateId = mimeTypeTemplateId;

            } else {

                final String where = String.format(Locale.ROOT, "%s = ? AND %s = ? ",
                        "account_id", "mime_type");
                final String[] selectionArgs = new String[]{accountId, mimeType};

                try (final Cursor c = ProfileManager.queryProfile(context, ProfileManager.getCurrentProfile(context),
                        DecorContract.MimeTemplates.CONTENT_URI, DecorContract.MimeTemplates.PROJECTION,
                        where, selectionArgs, null)) {
                    if (c != null && c.moveToFirst()) {
                        // Column 2 of the template projection holds the template ID; when no row
                        // matches, the ID stays 0.
                        templateId = c.getInt(2);
                    }

                    // Stored even when no row was found, so the 0 result is cached too.
                    templateCache.put(cacheKey, templateId);
                }
            }
        } catch (final IllegalArgumentException e) {
            // A lookup failure is logged, and the method returns whatever templateId holds at that
            // point, which is 0 unless the cache hit set it.
            Logger.error("WidgetAbstractListItem", e, "IllegalArgumentException. templateId: %d mimeType: %s accountId: %s",
                    templateId, mimeType, accountId);
        }

        return templateId;
    }

    private void setIconBitmap(final RemoteViews remoteViews, final int viewId, final Bitmap bitmap) {
        remoteViews.setViewVisibility(viewId, View.VISIBLE);
        remoteViews.setImageViewBitmap(viewId, bitmap);
    }

    protected int getIconCount(final DecorSet decorSet, final int line) {
        Preconditions.checkNotNull(decorSet);
        int iconCount = 0;
        if (decorSet.contains(line, ElementKind.Icon)) {
            iconCount = decorSet.getIcons(line).size();
        }
        return iconCount;
    }

    protected Context getContext() {
        return context;
    }

    protected ContentEntry getItemData() {
        return entry;
    }


    protected Drawable getIconDrawable(final DecorSet decorSet, final int line, final int index) {

        //get the DecorIcon object from DecorSet, pick its Icon object
        Preconditions.checkNotNull(decorSet);

        if (decorSet.contains(line, ElementKind.Icon)) {
            List<DecorIcon> icons = decorSet.getIcons(line);
            // A null list or an index past the end of the list returns null instead of throwing.
            if (null != icons && index < icons.size()) {
                final DecorIcon icon = icons.get(index);
                final Drawable drawable = icon.getIcon();

                if (drawable != null) {
                    return drawable;
                } else {
                    Logger.warn("WidgetAbstractListItem", "drawable is null for position:%d, index:%d", line, index);
                }
            }
        }

        return null;
    }

    protected DecorSet createViewEntity() {
        int templateId = getTemplateId(entry);
        String mimeType = entry.mimeType;

        if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
            // A conversation holding a single message is rendered with a single-message MIME type,
            // and the state mask chooses between the meeting and email variants. Conversations
            // with any other count keep the conversation type.
            if (entry.primaryCount == 1) {
                if ((entry.state & 0x3c001000L) != 0) {
                    mimeType = "vnd.android.cursor.item/vnd.bb.meeting-message";
                } else {
                    mimeType = "vnd.android.cursor.item/vnd.bb.email-message";
                }
            }

        }

        //Looks up the decor set for this entry.
        return DecorCache.get(context, entry.accountId, templateId, mimeType, entry.state);
    }

    public String getDisplayText() {
        String contact = getItemData().primaryText;
        if (TextUtils.isEmpty(contact)) {
            // A null or empty primary text falls back to the title.
            contact = getTitle();
        } else {
            try {
                // Treats a numeric first field before a comma as a count and strips it. Example:
                // "3,Alice" gives "Alice"; "Alice,Bob" fails to parse and is kept whole; "3" has
                // no comma, so indexOf gives -1 and substring(0) keeps "3".
                Integer.parseInt(contact.split(",")[0]);
                contact = contact.substring(contact.indexOf(",") + 1);
            } catch (NumberFormatException e) {
                // Not a count, just use the whole string
            }
        }

        return contact;
    }

    public String getTitle() {
        String title = getItemData().secondaryText;

        return title;
    }

    public String getDate() {
        String date = getItemData().tertiaryText;

        return date;
    }

    protected void populateStatusIcons(final DecorSet metadata, final int line, final RemoteViews remoteViews) {
        Preconditions.checkNotNull(metadata);
        Preconditions.checkNotNull(remoteViews);

        int iconCount = getIconCount(metadata, line);
        //hide icons before finalizing which to show, to avoid ghosting on the layout.
        remoteViews.setViewVisibility(R.id.widget_content_status1_icon, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_content_status2_icon, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_content_status3_icon, View.GONE);

        //check to see if any icons were returned. Icons past the second all go to the third slot.

        if (iconCount > 0) {
            for (int i = 0; i < iconCount; i++) {
                //get the icon, convert to bitmap,assign to the right id.
                Drawable drawable = getIconDrawable(metadata, line, i);
                // A null drawable leaves its slot hidden by the reset above.
                if (drawable != null) {
                    Bitmap bitmap = WidgetUtils.drawableToBitmap(drawable);
                    // Indexes 0 and 1 get their own slots; every later index overwrites slot 3, so
                    // with four icons the fourth one is the one shown there.
                    switch (i) {
                        case 0:
                            setIconBitmap(remoteViews, R.id.widget_content_status1_icon, bitmap);
                            break;
                        case 1:
                            setIconBitmap(remoteViews, R.id.widget_content_status2_icon, bitmap);
                            break;
                        default:
                            setIconBitmap(remoteViews, R.id.widget_content_status3_icon, bitmap);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Plain HashMap from accountId:mimeType keys to template IDs.
     */
    public static class TemplateCache extends HashMap<String, Integer> {

    }
}
