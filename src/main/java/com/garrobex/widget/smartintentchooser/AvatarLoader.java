package com.garrobex.widget.smartintentchooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * Makes a letter avatar for a frequent contact that has no photo: the first letter of the name
 * (or address) on a circle in the contact's colour.
 */
class AvatarLoader {

    static class AvatarSize {
        final int width;
        final int height;
        final float scale;

        AvatarSize(int width, int height, float scale) {
            this.width = width;
            this.height = height;
            this.scale = scale;
        }
    }

    private final Context context;

    AvatarLoader(Context context) {
        this.context = context;
    }

    /**
     * Frequent contacts carry no unread count.
     */
    static int getBadgeCount(Context context, String address) {
        return 0;
    }

    Drawable loadAvatar(AvatarSize size, String name, String address) {
        String source = !TextUtils.isEmpty(name) ? name : (address != null ? address : "");
        int width = Math.round(size.width * size.scale);
        int height = Math.round(size.height * size.scale);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(AccountColors.colorForAccount(context, source));
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        if (!source.isEmpty()) {
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(height / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            String letter = source.substring(0, 1).toUpperCase();
            canvas.drawText(letter, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
