/*
 * An app bar that reads an optional background, background tint, tint mode and elevation from its
 * style, then applies them to its parent view rather than to itself once it is attached to a
 * window. Each value stays null until the style supplies it, and only supplied values are applied,
 * so the parent otherwise keeps its own settings. Titles are laid out by SingleLineAppBarTitle.
 */
package appbar.styled;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garrobex.ui.appbar.AppBarView;

import appbar.StyledAppBarStyleable;

public class StyledAppBar extends AppBarView {
    @Nullable
    protected Drawable background;

    /**
     * The tint is applied only together with backgroundTintMode, so a tint given without a mode
     * attribute is stored but never applied.
     */
    @Nullable
    protected Integer backgroundTint;

    @Nullable
    protected PorterDuff.Mode backgroundTintMode;

    /**
     * Elevation in pixels, as resolved by TypedArray.getDimension.
     */
    @Nullable
    protected Float elevation;

    public StyledAppBar(final Context context, final AttributeSet attrs, final int defStyle,
            final int tabletStyle) {
        super(context, attrs, defStyle, tabletStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Set the styled values on the parent.
        final View parent = (View) getParent();
        // The parent is null until this view is in a hierarchy, so nothing is applied before that.
        if (parent != null) {
            if (background != null) {
                parent.setBackground(background);
            }

            if (backgroundTint != null && backgroundTintMode != null) {
                parent.setBackgroundTintList(ColorStateList.valueOf(backgroundTint));
                parent.setBackgroundTintMode(backgroundTintMode);
            }

            if (elevation != null) {
                parent.setElevation(elevation);
            }
        }
    }

    @Override
    protected SingleLineAppBarTitle createDecorManager() {
        return new SingleLineAppBarTitle(this);
    }

    @Override
    protected void readStyleAttributes(
            final Context context, @Nullable final AttributeSet attrs, final int defStyleRes) {
        // The base attributes are read first, and the styled ones are added on top.
        super.readStyleAttributes(context, attrs, defStyleRes);

        final TypedArray typedArray;
        // A nonzero style resource takes priority over the XML attributes. With neither present,
        // nothing is read and all styled values stay null.
        if (defStyleRes != 0) {
            typedArray =
                    context.obtainStyledAttributes(defStyleRes, StyledAppBarStyleable.STYLEABLE);
        } else if (attrs == null) {
            return;
        } else {
            typedArray =
                    context.obtainStyledAttributes(attrs, StyledAppBarStyleable.STYLEABLE);
        }

        if (typedArray.hasValue(StyledAppBarStyleable.BACKGROUND)) {
            background = typedArray.getDrawable(StyledAppBarStyleable.BACKGROUND);
        }

        if (typedArray.hasValue(StyledAppBarStyleable.BACKGROUND_TINT)) {
            // The fallback color matters only if the attribute is present but cannot be read as a
            // color, because hasValue guards the call.
            backgroundTint = typedArray.getColor(StyledAppBarStyleable.BACKGROUND_TINT,
                    ContextCompat.getColor(context, StyledAppBarColors.COLOR_DEFAULT));
        }

        if (typedArray.hasValue(StyledAppBarStyleable.BACKGROUND_TINT_MODE)) {
            // The stored integer picks a blend mode through the cases below; for example, 9
            // selects SRC_ATOP. Any unlisted value falls back to MULTIPLY.
            final int mode = typedArray
                    .getInteger(StyledAppBarStyleable.BACKGROUND_TINT_MODE,
                            PorterDuff.Mode.MULTIPLY.ordinal());
            switch (mode) {
                case 3:
                    backgroundTintMode = PorterDuff.Mode.SRC_OVER;
                    break;
                case 5:
                    backgroundTintMode = PorterDuff.Mode.SRC_IN;
                    break;
                case 9:
                    backgroundTintMode = PorterDuff.Mode.SRC_ATOP;
                    break;
                case 12:
                    backgroundTintMode = PorterDuff.Mode.ADD;
                    break;
                case 14:
                    backgroundTintMode = PorterDuff.Mode.SCREEN;
                    break;
                case 15:
                    backgroundTintMode = PorterDuff.Mode.OVERLAY;
                    break;
                case 16:
                    backgroundTintMode = PorterDuff.Mode.DARKEN;
                    break;
                case 17:
                    backgroundTintMode = PorterDuff.Mode.LIGHTEN;
                    break;
                default:
                    backgroundTintMode = PorterDuff.Mode.MULTIPLY;
                    break;
            }
        }

        if (typedArray.hasValue(StyledAppBarStyleable.ELEVATION)) {
            elevation = typedArray.getDimension(StyledAppBarStyleable.ELEVATION, 0);
        }

        // Returns the TypedArray to the framework's pool, so it must not be used after this call.
        typedArray.recycle();
    }
}
