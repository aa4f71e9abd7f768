package com.garrobex.widget.fab;

import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Implements a base {@link android.view.View View} that is used to draw a
 * circular button that can be tapped on.
 */
public abstract class BaseFloatingButton extends View implements View.OnKeyListener {
    /**
     * The Size parameter is used to describe if the button will have its diameter as large or small.
     */
    public static enum Size {
        LARGE,
        SMALL;
    }

    /**
     * Drawable used as a backing source drawn on the button and used as a backing source for the
     * ripple effect.
     */
    private RippleDrawable rippleDrawable;

    /**
     * Stores the current color applied to the surface of the button.
     */
    private int color;

    /**
     * Stores the current highlight color applied to the ripple.
     */
    private int highlightColor;

    /**
     * Expected size, in pixels, of each side of the icon.
     */
    private float iconSize = this.getResources().getDimensionPixelSize(DimenIds.iconSize);

    /**
     * Stores the current icon that is applied to the surface of the button.
     */
    private int icon;

    /**
     * Stores the current color applied to the icon itself.
     */
    private int iconColor;

    /**
     * Paint used to draw the icon on the button.
     */
    private Paint iconPaint;

    /**
     * Bitmap icon for this button. The bitmap contains only the alpha channel of the icon, the icon
     * color is applied on top via the {@code Paint} object.
     */
    private Bitmap iconBitmap;

    /**
     * Stores the current radius value of the button.
     */
    private float buttonRadius;

    /**
     * Main constructor used in the parsing of the XML.
     */
    public BaseFloatingButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Only sets the radius here. The ripple must still be created before the next lines and
        // before any color setter, because they dereference it.
        this.setSize(Size.LARGE);
        this.ensureRipple();

        this.iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The callback lets the ripple request redraws of this view. The ripple only animates
        // because verifyDrawable accepts it.
        this.rippleDrawable.setCallback(this);
        this.rippleDrawable.setState(this.getDrawableState());

