package ui.actiondrawer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garrobex.widget.actiondrawer.ButtonData;

/**
 * Represents a subclass of {@link ActionDrawerButton} that is replaceable by ActionDrawer.
 */
public class ReplaceableButton extends ActionDrawerButton implements ReplaceableButtonContract {

    private Drawable replacementIcon;
    private boolean replacePending = false;
    private boolean selectable = true;

    public ReplaceableButton(final Context context) {
        this(context, null);
    }

    public ReplaceableButton(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReplaceableButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void restoreReplacement() {
        // Nothing is restored unless a replacement is pending and the button is selectable.
        // Afterwards the saved icon and the ButtonData link are cleared, so repeated calls do
        // nothing.
        if (replacePending && isSelectable()) {
            setImage(replacementIcon);
            replacePending = false;
            replacementIcon = null;
            if (buttonDataUIState != null) {
                buttonDataUIState.setButton(null);
            }
        }
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Retrieves the {@link ButtonData} object that is used to replace this button.
     *
     * @return the {@link ButtonData} object that is used to replace this button.
     */
    public ButtonData getReplacementButtonData() {
        // Null when no UI state is attached.
        return buttonDataUIState == null ? null : buttonDataUIState.getButton();
    }

    /**
     * Sets whether this button can be selected.
     *
     * @param isSelectable a boolean indicating if this button can be selected
     * @see ReplaceableButton#isSelectable()
     */
    public void setIsSelectable(boolean isSelectable) {
        selectable = isSelectable;
    }

    @Override
    public void setSelected(boolean selected) {
        // A non-selectable button ignores selection entirely, so the parent's sync of the
        // selection into buttonDataUIState visibility is skipped too.
        if (selectable) {
            super.setSelected(selected);
        }
    }
}
