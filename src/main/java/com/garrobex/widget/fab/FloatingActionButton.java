/*
 * A round Android button view that paints a ripple-backed circle with a tinted icon at its center,
 * and can morph into a close look. The constructor reads color, highlight, icon color, icon and
 * size from styled attributes, falling back to resource defaults, then builds the ripple, outline
 * and elevation animator. setCloseState drives the morph: it blends the fill and highlight toward
 * closedColor, onDraw fades and turns the normal icon out while turning a close icon in, and the
 * outline shrinks toward the small radius by the same fraction. Clicks and Enter presses can be
 * routed to package-level handlers.
 */
package com.garrobex.widget.fab;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;

public class FloatingActionButton extends View implements View.OnKeyListener {
    private Paint closePaint;
    private Bitmap closeIcon;
    /**
     * Close fraction set only by setCloseState and not clamped; the arithmetic in onDraw and the
     * outline treats 0 as the normal look and 1 as fully closed.
     */
    private float closeState;
    private int closedColor;

    interface ClickHandler {
        public void onFabClicked(View fab);
    }
    interface KeyHandler {
        public void onFabKey(View fab);
    }

    private RippleDrawable rippleDrawable;
    private Bitmap mIcon;
    private int iconResId;
    private float iconSize;
    /**
     * Holds half of the size dimension, so a radius; onMeasure doubles it and the outline uses it
     * as the corner radius.
     */
    private float diameter;
    private int mColor;
    private int highlightColor;

    private int iconColor;
    private Paint iconPaint;
    private KeyHandler keyHandler;
    private ClickHandler clickHandler;
    private Matrix matrix;

