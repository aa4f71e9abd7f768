package app.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;

import com.garrobex.emailviews.ui.Dimens;
import com.garrobex.hub.R;

import app.log.Logger;
import app.imaging.ContactAvatarGenerator;

/**
 * Draws letter tiles for contacts, cropped to a circle.
 */
public class LetterTileProvider extends ContactAvatarGenerator {
    /**
     * Crops the centred square of the bitmap to a circle whose diameter is the shorter side.
     * Returns null for a null bitmap. For example, 100x60 gives x = 20 and a 60x60 result.
     */
    public static Bitmap makeCircular(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int x = 0;
        int y = 0;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w >= h) {
            x = w/2 - h/2;
            w = h;
        } else {
            y = h/2 - w/2;
        }
        Bitmap circular = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circular);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int colour = Color.BLACK;
        paint.setColor(colour);
        float radius = w/2;
        canvas.drawCircle(radius, radius, radius, paint);
        // SRC_IN keeps only the bitmap pixels that fall inside the black circle drawn just before,
        // so the circle must be drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Shift the source so that its centre lands in the square
        canvas.drawBitmap(bitmap, -x, -y, paint);
        return circular;
    }

    public LetterTileProvider(Context context) {
        super(context);
        defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.commonui_ic_person_black_24dp);
    }

    /**
     * Returns null when getBitmap gives no bitmap (zero width or height). A letter result is
     * cropped to a circle, while the default avatar result stays the full bitmap.
     */
    public Bitmap createLetterBitmap(Dimens dimens, String name, String photoUrl) {
        final Bitmap bitmap = getBitmap(dimens, false);
        if (bitmap == null) {
            Logger.warn(TAG, "LetterTileProvider width(%d) or height(%d) is 0 for name %s", dimens.width, dimens.height, name);
            return null;
        }
        // '\uffff' stands for a missing first character
        final char firstChar = TextUtils.isEmpty(name) ? '\uffff' : name.charAt(0);
        canvas.setBitmap(bitmap);

        if (isLetter(firstChar)) {
            // Draw background color.
            canvas.drawColor(getBackgroundColor(photoUrl));

            // Draw the first character in upper case
            letterChars[0] = Character.toUpperCase(firstChar);
            // Scale text by canvas bounds
            textPaint.setTextSize(getTextSize(dimens));

            // Measure the text bounds to centre the letter in the canvas
            textPaint.getTextBounds(letterChars, 0, 1, textBounds);
            float xPos = (dimens.width / 2);
            // Puts the baseline below the centre by half the glyph height, so the glyph sits
            // vertically centred. With height 48 and bounds height 20, yPos is 24 + 10 = 34.
            float yPos = ((dimens.height / 2) + (
                    (textBounds.bottom - textBounds.top) / 2));

            canvas.drawText(letterChars, 0, 1, xPos, yPos, textPaint);
            return makeCircular(bitmap);
        } else {
            // Draw the default avatar if the first character can't be drawn as a letter.
            canvas.drawBitmap(getBitmap(dimens, true), 0, 0, null);
            return bitmap;
        }
    }

}
