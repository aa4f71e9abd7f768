package app.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.garrobex.emailviews.ui.Dimens;

/**
 * Base of the contact tile makers: the canvas, paint and buffers a tile is drawn with, the tile
 * colour picked from a key, and the blank or default-avatar bitmap of the wanted size.
 */
public class ContactAvatarGenerator {
    protected static final String TAG = "ContactAvatarGenerator";

    private static final int[] TILE_COLORS = {
            0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B, 0xFF6D4C41, 0xFF546E7A};

    protected final Context context;
    /** Set by subclasses; drawn when a name has no letter to show. */
    protected Bitmap defaultAvatar;
    protected final Canvas canvas = new Canvas();
    protected final char[] letterChars = new char[1];
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Rect textBounds = new Rect();

    public ContactAvatarGenerator(Context context) {
        this.context = context;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    protected boolean isLetter(char c) {
        return Character.isLetterOrDigit(c);
    }

    /**
     * The same key always gets the same colour; a null key gets the first one.
     */
    protected int getBackgroundColor(String key) {
        return key == null ? TILE_COLORS[0] : TILE_COLORS[Math.abs(key.hashCode() % TILE_COLORS.length)];
    }

    protected float getTextSize(Dimens dimens) {
        return Math.min(dimens.width, dimens.height) * 0.5f;
    }

    /**
     * A blank bitmap of the size, or with useDefaultAvatar the default avatar scaled to it; null
     * for a zero width or height.
     */
    protected Bitmap getBitmap(Dimens dimens, boolean useDefaultAvatar) {
        if (dimens.width <= 0 || dimens.height <= 0) {
            return null;
        }
        if (useDefaultAvatar && defaultAvatar != null) {
            return Bitmap.createScaledBitmap(defaultAvatar, dimens.width, dimens.height, true);
        }
        return Bitmap.createBitmap(dimens.width, dimens.height, Bitmap.Config.ARGB_8888);
    }
}
