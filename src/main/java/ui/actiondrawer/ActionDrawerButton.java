package ui.actiondrawer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;

import com.garrobex.widget.actiondrawer.ButtonDataUIState;

import actiondrawer.ContactInfo;
import actiondrawer.DrawerDimenIds;
import actiondrawer.DrawerLayoutIdsB;

/**
 * A button of the action drawer that shows an icon with an optional text below it.
 */
public class ActionDrawerButton extends LinearLayout implements ButtonContent {

    /**
     * Package-private so ReplaceableButton can read and clear buttonDataUIState and reach the
     * child views directly.
     */
    RelativeLayout contentLayout;
    ImageButton iconButton;
    TextView textView;
    int buttonType;
    ButtonDataUIState buttonDataUIState;
    boolean canReplaceIcon;
    SelectionRestoreListener layoutListener;


    public ActionDrawerButton(final Context context) {
        this(context, null);
    }

    public ActionDrawerButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionDrawerButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
        layoutListener = new SelectionRestoreListener();
    }

    /**
     * Sets a button with a {@link LayerDrawable}.
     *
     * @param ld a layer drawable containing a layered drawable object to set the icon's background to
     */
    private void tintLayers(final LayerDrawable ld) {
        Drawable id = null;
        final Context context = getContext();

        try {
            // The badge layer id is looked up first in the com.garrobex.infrastructure package,
            // then in this app's own resources. A missing package or resource just leaves id null
            // for the fallback.
            final Resources res = context.getPackageManager().getResourcesForApplication("com.garrobex.infrastructure");
            id = ld.findDrawableByLayerId(res.getIdentifier("bbtheme_id_icon_badge", "id", "com.garrobex.infrastructure"));
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            // Nothing to do.
        }

        if (id == null) {
            try {
                id = ld.findDrawableByLayerId(context.getResources().getIdentifier(
                        "bbtheme_id_icon_badge", "id", context.getPackageName()));
            } catch (Resources.NotFoundException e) {
                // Nothing to do.
            }
        }

        // With a badge layer found, the button's background tint is moved onto every other layer
        // and cleared from the button, so the badge keeps its own colours. The drawable then
        // becomes the image instead of the background.
        if (id != null) {
            final int count = ld.getNumberOfLayers();
            final ColorStateList icls = iconButton.getBackgroundTintList();
            iconButton.setBackgroundTintList(null);

            for (int i = 0; i < count; ++i) {
                final Drawable d = ld.getDrawable(i);
                if (!d.equals(id)) {
                    d.setTintList(icls);
                }
            }

            iconButton.setBackground(null);
            iconButton.setImageDrawable(ld.mutate());
        } else {
            iconButton.setImageDrawable(null);
            iconButton.setBackground(ld.mutate());
        }
    }

    private String getStringOrNull(final int stringResId) {
        // Zero means no resource. A missing resource also yields null rather than throwing.
        if (stringResId == 0) {
            return null;
        }

        try {
            return getContext().getResources().getString(stringResId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * Setup references to {@link ActionDrawerButton} individual views.
     */
    @SuppressLint("InflateParams")
    void initViews() {
        inflate(getContext(), DrawerLayoutIdsB.drawerRowLayout, this);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setClickable(true);
        setFocusable(true);
        contentLayout = findViewById(ContactInfo.buttonContainer);
        iconButton = findViewById(ContactInfo.buttonIcon);
        textView = findViewById(ContactInfo.buttonText);
    }

    /**
     * Adjusts container height not including text which may wrap to two lines
     */
    public void adjustContainerHeight() {
        final View hostLayout = findViewById(ContactInfo.buttonContainer);
        // The container gets a fixed height from drawerPadding, plus buttonSpacing padding above
        // and below. Dimensions truncate to whole pixels, so 40.7 becomes 40.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) hostLayout.getLayoutParams();
        layoutParams.height =  (int) getResources().getDimension(DrawerDimenIds.drawerPadding);

        int buttonSpacing = (int) getResources().getDimension(DrawerDimenIds.buttonSpacing);
        hostLayout.setPadding(0, buttonSpacing, 0, buttonSpacing);
        hostLayout.setLayoutParams(layoutParams);
    }

    public ButtonDataUIState getButtonDataUIState() {
        return buttonDataUIState;
    }

    public ViewGroup getButtonLayout() {
        return contentLayout;
    }

    /**
     * Gets the button type as set by {@link ActionDrawerButton#setButtonType(int)}.
     *
     * @return the button type
     */
    public int getButtonType() {
        return buttonType;
    }

    /**
     * Gets the {@link Drawable} associated with a button.
     *
     * @return {@link Drawable} associated with a button
     */
    public Drawable getImage() {
        // Hidden icons report null. The icon is read from the background, so a badged
        // LayerDrawable that tintLayers set as the image drawable is not what this returns.
        if (iconButton == null || iconButton.getVisibility() != View.VISIBLE) {
            return null;
        }
        return iconButton.getBackground();
    }

    /**
     * Gets the string displayed under the button.
     *
     * @return a string of text displayed under buttons
     */
    public String getText() {
        final String text = (textView == null) ? null : textView.getText().toString();
        // Empty text is reported as null, so callers can't tell empty from unset.
        return text != null ? !text.isEmpty() ? text : null : text;
    }

    /**
     * Gets the text view associated with a button that the text contents are set to.
     * @return the text view associated with a button that the text contents are set to
     */
    public TextView getTextView() {
        return textView;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        layoutListener.scheduleSelectionRestore();
    }

    @Override
    public void onDetachedFromWindow() {
        // Child selection is cleared on detach only when a UI state exists, because only then can
        // onGlobalLayout restore it after re-attach.
        if (null != buttonDataUIState) {
            textView.setSelected(false);
            iconButton.setSelected(false);
        }
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    public void setButtonDataUIState(final ButtonDataUIState data) {
        buttonDataUIState = data;
    }

    /**
     * Sets the button type for a button.
     *
     * @param type the button type to set this button to
     */
    public void setButtonType(int type) {
        buttonType = type;
    }

    /**
     * Sets whether the icon of this button may be replaced.
     *
     * @param canReplaceIcon whether to allow replacement of an icon
     */
    public void setCanReplaceIcon(final boolean canReplaceIcon) {
        this.canReplaceIcon = canReplaceIcon;
    }

    public void setColorStateList(final ColorStateList colorStates) {
        if (colorStates == null) {
            return;
        }
        if (iconButton != null) {
            iconButton.setBackgroundTintList(colorStates);
        }
        if (textView != null) {
            textView.setTextColor(colorStates);
        }
    }

    @Override
    public void setContentDescription(final int stringResId) {
        String contentDesc;
        if (stringResId == 0) {
            contentDesc = null;
        } else {
            try {
                contentDesc = getContext().getResources().getString(stringResId);
            } catch (Resources.NotFoundException e) {
                contentDesc = null;
            }
        }
        setContentDescription(contentDesc);
    }

    @Override
    public void setImage(@DrawableRes final int resId) {
        if (iconButton == null) {
            return;
        }

        // Resource id 0 hides the icon like a null drawable. INVISIBLE keeps its layout space.
        if (resId == 0) {
            iconButton.setVisibility(View.INVISIBLE);
            return;
        }

        final Drawable icon = ContextCompat.getDrawable(getContext(), resId);
        setImage(icon);
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection is mirrored into the UI state's visibility, which is what survives detach and
        // is read back on the next attach.
        super.setSelected(selected);
        if (null != buttonDataUIState) {
            buttonDataUIState.setVisible(selected);
        }
    }

    @Override
    public void setText(@StringRes final int stringResId) {
        setText(getStringOrNull(stringResId));
    }

    @Override
    public void setTooltipText(@StringRes final int stringResId) {
        setTooltipText(getStringOrNull(stringResId));
    }

    @Override
    public void setText(final String text) {
        if (textView == null) {
            // This is highly unlikely as ActionDrawerButton is inflated at construction time.
            return;
        }
        if (iconButton != null) {
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconButton.getLayoutParams();
            // Without text the label is GONE and the icon is no longer pinned to the parent top.
            // With text the icon is pinned to the top and the label is shown.
            if (text == null || text.isEmpty()) {
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                textView.setVisibility(GONE);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                textView.setVisibility(VISIBLE);
            }
            iconButton.setLayoutParams(layoutParams);
        }
        textView.setText(text);
    }

    @Override
    public void setTooltipText(final String tooltip) {
        // Null or empty tooltips are ignored, so an earlier tooltip stays in place.
        if (!TextUtils.isEmpty(tooltip)) {
            TooltipCompat.setTooltipText(this, tooltip);
        }
    }

    @Override
    public void setImage(final Drawable icon) {
        if (iconButton == null) {
            return;
        }

        if (icon == null) {
            // Hide the icon when there is no image.
            iconButton.setVisibility(View.INVISIBLE);
            return;
        }

        iconButton.setVisibility(View.VISIBLE);
        if (icon instanceof LayerDrawable) {
            tintLayers((LayerDrawable) icon);
        } else {
            // mutate() keeps later tinting of this button from changing other drawables that share
            // the same loaded state.
            iconButton.setImageDrawable(null);
            iconButton.setBackground(icon.mutate());
        }
    }

    /**
     * Encapsulates what needs to be done to restore selection state on a {@link ActionDrawerButton} when it is re-added into the UI component.
     */
    private class SelectionRestoreListener implements ViewTreeObserver.OnGlobalLayoutListener {
        void scheduleSelectionRestore() {
            // Already visible and laid out: restore now. Otherwise wait for the next global layout
            // pass.
            if (getVisibility() == View.VISIBLE && isLaidOut()) {
                onGlobalLayout();
            } else {
                getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }

        @Override
        public void onGlobalLayout() {
            // Unregistered first so each scheduling restores at most once.
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (buttonDataUIState != null) {
                // setSelected may be ignored by a non-selectable ReplaceableButton, but the text
                // and icon still take the stored state.
                setSelected(buttonDataUIState.isVisible());
                textView.setSelected(buttonDataUIState.isVisible());
                iconButton.setSelected(buttonDataUIState.isVisible());
            }
        }
    }
}
