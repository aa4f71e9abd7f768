/*
 * Tracks up to two drawer buttons: a selected one, shown through a replaceable view or its
 * UiState, and a pending one that is marked while the selection is hidden. Neither view is stored;
 * each is looked up again on every call, by matching a button's title resource id as an item id.
 * When a button has no bound view, its UiState flags are changed instead. select and selectItem
 * move buttons between these states, deselect hides the selection without forgetting it, and
 * clearSelection resets both.
 */
package actiondrawer;

import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.widget.actiondrawer.ActionButtonAdapter;
import com.garrobex.widget.actiondrawer.ButtonData;

import ui.actiondrawer.ActionDrawerButton;
import ui.actiondrawer.ReplaceableButtonContract;

import java.util.List;

/**
 * A manager for managing a selected button.
 */
public class ActionDrawerSelectionManager {

    /**
     * Its title resource id is the item id that getSelectedView searches for in recyclerView.
     */
    private ButtonData selectedButton;
    /**
     * Set only by selectItem, after the current selection has been hidden; cleared only by
     * clearSelection.
     */
    private ButtonData pendingButton;
    private RecyclerView recyclerView;

    public ActionDrawerSelectionManager(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public ActionDrawerSelectionManager(RecyclerView recyclerView, ButtonData selectedButton,
        ButtonData pendingButton) {
        this.recyclerView = recyclerView;
        this.selectedButton = selectedButton;
        this.pendingButton = pendingButton;
    }

    /**
     * For a replaceable view, the old selection is cleared when it lives in a different bound
     * view, or, if unbound, when its title id differs; e.g. selected id 5 with no bound view, then
     * select id 7, clears 5 and stores 7. The button is stored even when isReplacement is false.
     * For any other view, the button is never stored; the call only clears a grouped selection
     * that is still shown while nothing is pending.
     */
    public void select(ButtonData button, ActionDrawerButton view, boolean isReplacement) {
        ReplaceableButtonContract replacementView = getSelectedView();
        if (view instanceof ReplaceableButtonContract) {
            if ((replacementView != null && view != replacementView)
                || (replacementView == null && selectedButton != null && button.getTitleResId() != selectedButton.getTitleResId())) {
                //clear the selected button if it is a new replacement view
                clearSelection();
            }

            selectedButton = button;
            view.setSelected(isReplacement);
            return;
        }

        //clear an active selection that has a group when no change is pending
        if ((replacementView != null && replacementView.isSelected() && pendingButton == null
            && selectedButton != null && selectedButton.getGroup() != null)
            || (replacementView == null && selectedButton != null && selectedButton.getUiState() != null
            && selectedButton.getUiState().isVisible() && pendingButton == null
            && selectedButton.getGroup() != null)) {

            //clear any selected state
            clearSelection();
        }
    }

    /**
     * Does nothing while a button is pending; otherwise it is the same as clearSelection.
     */
    public void clearPending() {
        if (pendingButton != null) {
            return;
        }
        clearSelection();
    }

    public void clearSelection() {
        // The lookup must happen before selectedButton is nulled below, since getSelectedView
        // returns null once that field is null.
        ReplaceableButtonContract replacementView = getSelectedView();
        if (replacementView == null && selectedButton != null && selectedButton.getUiState() != null) {
            selectedButton.getUiState().setButton(null);
            selectedButton.getUiState().setVisible(false);
        } else if (replacementView != null) {
            replacementView.restoreReplacement();
            replacementView.setSelected(false);
        }
        selectedButton = null;

        // Hides the pending button in the same way as the selection: through its bound view if it
        // has one, else through its UiState.
        ActionDrawerButton pendingView = getPendingView();
        if (pendingView == null && pendingButton != null && pendingButton.getUiState() != null) {
            pendingButton.getUiState().setVisible(false);
        } else if (pendingView != null) {
            pendingView.setSelected(false);
        }
        pendingButton = null;
    }

    public void selectAtIndex(ButtonData button, ActionDrawerButton view, int position) {
        selectItem(button, view, position, false);
    }

    /**
     * Returns at once when a selected button exists and its title id is not equal to position.
     * Tapping a selected view either clears everything or, if deselectable is false, only hides
     * the selection. Tapping an unselected view hides the old pending button, then swaps the
     * selection for this one as pending.
     */
    public void selectItem(ButtonData button, ActionDrawerButton view, int position, boolean deselectable) {
        ReplaceableButtonContract replacementView = getSelectedView();
        if (selectedButton != null && selectedButton.getTitleResId() != position) {
            return;
        }

        if (view.isSelected()) {
            //already selected: clear the selection if deselectable, else deselect the selected button
            if (deselectable) {
                view.setSelected(false);
                clearSelection();
            } else {
                deselect();
            }
        } else {
            ActionDrawerButton pendingView = getPendingView();
            if (pendingView == null && pendingButton != null && pendingButton.getUiState() != null
                && button.getTitleResId() != pendingButton.getTitleResId()) {
                //deselect the previously pending button
                pendingButton.getUiState().setVisible(false);

            } else if (pendingView != null && view != pendingView) {
                pendingView.setSelected(false);
            }

            // With no selection to swap, the old pending button may already be hidden here, but
            // the pendingButton field stays unchanged.
            if (replacementView == null && (selectedButton == null || selectedButton.getUiState() == null)) {
                return;
            }

            //deselect the selected button and make this one pending
            deselect();

            pendingButton = button;
            view.setSelected(true);
        }
    }

    /**
     * Returns null when nothing is selected, when its holder is not bound, or when the item view
     * is not replaceable.
     */
    public ReplaceableButtonContract getSelectedView() {
        if (selectedButton == null) {
            return null;
        }

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(selectedButton.getTitleResId());
        if (holder != null && holder.itemView instanceof ReplaceableButtonContract) {
            return (ReplaceableButtonContract) holder.itemView;
        }
        return null;
    }

    public ButtonData getSelectedButton() {
        return selectedButton;
    }

    /**
     * Searches only the RecyclerViews of grouped buttons' adapters, not recyclerView itself. It
     * returns the first ActionDrawerButton holder with the pending title id.
     */
    public ActionDrawerButton getPendingView() {
        if (pendingButton == null || !(recyclerView.getAdapter() instanceof ActionButtonAdapter)) {
            return null;
        }
        List<ButtonData> buttons = ((ActionButtonAdapter) recyclerView.getAdapter()).getButtons();
        if (buttons == null) {
            return null;
        }

        for (ButtonData data : buttons) {
            if (data.getGroup() == null) {
                continue;
            }

            ActionButtonAdapter adapter = data.getGroup();
            if (!(adapter.getRecyclerView() instanceof RecyclerView)) {
                continue;
            }
            // This local shadows the field for the rest of the loop.
            RecyclerView recyclerView = (RecyclerView) adapter.getRecyclerView();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(pendingButton.getTitleResId());
            if (holder != null) {
                if (holder.itemView instanceof ActionDrawerButton) {
                    return (ActionDrawerButton) holder.itemView;
                }
            }
        }

        return null;
    }

    public ButtonData getPendingButton() {
        return pendingButton;
    }

    /**
     * selectedButton is kept, so a later clearSelection can still restore the replacement view or
     * reset the UiState.
     */
    public void deselect() {
        ReplaceableButtonContract replacementView = getSelectedView();
        if (replacementView == null && selectedButton != null && selectedButton.getUiState() != null) {
            selectedButton.getUiState().setVisible(false);
        } else if (replacementView != null) {
            replacementView.setSelected(false);
        }
    }

    /**
     * Only changes where later view lookups search; the selected and pending buttons are kept.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