    public static enum Size {
        LARGE, SMALL
    }

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int style) {
        this(context, attrs, style, 0);
    }

    /**
     * Order matters: createRipple must run before setColor and setHighlightColor, which write into
     * rippleDrawable, and iconPaint must exist before setIconColor.
     */
    public FloatingActionButton(Context context, AttributeSet attrs, int style, int res) {
        super(context, attrs, style, res);

        closeState = 0.0f;
        closedColor = getResources().getColor(R.color.fab_closed_state_color);

        iconSize = getResources().getDimensionPixelSize(R.dimen.fab_icon_side);
        TypedArray attributes = null;

        int fabColor = getResources().getColor(R.color.fab_default_color);
        int fabHighlightColor = getResources().getColor(R.color.fab_default_highlight);
        int fabIconColor = getResources().getColor(R.color.fab_default_icon_color);
        int fabIcon = 0;
        int fabSize = 0;

        if (attrs != null) {
            attributes = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton, style, res);
            // Focusability comes straight from the android namespace attribute and defaults to
            // true when absent.
            setFocusable(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android",
                    "focusable", true));
        } else {
            setFocusable(true);
        }
        if (attributes != null) {
            fabColor = attributes.getColor(R.styleable.FloatingActionButton_fabColor, fabColor);
            fabIcon = attributes.getResourceId(R.styleable.FloatingActionButton_fabIcon, 0);
            fabHighlightColor = attributes.getColor(R.styleable.FloatingActionButton_fabHighlightColor,
                    fabHighlightColor);
            fabIconColor = attributes.getColor(R.styleable.FloatingActionButton_fabIconColor,
                    fabIconColor);
            // A value of 1 selects SMALL; 0 or any other value selects LARGE in the switch below.
            fabSize = attributes.getInt(R.styleable.FloatingActionButton_fabSize, 0);
            attributes.recycle();
        }
        createRipple();

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        switch (fabSize) {
            case 1:
                setSize(Size.SMALL);
                break;
            default:
                setSize(Size.LARGE);
                break;
        }
        setColor(fabColor);
        setIcon(fabIcon);
        setHighlightColor(fabHighlightColor);
        setIconColor(fabIconColor);

        // Registering the view as callback lets the ripple's animation invalidate it;
        // verifyDrawable accepts this drawable for that reason.
        rippleDrawable.setCallback(this);
        rippleDrawable.setState(getDrawableState());

        setOutlineProvider(new RoundOutlineProvider());
        setClipToOutline(true);

        int animatedRipple = R.animator.anim;

        // Elevation changes per view state come from the animator resource rather than from code.
        StateListAnimator forElevation = AnimatorInflater.loadStateListAnimator(context, animatedRipple);
        setStateListAnimator(forElevation);

        setClickable(true);
        setOnKeyListener(this);
    }

    public void setColor(int color) {
        mColor = color;
        setColorInternal(mColor);
    }

    public int getColor() {
        return mColor;
    }
    public void setHighlightColor(int color) {
        highlightColor = color;
        setHighlightInternal(highlightColor);
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setIconColor(int color) {
        iconPaint.setColor(color);
        invalidate();
        iconColor = color;
    }

    public int getIconColor() {
        return iconColor;
    }

    public void setIcon(int id) {
        loadIcon(null, id);
    }

    /**
     * Any previous bitmap is recycled first. extractAlpha keeps only the alpha mask, so
     * iconPaint's color tints whatever shape is drawn. A decoded icon without alpha is logged and
     * leaves mIcon null, so no icon is drawn; a null decode, as with the constructor's default id
     * 0, falls back to the bundled add icon. iconResId is set to id in every case.
     */
    public void loadIcon(Resources r, int id) {
        if (mIcon != null) {
            mIcon.recycle();
            mIcon = null;
            iconResId = 0;
        }
        if (r == null) {
            r = getResources();
        }
        Bitmap icon = BitmapFactory.decodeResource(r, id);
        if (icon != null) {
            if (icon.hasAlpha()) {
                mIcon = icon.extractAlpha();
            } else {
                Log.e(FloatingActionButton.class.getSimpleName(),
                        "The provided icon does not have an alpha channel");
            }
            icon.recycle();
        } else {
            mIcon = BitmapFactory.decodeResource(r, R.drawable.ic_add_grey600_24dp).extractAlpha();
        }
        if (mIcon != null) {
            // A wrong size is only logged; the bitmap is not scaled and onDraw centers it at its
            // own size.
            if (mIcon.getWidth() != iconSize || mIcon.getHeight() != iconSize) {
                Log.d(FloatingActionButton.class.getSimpleName(),
                        "The provided icon size is not correct. Each side should be: " +
                                iconSize + " pixels on this device.");
                Log.d(FloatingActionButton.class.getSimpleName(),
                        "Provided icon size: " + mIcon.getWidth() + "x" + mIcon.getHeight());
            }
        }
        iconResId = id;
        invalidate();
    }

    public int getIcon() {
        return iconResId;
    }

    public void setSize(Size size) {
        switch (size) {
            case SMALL:
                // For example, a 56 px dimension stores 28 here, and onMeasure asks for 56 by 56.
                diameter = getResources().getDimensionPixelSize(R.dimen.fab_small_button_diameter) * 0.5f;
                break;
            default:
                diameter = getResources().getDimensionPixelSize(R.dimen.fab_large_button_diameter) * 0.5f;
                break;
        }
        requestLayout();
        invalidateOutline();
        invalidate();
    }

    /**
     * The gradient layer starts with the default color and setColorInternal later reads it back as
     * layer 0; the null guard keeps an existing ripple.
     */
    private void createRipple() {
        if (rippleDrawable == null) {
            GradientDrawable content = new GradientDrawable();
            content.setColor(ColorStateList.valueOf(getResources().getColor(R.color.fab_default_color)));
            rippleDrawable = new RippleDrawable(
                    ColorStateList.valueOf(getResources().getColor(R.color.fab_default_highlight)), content, null);
        }
    }

    @Override
    public boolean performClick() {
        boolean result = false;
        if (clickHandler != null) {
            clickHandler.onFabClicked(this);
        } else {
            result = super.performClick();
        }
        return result;
    }

    void performClickSuper() {
        super.performClick();
    }

    void setInternalKey(KeyHandler handler) {
        keyHandler = handler;
    }

    void setInternalClickHandler(ClickHandler handler) {
        clickHandler = handler;
    }

    private void setHighlightInternal(int c) {
        rippleDrawable.setColor(ColorStateList.valueOf(c));
        invalidate();
    }

    private void setColorInternal(int c) {
        // The cast relies on layer 0 being the GradientDrawable created in createRipple.
        GradientDrawable gd = (GradientDrawable) rippleDrawable.getDrawable(0);
        gd.setColor(ColorStateList.valueOf(c));
        invalidate();
    }

    private void initCloseIcon() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_grey600_18dp);
        if (icon != null) {
            if (icon.hasAlpha()) {
                closeIcon = icon.extractAlpha();
            } else {
                Log.e(FloatingActionButton.class.getSimpleName(),
                        "The closed state icon does not have an alpha channel");
            }
            icon.recycle();
        }
        closePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        closePaint.setColor(getResources().getColor(R.color.fab_closed_state_icon_color));
        matrix = new Matrix();
    }


    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        return drawable == rippleDrawable || super.verifyDrawable(drawable);
    }

    @Override
    protected void drawableStateChanged() {
        // Passing pressed and focused states to the ripple is what starts and ends its animation.
        rippleDrawable.setState(getDrawableState());
        super.drawableStateChanged();
    }

    @Override
    public void onMeasure(int widthMS, int heightMS) {
        // The preferred size is twice the stored radius. With diameter 28, an AT_MOST limit of 40
        // gives 40 and an EXACTLY size of 100 gives 100; width and height are resolved apart, so
        // the view can be non-square while the outline stays centered.
        int width = (int) (diameter * 2);
        int height = width;
        switch (MeasureSpec.getMode(widthMS)) {
            case MeasureSpec.AT_MOST:
                width = Math.min(width, MeasureSpec.getSize(widthMS));
                break;
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMS);
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }
        switch (MeasureSpec.getMode(heightMS)) {
            case MeasureSpec.AT_MOST:
                height = Math.min(height, MeasureSpec.getSize(heightMS));
                break;
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMS);
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Moving the hotspot makes the ripple spread from the touch point.
        rippleDrawable.setHotspot(event.getX(), event.getY());
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean result = false;
        // Enter down shows the pressed state and Enter up releases it, clicks and then notifies
        // keyHandler; every Enter action is consumed, while other keys return false so they pass
        // on.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (keyEvent.getAction() == keyEvent.ACTION_DOWN) {
                setPressed(true);
            } else if (keyEvent.getAction() == keyEvent.ACTION_UP) {
                setPressed(false);
                performClick();
                if (keyHandler != null) {
                    keyHandler.onFabKey(this);
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The ripple fills the whole canvas; the rounded outline with clipToOutline cuts it to a
        // circle.
        rippleDrawable.setBounds(0,0,canvas.getWidth(), canvas.getHeight());
        rippleDrawable.draw(canvas);

        if (mIcon != null) {
            // At closeState 0.5 the icon is drawn at alpha 127 and turned 67.5 degrees, while the
            // close icon is at alpha 127 and turned -67.5 degrees.
            iconPaint.setAlpha((int)((1.0f-closeState) * 255));
            if (closeState > 0.0f) {
                // Rotation is about the bitmap's own center and the translation then moves that
                // center to the canvas center.
                matrix.setRotate(135 * closeState, mIcon.getWidth()*0.5f, mIcon.getHeight() * 0.5f);
                matrix.postTranslate(canvas.getWidth() * 0.5f - mIcon.getWidth() * 0.5f,
                        canvas.getHeight() * 0.5f - mIcon.getHeight() * 0.5f);
                canvas.drawBitmap(mIcon, matrix, iconPaint);
            } else {
                canvas.drawBitmap(mIcon, canvas.getWidth() * 0.5f - mIcon.getWidth() * 0.5f,
                        canvas.getHeight() * 0.5f - mIcon.getHeight() * 0.5f, iconPaint);
            }
        }
        if (closeState > 0.0f) {
            closePaint.setAlpha((int)(closeState*255));
            // The close icon turns from -135 degrees to 0 as closeState goes to 1; closePaint and
            // matrix are created by setCloseState before closeState can become positive.
            matrix.setRotate(-135+(135 * closeState), closeIcon.getWidth()*0.5f, closeIcon.getHeight() * 0.5f);
            matrix.postTranslate(canvas.getWidth() * 0.5f - closeIcon.getWidth() * 0.5f,
                    canvas.getHeight() * 0.5f - closeIcon.getHeight() * 0.5f);
            canvas.drawBitmap(closeIcon, matrix, closePaint);
        }
    }
    /**
     * ratio weighs c1 and 1 - ratio weighs c2, and alpha is taken from c2 only. With ratio 0.25, a
     * red of 200 in c1 and 0 in c2 gives 50.
     */
    private static int blendColors(int c1, int c2, float ratio) {
        int r = (int)(Color.red(c1) * ratio + Color.red(c2) * (1.0f - ratio));
        int g = (int)(Color.green(c1) * ratio + Color.green(c2) * (1.0f - ratio));
        int b = (int)(Color.blue(c1) * ratio + Color.blue(c2) * (1.0f - ratio));
        return Color.argb(Color.alpha(c2), r, g, b);
    }

    /**
     * The close bitmap, paint and matrix are built once, on the first call. Colors are blended
     * from the stored mColor and highlightColor each time, so those fields are not overwritten and
     * a later call with 0 restores the plain colors.
     */
    void setCloseState(float state) {
        closeState = state;
        if (closeIcon == null) {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_grey600_18dp);
            if (icon != null) {
                if (icon.hasAlpha()) {
                    closeIcon = icon.extractAlpha();
                } else {
                    Log.e(FloatingActionButton.class.getSimpleName(),
                            "The closed state icon does not have an alpha channel");
                }
                icon.recycle();
            }
            closePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            closePaint.setColor(getResources().getColor(R.color.fab_closed_state_icon_color));
            matrix = new Matrix();
        }
        setColorInternal(blendColors(closedColor, mColor, closeState));
        setHighlightInternal(blendColors(closedColor, highlightColor, closeState));
        invalidate();
        // The outline depends on closeState, so it must be recomputed along with the redraw.
        invalidateOutline();
    }
    void layoutInRect(Rect rect) {
        // Lets package code place the button directly, skipping its own measure pass.
        layout(rect.left, rect.top, rect.right, rect.bottom);
    }

    private class RoundOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            // Interpolates from the current radius to the small radius by closeState; with radius
            // 28, small radius 20 and state 0.5 the outline radius is 24.
            float useDiameter = diameter - (diameter - getResources().getDimensionPixelSize(R.dimen.fab_small_button_diameter) * 0.5f) * closeState;

            // Centers the circle in the view; for a 56 px view and radius 24, left is 4. Math.max
            // pins it to 0 when the view is smaller than the circle.
            final int left =
                    Math.max(0, (int)((view.getWidth() - useDiameter * 2) * 0.5f));
            final int top =
                    Math.max(0, (int)((view.getHeight()- useDiameter * 2) * 0.5f));
            final int right = left + (int)(2 * useDiameter);
            final int bottom = top + (int)(2 * useDiameter);
            outline.setRoundRect(left, top, right, bottom, useDiameter);
        }
    }
}
