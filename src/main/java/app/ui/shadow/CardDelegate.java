/*
 * Members a card host supplies: corner radius, background, padding and whether padding applies.
 */
package app.ui.shadow;

import android.graphics.drawable.Drawable;

public interface CardDelegate {
    float getRadius();

    void setBackground(Drawable drawable);

    boolean isPaddingEnabled();

    void setPadding(int left, int top, int right, int bottom);
}
