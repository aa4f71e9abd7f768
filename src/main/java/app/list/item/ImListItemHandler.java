/*
 * Binds IM message rows on top of StandardListItemHandler. bindListItem reads the row's text,
 * account, MIME type and timestamps from the cursor and builds a DecorSet. It then binds at once,
 * or defers through waitForLayoutThenBind until the avatar width is known. tertiary_text holds
 * JSON naming avatar and preview images; these load through ProfileManager for the row's profile,
 * are scaled to fixed square bounds, and are kept in a per-instance LruCache keyed by URI and
 * size. The bounds are static, so each construction replaces them for every instance.
 */
package app.list.item;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.widget.listview.BBListView;
import com.garrobex.profile.ProfileManager;

import app.attachment3.ProfileValueObserver;
import app.log.Logger;
import app.res2.DimenResources;
import app.settings.ui.OptionFlags;
import app.textstyle.DecorSet;
import app.textstyle.TextRole;
import app.textstyle.TextStyleBuilder;

import state.visitors.CursorVisitor;
import state.visitors.VisitorRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A List Item Handler for IM messages.
 */
public class ImListItemHandler extends StandardListItemHandler {
    
    private static RectF sPreviewBounds;
    private static RectF sAvatarBounds;
    
    // Bitmap cache limited to 1 MB, sized by the bitmaps' byte counts.
    private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes are byte counts, so the 1 MB limit holds, for example, 28 bitmaps of 36,864
            // bytes (96x96 at 4 bytes per pixel) before the least recently used are evicted.
            return value.getByteCount();
        }
    };

    public ImListItemHandler(final Context context, final OptionFlags options) {
        super(context, options);
        // Dimensions come in pixels, and both bounds are squares anchored at the origin.
        final int previewSize = this.context.getResources().getDimensionPixelSize(DimenResources.PREVIEW_SIZE);
        final int avatarSize = this.context.getResources().getDimensionPixelSize(DimenResources.AVATAR_SIZE);
        sPreviewBounds = new RectF(0, 0, previewSize, previewSize);
        sAvatarBounds = new RectF(0, 0, avatarSize, avatarSize);
    }

    @Override
    protected void bindItem(final BBListView.ItemViewHolder holder, final DecorSet iData, final String primary, final String secondary, final String tertiary, final long timestamp, final String mimeType) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder vHolder = (ItemViewHolder) holder;
            final String primaryText = nullToEmpty(primary);
            final String secondaryText = nullToEmpty(secondary);

            // An empty primary text shows the placeholder "New Message".
            vHolder.primaryText.setText(primaryText.isEmpty() ? "New Message" : primaryText);
            // The secondary text is turned into a Spannable fitted to the view's current text
            // size.
            final Spannable preview = getTextFitter(context).createSpannable(secondaryText, vHolder.secondaryText.getTextSize());
            vHolder.secondaryText.setText(preview, TextView.BufferType.SPANNABLE);
            vHolder.secondaryText.setVisibility(View.VISIBLE);

            bindAccountBadge(timestamp, vHolder);

            final TextStyleBuilder style = getTextStyle(iData, TextRole.PrimaryText.getIndex());
            // Flag 4 on the primary-text style selects bold; otherwise the typeface is reset so a
            // recycled view does not stay bold.
            if (style != null && style.hasFlag(4)) {
                vHolder.primaryText.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                vHolder.primaryText.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * The cache key is the full URI plus the requested bounds, so each image and scaled size has
     * its own entry.
     */
    protected Bitmap loadBitmap(final String photoUri, final RectF bounds, final Cursor cursor) {
        final Uri uri = Uri.parse(photoUri);
        // Example: photoUri p with 96x96 bounds gives the key p|96.0x96.0, since RectF sizes are
        // floats.
        final String photoBaseUri = photoUri + "|" + bounds.width() + "x" + bounds.height();
        Bitmap bitmap = bitmapCache.get(photoBaseUri);
        // Only successful decodes are cached, so a URI that fails is tried again on every bind.
        if (bitmap == null) {
            try {
                final long profileId = ProfileManager.getProfileFromCursor(context, cursor).serialNumber;

                final AssetFileDescriptor afd = ProfileManager.openTypedAssetFile(context, profileId, uri, "*/*", null);
                if (afd != null) {
                    try {
                        final InputStream is = afd.createInputStream();
                        try {
                            bitmap = BitmapFactory.decodeStream(is);
                        } finally {
                            // The stream is closed right after decoding; the descriptor is closed
                            // in the finally below.
                            is.close();
                        }
                        if (bitmap != null) {
                            // Scale the bitmap to fit the requested bounds
                            final Matrix matrix = new Matrix();
                            final RectF dst = bounds;
                            final RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            // CENTER keeps the aspect ratio: a 200x100 source in 96x96 bounds
                            // scales by 0.48 to 96x48.
                            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            bitmapCache.put(photoBaseUri, bitmap);
                        }
                    } catch (final IOException e) {
                        Logger.debug("IMListItemHandler", "IOException on createInputStream", e);
                    } finally {
                        try {
                            afd.close();
                        } catch (final IOException e) {
                            Logger.debug("IMListItemHandler", "IOException on close", e);
                        }
                    }
                }
            } catch (final FileNotFoundException e) {
                // Opening failures leave bitmap null, so callers hide the image view.
                Logger.debug("IMListItemHandler", "FileNotFoundException on openAssetFileDescriptor", e);
            }
        }
        return bitmap;
    }

    protected String getJsonField(final String json, final String fieldName) {
        String s = null;
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // Malformed text (e.g. an empty string) and a missing field both throw JSONException,
            // so either case returns null.
            s = jsonObject.getString(fieldName);
        } catch (final JSONException e) {
            Logger.debug("IMListItemHandler", "JSONException on JSONObject", e);
        }
        return s;
    }

    protected void bindTertiaryRow(final Cursor cursor, final DecorSet iData, final ItemViewHolder holder) {
        // Empty tertiary text becomes "", which getJsonField rejects, so both icons end up hidden.
        final String tertiary = nullToEmpty(cursor.getString(cursor.getColumnIndexOrThrow("tertiary_text")));
        bindPrimaryIcon(tertiary, holder.avatarView, cursor, iData);
        bindStatusIcon(tertiary, holder.statusIcon, cursor);
        // Clear the quick action icons
        holder.statusIconsContainer.removeAllViews();
        holder.statusIconsContainer.setVisibility(View.GONE);
    }

    protected void bindPrimaryIcon(final String icons, final ImageView imageView, final Cursor cursor, final DecorSet iData) {
        // A DecorSet icon at offset 0, index 0 takes priority over the JSON avatar path.
        final Drawable avatar = getIcon(iData, 0, 0);
        imageView.setVisibility(View.VISIBLE);
        if (avatar != null) {
            imageView.setImageDrawable(avatar);
        } else {
            final String path = getJsonField(icons, "avatar");
            // A null or empty avatar path hides the view without loading anything.
            if (!TextUtils.isEmpty(path)) {
                final Bitmap bitmap = loadBitmap(path, sAvatarBounds, cursor);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setVisibility(View.GONE);
                    Logger.warn("IMListItemHandler", "Bitmap null for IM list item primary icon, setting visibility to gone");
                }
            } else {
                imageView.setVisibility(View.GONE);
                Logger.warn("IMListItemHandler", "Icon path null for IM list item primary icon, setting visibility to gone");
            }
        }
    }

    protected void bindStatusIcon(final String icons, final ImageView imageView, final Cursor cursor) {
        final String status = getJsonField(icons, "previewIcon");
        if (status != null) {
            final Bitmap statusBitmap = loadBitmap(status, sPreviewBounds, cursor);
            // Set icons
            if (statusBitmap != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(statusBitmap);
            } else {
                imageView.setVisibility(View.GONE);
                Logger.warn("IMListItemHandler", "Bitmap null for IM list item status icon, setting visibility to gone");
            }
        } else {
            imageView.setVisibility(View.GONE);
            Logger.warn("IMListItemHandler", "Icon path null for IM list item status icon, setting visibility to gone");
        }
    }

    @Override
    public void bindCursor(final Cursor cursor, final Object holder) {
        // Same binding path with no selection and no external cache.
        bindListItem(cursor, holder, false, false, null, null);
    }
    
    @Override
    public void bindListItem(final Cursor cursor, final Object holder, final boolean selected, final boolean selAll, final ArrayList<Pair<String, Long>> selected2,
            final LruCache<String, Bitmap> cache) {
        try {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder vHolder = (ItemViewHolder)holder;
                resetViews(vHolder);
                // Badges, categories and graphics are always hidden for IM rows.
                vHolder.badgeContainer.setVisibility(View.GONE);
                vHolder.categoriesView.setVisibility(View.GONE);
                vHolder.graphicsView.setVisibility(View.GONE);

                final boolean topOption = options.isRowsSwapped();
                // With rows not swapped, primary is read from secondary_text and secondary from
                // primary_text; isRowsSwapped reverses this.
                final String topColumn = topOption ? "secondary_text" : "primary_text";
                final String bottomColumn = topOption ? "primary_text" : "secondary_text";
                final String primary = nullToEmpty(cursor.getString(cursor.getColumnIndexOrThrow(bottomColumn)));
                final String secondary = nullToEmpty(cursor.getString(cursor.getColumnIndexOrThrow(topColumn)));
                final String tertiary = nullToEmpty(cursor.getString(cursor.getColumnIndexOrThrow("tertiary_text")));
                // account_id is stored as text; a null or non-numeric value throws
                // NumberFormatException, an IllegalArgumentException, so the catch below skips the
                // rest of the row.
                final long accountId = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("account_id")));
                final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                // The state column supplies the DecorSet lookup's timestamp, while getTimestamp
                // supplies the time passed to bindItem.
                final long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("state"));
                final long time = getTimestamp(cursor);
                // Item type 3 selects the decoration set used for these rows.
                final DecorSet iData = createItemData(context, accountId, mimeType, 3, timestamp);
                if (sAvatarWidth == 0f) {
                    // Initial layout: bind once the view size has been measured.
                    waitForLayoutThenBind(vHolder, iData, primary, secondary, tertiary, time, mimeType);
                } else {
                    bindItem(vHolder, iData, primary, secondary, tertiary, time, mimeType);
                }

                // The tertiary row, priority indicator, profile subscription and visitor are bound
                // even when the main bind is deferred.
                bindTertiaryRow(cursor, iData, vHolder);
                bindPriorityIndicator(cursor, vHolder);
                // The holder is subscribed to profile changes for this row's account.
                ProfileValueObserver.getInstance(context).subscribe(accountId, vHolder);
                CursorVisitor visitor = VisitorRegistry.getVisitor(context, cursor);
                if (visitor != null) {
                    vHolder.applyVisitor(visitor);
                }
            }
        } catch (IllegalArgumentException e) {
            Logger.debug("IMListItemHandler", "IllegalArgumentException", e); 
        }
    }
}
