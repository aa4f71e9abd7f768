package ui.actiondrawer;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.garrobex.widget.actiondrawer.ButtonDataUIState;

/**
 * Base API that contains the common contents of all buttons in the ActionDrawer.
 */
public interface ButtonContent {

    /**
     * Gets the parent layout of the button contents.
     *
     * @return the parent layout of the button contents.
     */
    ViewGroup getButtonLayout();

    /**
     * Sets a button's view models {@link ButtonDataUIState} instance.
     *
     * @param buttonDataUIState a view's button data UI state
     */
    void setButtonDataUIState(ButtonDataUIState buttonDataUIState);

    /**
     * Declared here so code holding only this interface can assign the view id. ActionDrawerButton
     * declares no setId of its own, so the inherited View.setId satisfies it. The id belongs to
     * the whole button layout, not to the icon or text child views.
     */
    void setId(int id);

    /**
     * Sets the button's content description, an accessibility primitive.
     *
     * @param stringResId The resource ID for a button's content description
     */
    void setContentDescription(@StringRes int stringResId);

    /**
     * Sets the button's content description, an accessibility primitive.
     *
     * @param text The text describing a button's content
     */
    void setContentDescription(CharSequence text);

    /**
     * Sets the button's image.
     *
     * @param resId The resource ID for a drawable icon in APK compiled resources
     */
    void setImage(@DrawableRes int resId);

    /**
     * Sets the button's image.
     *
     * @param drawable The drawable to set in order to change the image contents of the button
     */
    void setImage(Drawable drawable);

    /**
     * Sets the button's text.
     *
     * @param stringResId The resource ID for a string resource in APK compiled resources
     */
    void setText(int stringResId);

    /**
     * Sets the button's text.
     *
     * @param text a string containing text that displays under buttons
     */
    void setText(String text);

    /**
     * Sets the button's tooltip.
     *
     * @param stringResId The resource ID for a string resource in APK compiled resources
     */
    void setTooltipText(@StringRes int stringResId);

    /**
     * Sets the button's tooltip.
     *
     * @param tooltip a string containing an explanation of a button's function on long-press
     */
    void setTooltipText(String tooltip);
}