        this.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context,
                DrawableIds.buttonStateAnimator));
        this.setClickable(true);
        // Routes key events to onKey, so ENTER acts like a tap.
        this.setOnKeyListener(this);
    }

    /**
     * Builds the ripple only once. The GradientDrawable is passed as content, so it becomes layer
     * 0, which setColorInternal casts back to recolor. The ripple has no separate mask.
     */
    private void ensureRipple() {
        if (this.rippleDrawable == null) {
            GradientDrawable maskDrawable = new GradientDrawable();
            maskDrawable.setColor(ColorStateList.valueOf(this.getResources()
                    .getColor(ColorIds.rippleBackground)));

            this.rippleDrawable = new RippleDrawable(ColorStateList.valueOf(this.getResources()
                    .getColor(ColorIds.rippleColor)), maskDrawable, null);
        }
    }

    /**
     * Helper method to load an icon from the resources.
     * <p>
     * This will decode the bitmap, it will extract only the alpha and then it will discard the
     * old bitmap, freeing the memory for a new one.<br>
     * If the bitmap provided does not have an alpha channel, no icon is set. If the resource
     * cannot be decoded, a default icon is used instead.
     * </p>
     * @param resources The app resources. May be {@code null}, in which case the resources of
     *     this view are used.
     * @param icon Resource with the bitmap that will be used as the surface icon of the button.
     */
    public void loadIcon(Resources resources, int icon) {
        // The previous bitmap is recycled and dropped before decoding, so onDraw never sees a
        // recycled icon.
        if (this.iconBitmap != null) {
            this.iconBitmap.recycle();
            this.iconBitmap = null;
            this.icon = 0;
        }

        if (resources == null) {
            resources = this.getResources();
        }

        // decodeResource returns null when the resource cannot be decoded.
        final Bitmap iconBitmap = BitmapFactory.decodeResource(resources, icon);
        if (iconBitmap != null) {
            // Only the alpha mask is kept, and iconPaint supplies the color at draw time. Without
            // an alpha channel the icon stays null and nothing is drawn, although the resource id
            // is still stored below.
            if (iconBitmap.hasAlpha()) {
                this.iconBitmap = iconBitmap.extractAlpha();
            } else {
                Log.e(CloseableFloatingButton.class.getSimpleName(), "The provided icon does not "
                        + "have an alpha channel");
            }
            // extractAlpha returns a separate bitmap, so the decoded source can be freed in both
            // branches.
            iconBitmap.recycle();
        } else {
            this.iconBitmap = BitmapFactory.decodeResource( resources,
                    IconIds.fallbackIcon).extractAlpha();
        }

        // A size mismatch is only logged. The bitmap is still used and drawn at its own size.
        if (this.iconBitmap != null && (this.iconBitmap.getWidth() != iconSize ||
                this.iconBitmap.getHeight() != iconSize)) {
            Log.d(CloseableFloatingButton.class.getSimpleName(), "The provided icon size is not "
                    + "correct. Each side should be: " + iconSize + " pixels on this device.");
            Log.d(CloseableFloatingButton.class.getSimpleName(), "Provided icon size: " +
                    this.iconBitmap.getWidth() + "x" + this.iconBitmap.getHeight());
        }
        this.icon = icon;
        this.invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        // Keeps the ripple's pressed and focus state in step with the view, so the highlight
        // follows presses.
        this.rippleDrawable.setState(this.getDrawableState());
        super.drawableStateChanged();
    }

    /**
     * Method invoked when the button surface has received an {@link android.view.KeyEvent KeyEvent}.
     */
    protected abstract void onTapped();

    protected float getButtonRadius() {
        return this.buttonRadius;
    }

    /**
     * Method used to retrieve the current color applied to the surface of the button.
     * @return The Integer value of the color currently applied to the surface of the button.
     */
    public int getColor() {
        return this.color;
    }

    /**
     * Method used to retrieve the current highlight color used in the ripple effect of the icon.
     * @return The Integer value of the color applied to the ripple of the button.
     */
    public int getHighlightColor() {
        return this.highlightColor;
    }

    /**
     * Method used to retrieve the current icon drawn on the button.
     * @return The Integer value of the resource that is currently drawn on the button.
     */
    public int getIcon() {
        return this.icon;
    }

    /**
     * Returns the bitmap that is drawn as the icon on the button.
     * @return The current {@code Bitmap} holding the reference to the icon drawn on the button.
     */
    protected Bitmap getIconBitmap() {
        return this.iconBitmap;
    }

    /**
     * Method used to get the current color applied to the icon itself.
     * @return The Integer value of the color applied to the icon itself.
     */
    public int getIconColor() {
        return this.iconColor;
    }

    protected Paint getIconPaint() {
        return this.iconPaint;
    }

    @Override
    public void onDraw(Canvas canvas) {
        this.rippleDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        this.rippleDrawable.draw(canvas);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // ENTER is consumed for every action. DOWN only shows the pressed state. UP releases it,
        // runs performClick, and then onTapped, so click listeners fire before onTapped.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                this.setPressed(true);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                this.setPressed(false);
                this.performClick();
                this.onTapped();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The diameter is truncated to whole pixels. For example, a radius of 28.5 gives 57.
        // EXACTLY takes the parent size even if it is larger, and the outline then centers the
        // circle. UNSPECIFIED falls back to the diameter.
        final int diameter = (int) (this.buttonRadius * 2.0f);
        final int width;
        final int height;
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                width = Math.min(diameter, MeasureSpec.getSize(widthMeasureSpec));
                break;
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                width = diameter;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                height = Math.min(diameter, MeasureSpec.getSize(heightMeasureSpec));
                break;
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            default:
                height = diameter;
        }
        this.setMeasuredDimension(width, height);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Starts the ripple from the touch point instead of the center.
        this.rippleDrawable.setHotspot(event.getX(), event.getY());
        return super.onTouchEvent(event);
    }

    /**
     * Method used to set the default color applied to the surface of the button.
     * @param color Integer representing a {@link android.graphics.Color} value.
     */
    public void setColor(int color) {
        this.color = color;
        this.setColorInternal(color);
    }

    /**
     * Recolors only the ripple content and leaves the stored color untouched. Subclasses can then
     * show a temporary color without losing the configured one.
     */
    protected void setColorInternal(int color) {
        ((GradientDrawable) this.rippleDrawable.getDrawable(0))
                .setColor(ColorStateList.valueOf(color));
        this.invalidate();
    }

    /**
     * Method used to set the highlight color applied to the ripple of the surface.
     * @param highlight Integer value retrieved either through resources of from
     * {@link android.graphics.Color}.
     */
    public void setHighlightColor(int highlight) {
        this.highlightColor = highlight;
        this.setHighlightInternal(highlight);
    }

    /**
     * Like setColorInternal, this changes only the ripple color and not the stored highlight
     * color.
     */
    protected void setHighlightInternal(int color) {
        this.rippleDrawable.setColor(ColorStateList.valueOf(color));
        this.invalidate();
    }

    /**
     * Sets a bitmap icon that will be drawn on the black surface of the button.
     * @param icon Used to retrieve the drawable from the resources.
     */
    public void setIcon(int icon) {
        this.loadIcon(null, icon);
    }

    /**
     * The paint used to set the icon color for, the default, transparent icon drawn on the surface
     * of the button.
     * @param iconColor {@linkplain android.graphics.Color} value to be applied to the icon drawn on
     *                  the surface of the button.
     */
    public void setIconColor(int iconColor) {
        this.iconPaint.setColor(iconColor);
        this.invalidate();
        this.iconColor = iconColor;
    }

    /**
     * Sets the size of the diameter of the button.
     * <p>
     * The radius is taken from the value set in the resources, then a new layout is requested and
     * the outline and the {@code View} are invalidated.
     * </p>
     * @param newSize Loads the diameter size depending on if the size provided is 'large' or 'small'.
     */
    public void setSize(Size newSize) {
        // The dimension resources hold a diameter, so they are halved to get the radius. A null
        // size throws on the switch.
        switch (newSize) {
            case SMALL:
                this.buttonRadius = this.getResources()
                        .getDimensionPixelSize(DimenIds.smallSize) * 0.5f;
                break;
            case LARGE:
            default:
                this.buttonRadius = this.getResources()
                        .getDimensionPixelSize(DimenIds.largeSize) * 0.5f;
        }
        this.requestLayout();
        // Makes the outline provider recompute with the new radius. Otherwise the clip and the
        // shadow keep the old size.
        this.invalidateOutline();
        this.invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this the ripple's invalidations are ignored and its animation does not redraw.
        return who == this.rippleDrawable || super.verifyDrawable(who);
    }
}
