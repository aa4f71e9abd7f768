package com.garrobex.widget.fab;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

/**
 * Defines the behavior of the close button. A close button will have two states: the initial
 * state, which will show a circular button with its icon, and the close state, which will
 * represent a button colored circle with a close icon.
 * <p>
 * The close state is provided as a {@code float} value, which is applied to animate the
 * transition between the two states. Both icons are
 * {@linkplain CloseableFloatingButton#onDraw(android.graphics.Canvas) drawn} with alpha and
 * rotation depending on that value.
 * </p>
 */
public class CloseableFloatingButton extends BaseFloatingButton {
    /** Internal callback executed when the close event is sent. */
    interface CloseListener {
        /** Called when a user needs to be notified about the close event. */
        void onClose(View view);
    }

    /**
     * Internal callback invoked from {@code performClick} instead of the default click handling.
     */
    interface ClickListener {
        /** Called when the {@code performClick} of the button is invoked. */
        void onClick(View view);
    }


    /** Callback that is called when the button is tapped. */
    private CloseListener listener;

    /**
     * Callback that is called when the button is clicked. When set, it replaces the default click
     * handling of the button.
     */
    private ClickListener clickHandler;

    /** The icon used to represent the button in 'close' state. */
    private Bitmap closeIcon;

    /** The paint that is used in the drawing of the close icon. */
    private Paint closePaint;

    /** The matrix that is used in applying the rotation of the close button. */
    private Matrix matrix;

    /**
     * Relative state of the button. It can be either in 'closed' state (where the value is 1.0f)
     * or in 'initial' state (where the value is 0.0f) or anywhere in between.
     */
    private float closeState;

    private int baseColor;

    protected CloseableFloatingButton() {
        super(null, null, 0, 0);
    }

    /**
     * Color value used to blend the color with based on the progress of the animation.
     * @param from Source color that will be blended over based on the 'close' value.
     * @param to Color that will be used as the background on which the 'from' color will be blended to.
     * @return Blended colors, result of blending {@code to} over {@code from}.
     */
    private int blendColor(int from, int to, float value) {
        // Linear blend in which from is weighted by value and to by 1 - value. The alpha comes
        // from to. For example, red channels 200 and 0 with value 0.25 give 50. Values outside
        // 0..1 are not clamped.
        final float fr = Color.red(from) * value;
        final float fg = Color.green(from) * value;
        final float fb = Color.blue(from) * value;

        final float tr = Color.red(to);
        final float tg = Color.green(to);
        final float tb = Color.blue(to);
        final float alpha = 1 - value;

        final int rr = (int) (fr + tr * alpha);
        final int rg = (int) (fg + tg * alpha);
        final int rb = (int) (fb + tb * alpha);

        return Color.argb(Color.alpha(to), rr, rg, rb);
    }

    /**
     * Loads the close icon and the base color of the close state, and creates the paint and the
     * matrix used to draw the icon.
     */
    private void initCloseIcon() {
        // Like loadIcon, this keeps only the alpha mask, so closePaint decides the color.
        final Resources res = this.getResources();
        this.baseColor = res.getColor(R.color.fab_closed_state_color);
        final Bitmap closeIcon = BitmapFactory.decodeResource(res, IconIds.closeIcon);
        if (closeIcon != null) {
            if (closeIcon.hasAlpha()) {
                this.closeIcon = closeIcon.extractAlpha();
            } else {
                Log.e(CloseableFloatingButton.class.getSimpleName(), "The closed state icon does not have an alpha channel");
            }
            closeIcon.recycle();
        }
        this.closePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.closePaint.setColor(this.getResources().getColor(ColorIds.closePaintColor));
        this.matrix = new Matrix();
    }

    @Override
    protected void onTapped() {
        if (listener != null) {
            listener.onClose(this);
        }
    }

    /**
     * Draws both the initial icon and the close icon. If the close state is equal or
     * less than {@code 0}, only the initial icon is drawn, without being rotated.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw initial icon
        Bitmap icon = getIconBitmap();
        if (icon != null) {
            final Paint iconPaint = this.getIconPaint();
            // The initial icon fades out as the state rises; 0.5 gives alpha 127. The alpha stays
            // on the shared icon paint after drawing.
            iconPaint.setAlpha((int) ((1f - this.closeState) * 255));
            if (closeState > 0) {
                // setRotate resets the matrix, rotating around the icon center by 0..135 degrees.
                // postTranslate then moves the icon to the canvas center.
                this.matrix.setRotate(this.closeState * 135,
                        icon.getWidth() * 0.5f, icon.getHeight() * 0.5f);
                this.matrix.postTranslate(canvas.getWidth() * 0.5f - icon.getWidth() * 0.5f,
                        canvas.getHeight() * 0.5f - icon.getHeight() * 0.5f);
                canvas.drawBitmap(icon, this.matrix, iconPaint);
            } else {
                canvas.drawBitmap(icon, canvas.getWidth() * 0.5f - icon.getWidth() * 0.5f,
                        canvas.getHeight() * 0.5f - icon.getHeight() * 0.5f, iconPaint);
            }
        }

        if (closeState > 0) {
            // draw close icon
            closePaint.setAlpha((int) (closeState * 255));
            // The close icon turns from -135 to 0 degrees as the state goes 0 to 1. It ends
            // upright once the initial icon has turned 135 degrees.
            matrix.setRotate(-135 + closeState * 135,
                    closeIcon.getWidth() * 0.5f, closeIcon.getHeight() * 0.5f);
            matrix.postTranslate(canvas.getWidth() * 0.5f - closeIcon.getWidth() * 0.5f,
                    canvas.getHeight() * 0.5f - closeIcon.getHeight() * 0.5f);
            canvas.drawBitmap(closeIcon, matrix, closePaint);
        }
    }

    @Override
    public boolean performClick() {
        boolean ret;
        // When a handler is set it replaces the default click handling. The method returns false
        // even though the handler ran.
        if (clickHandler != null) {
            clickHandler.onClick(this);
            ret = false;
        } else {
            ret = super.performClick();
        }
        return ret;
    }

    /**
     * Method used in setting the close flag value.
     * <p>
     * It will set the base color in the {@code setColorInternal} and
     * {@code setHighlightInternal}, based on the close value.
     * </p>
     * @param closeState Value that represents the closed state of the button.
     */
    void setCloseState(float closeState) {
        // The close icon is loaded lazily on the first call. At state 0 the blend yields the
        // stored colors. At 1 it yields baseColor's channels with the stored color's alpha.
        this.closeState = closeState;
        if (closeIcon == null) {
            initCloseIcon();
        }
        this.setColorInternal(this.blendColor(baseColor, this.getColor(), this.closeState));
        this.setHighlightInternal(this.blendColor(baseColor, this.getHighlightColor(), this.closeState));
        this.invalidate();
        this.invalidateOutline();
    }

    /** Used internally in setting the wrapper's click listener. */
    void setInternalClickHandler(ClickListener clickHandler) {
        this.clickHandler = clickHandler;
    }

    /** Used to set the onClose listener instance. */
    void setInternalKey(CloseListener listener) {
        this.listener = listener;
    }
}
