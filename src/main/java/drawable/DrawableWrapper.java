/*
 * Forwards drawing, sizing, state, tint, visibility and configuration calls to one wrapped
 * drawable, so the wrapped drawable can be swapped at runtime while callers keep this same
 * wrapper. The wrapper also registers itself as the wrapped drawable's callback, so invalidate and
 * schedule requests coming up from the inner drawable are re-issued as this wrapper's own and
 * reach whatever host holds the wrapper. setWrapped detaches the old drawable's callback before it
 * attaches the new one. Bounds and level changes reach the wrapper through the framework's
 * protected hooks and are pushed down to the inner drawable.
 */
package drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Wrapper class for drawables that forwards all calls to the wrapped drawable
 */
public class DrawableWrapper extends Drawable implements Drawable.Callback
    {
    /**
     * Receives every forwarded call; while it is held, this wrapper is installed as its callback.
     */
    private Drawable wrapped;

    /**
     * Construct the wrapping drawable
     * @param drawable drawable to wrap
     */
    public DrawableWrapper(@NonNull Drawable drawable)
        {
        // Going through setWrapped registers the callback from the start, so redraws requested by
        // the inner drawable are never lost.
        setWrapped(drawable);
        }

    /**
     * Get the wrapped drawable
     * @return the drawable being wrapped
     */
    @SuppressWarnings("unused")
    @Nullable
    public Drawable getWrapped()
        {
        return wrapped;
        }

    /**
     * Replace wrapped drawable
     * @param drawable new drawable to wrap
     */

    @SuppressWarnings("WeakerAccess")
    public void setWrapped(@Nullable Drawable drawable)
        {
        if (wrapped != null)
            {
            // Detaching first stops a replaced drawable from still invalidating or scheduling
            // frames through this wrapper.
            wrapped.setCallback(null);
            }

        wrapped = drawable;

        if (wrapped != null)
            {
            // Routes the inner drawable's invalidate, schedule and unschedule requests into
            // invalidateDrawable, scheduleDrawable and unscheduleDrawable below.
            wrapped.setCallback(this);
            }
        }

    @Override
    public void draw(Canvas canvas)
        {
        wrapped.draw(canvas);
        }

    @Override
    public int getChangingConfigurations()
        {
        return wrapped.getChangingConfigurations();
        }

    @Override
    public
    @Nullable
    Drawable getCurrent()
        {
        return wrapped.getCurrent();
        }

    @Override
    public int getIntrinsicHeight()
        {
        return wrapped.getIntrinsicHeight();
        }

    @Override
    public int getIntrinsicWidth()
        {
        return wrapped.getIntrinsicWidth();
        }

    @Override
    public int getMinimumHeight()
        {
        return wrapped.getMinimumHeight();
        }

    @Override
    public int getMinimumWidth()
        {
        return wrapped.getMinimumWidth();
        }

    @Override
    public int getOpacity()
        {
        return wrapped.getOpacity();
        }

    @Override
    public boolean getPadding(Rect padding)
        {
        return wrapped.getPadding(padding);
        }

    @Override
    public int[] getState()
        {
        // The state array lives in the wrapped drawable, since setState forwards there too.
        return wrapped.getState();
        }

    @Override
    public Region getTransparentRegion()
        {
        return wrapped.getTransparentRegion();
        }

    @Override
    public void invalidateDrawable(Drawable who)
        {
        // The who argument is ignored; invalidating this wrapper makes its host redraw whenever
        // the inner drawable changes.
        invalidateSelf();
        }

    @Override
    public boolean isAutoMirrored()
        {
        // DrawableCompat applies mirroring, hotspot and tint calls only where the platform level
        // supports them.
        return DrawableCompat.isAutoMirrored(wrapped);
        }

    @Override
    public boolean isStateful()
        {
        return wrapped.isStateful();
        }

    @Override
    public void jumpToCurrentState()
        {
        DrawableCompat.jumpToCurrentState(wrapped);
        }

    @Override
    protected void onBoundsChange(Rect bounds)
        {
        // The framework calls this hook from setBounds when the bounds differ, which keeps the
        // inner drawable's bounds equal to the wrapper's.
        wrapped.setBounds(bounds);
        }

    @Override
    protected boolean onLevelChange(int level)
        {
        // The result tells the framework whether the level change altered appearance, which
        // decides whether it invalidates.
        return wrapped.setLevel(level);
        }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when)
        {
        // The frame is posted through this wrapper's own callback, so the host runs the inner
        // drawable's animation.
        scheduleSelf(what, when);
        }

    @Override
    public void setAlpha(int alpha)
        {
        wrapped.setAlpha(alpha);
        }

    @Override
    public void setAutoMirrored(boolean mirrored)
        {
        DrawableCompat.setAutoMirrored(wrapped, mirrored);
        }

    @Override
    public void setChangingConfigurations(int configs)
        {
        wrapped.setChangingConfigurations(configs);
        }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
        {
        wrapped.setColorFilter(colorFilter);
        }

    @Override
    public void setDither(boolean dither)
        {
        wrapped.setDither(dither);
        }

    @Override
    public void setFilterBitmap(boolean filter)
        {
        wrapped.setFilterBitmap(filter);
        }

    @Override
    public void setHotspot(float x, float y)
        {
        DrawableCompat.setHotspot(wrapped, x, y);
        }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom)
        {
        DrawableCompat.setHotspotBounds(wrapped, left, top, right, bottom);
        }

    @Override
    public boolean setState(int[] state)
        {
        return wrapped.setState(state);
        }

    @Override
    public void setTint(int tintColor)
        {
        DrawableCompat.setTint(wrapped, tintColor);
        }

    @Override
    public void setTintList(ColorStateList tint)
        {
        DrawableCompat.setTintList(wrapped, tint);
        }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode)
        {
        DrawableCompat.setTintMode(wrapped, tintMode);
        }

    @Override
    public boolean setVisible(boolean visible, boolean restart)
        {
        // The non-short-circuit | runs both calls, so the wrapper's own visibility flag and the
        // inner one both update; the result is true if either of them changed.
        return super.setVisible(visible, restart) | wrapped.setVisible(visible, restart);
        }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what)
        {
        unscheduleSelf(what);
        }
    }
