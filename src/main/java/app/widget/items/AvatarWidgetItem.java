/*
 * Draws a widget item's avatar. A decoration icon drawable is used when present. Otherwise an
 * avatar URI read from the item's tertiary JSON text is opened through the item's profile,
 * decoded, scaled to fit a square of the avatar icon size and cached. If that yields no bitmap the
 * image view is hidden, and status icons are filled in either way.
 */
package app.widget.items;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import app.log.Logger;
import app.textstyle.DecorSet;
import app.textstyle.ElementSlot;
import app.solnenia.BitmapLruCache;
import com.garrobex.hub.R;
import com.garrobex.hub.widget.WidgetUtils;
import com.garrobex.profile.ProfileManager;
import com.google.common.base.Preconditions;
import model.widget.ContentEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AvatarWidgetItem extends WidgetListItem {

    /**
     * Belongs to this item instance, so entries are reused only across renders of the same item.
     */
    private final BitmapLruCache avatarCache = new BitmapLruCache();
    private final RectF iconRect;

    public AvatarWidgetItem(final Context context, final ContentEntry item, final WidgetListItem.TemplateCache templates) {
        super(context, item, templates);
        int size = context.getResources().getDimensionPixelSize(R.dimen.commonui_avatar_icon_size);
        iconRect = new RectF(0, 0, size, size);
    }

    private Bitmap loadAvatarBitmap(final String avatarUri, final RectF iconRect) {
        Uri iUri = Uri.parse(avatarUri);
        // URIs that share a last path segment share one cache entry.
        final String key = iUri.getLastPathSegment();
        Bitmap bm = avatarCache.get(key);
        if (bm == null) {
            try {
                final long profileId = getItemData().profileId;
                final AssetFileDescriptor aFD = ProfileManager.openTypedAssetFile(getContext(), profileId,
                        iUri, "*/*", null);
                if (aFD != null) {
                    try (InputStream is = aFD.createInputStream()){
                        bm = BitmapFactory.decodeStream(is);
                        if (bm != null) {
                            Matrix matrix = new Matrix();
                            RectF bmRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
                            // CENTER keeps the aspect ratio and uses the smaller scale: a 200x100
                            // image fitted into a 48x48 rect scales by 0.24 to 48x24, centered.
                            matrix.setRectToRect(bmRect, iconRect, Matrix.ScaleToFit.CENTER);
                            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

                            if (bm != null) {
                                // Only the scaled bitmap is cached; a failed load leaves the cache
                                // untouched, so the next render tries again.
                                avatarCache.put(key, bm);
                            }
                        }
                    }
                    catch (IOException e) {
                        // Errors are logged and not rethrown.
                        Logger.error("BBMListItem", e, "IOException on createInputStream");
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                Logger.error("BBMListItem", fnfe, "FileNotFoundException on openAssetFileDescriptor");
            }
        }
        return bm;
    }

    @Override
    public void updateRemoteViews(final RemoteViews rv, final int resourceId) {
        Preconditions.checkNotNull(rv);
        DecorSet decorationSet = createViewEntity();

        final Drawable drawable = getIconDrawable(decorationSet, 0, 0);
        if (drawable != null) {
            rv.setImageViewBitmap(resourceId, WidgetUtils.drawableToBitmap(drawable));
        } else {
            // With no avatar URI the image view is left as it is; with a URI that fails to load,
            // the view is hidden.
            final String avatarUri = WidgetUtils.getJsonString(getItemData().tertiaryText, "avatar");
            if (avatarUri != null) {
                final Bitmap bitmap = loadAvatarBitmap(avatarUri, iconRect);
                if (bitmap != null) {
                    rv.setImageViewBitmap(resourceId, bitmap);
                } else {
                    rv.setViewVisibility(resourceId, View.GONE);
                }
            }
        }
        populateStatusIcons(decorationSet, ElementSlot.Status2.getIndex(), rv);
    }

    /**
     * Avatar items report no date.
     */
    @Override
    public String getDate() {
        return null;
    }
}
