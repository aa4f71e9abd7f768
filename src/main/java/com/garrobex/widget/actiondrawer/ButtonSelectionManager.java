/*
 * Keeps a selected and a pending ButtonData and finds their views by title resource id, which
 * ActionButtonAdapter uses as its stable item id. The selected view is looked up in the main
 * recyclerView, and the pending view in the recyclerViews of each button's group adapter.
 * refreshSelection reconciles the two: it picks a pending child, drops a stale pending item, and
 * marks the given button selected when the views allow it. recyclerView must be set before any
 * lookup.
 */
package com.garrobex.widget.actiondrawer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ui.actiondrawer.ActionDrawerButton;
import ui.actiondrawer.ReplaceableButtonContract;

import java.util.List;

/**
 * Tracks the selected and pending buttons of an action drawer and updates their selection state
 */
public class ButtonSelectionManager {

    private RecyclerView recyclerView;
    private ButtonData selectedButton;
    private ButtonData pendingButton;

    public ButtonSelectionManager(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public ButtonSelectionManager(RecyclerView recyclerView, ButtonData selectedButton, ButtonData pendingButton) {
        this.recyclerView = recyclerView;
        this.selectedButton = selectedButton;
        this.pendingButton = pendingButton;
    }

    public void selectButton(ButtonData buttonData, ActionDrawerButton button, int id) {
        // Selection changes only for a replaceable button that is not already selected and whose
        // id equals the BAR_NO_SELECTION value; setting it also drops the pending item.
        if (button instanceof ReplaceableButtonContract && selectedButton != buttonData) {
            if (ActionButtonAdapter.ButtonType.BAR_NO_SELECTION.getValue() == id) {
                selectedButton = buttonData;
                pendingButton = null;
            }
        }
    }

    public void clearSelection() {
        this.selectedButton = null;
        this.pendingButton = null;
    }

    public void refreshSelection(ButtonData button, ActionDrawerButton selectableButton, int id) {
        ReplaceableButtonContract selected = getSelectedView();

        // A current selection whose title id differs from id stops the refresh.
        if (selectedButton != null && selectedButton.getTitleResId() != id) {
            return;
        }

        ActionDrawerButton pending = getPendingView();
        //Check children if necessary
        if (pendingButton == null && selectedButton != null && selectedButton.getChildren() != null) {
            for (ButtonData child : selectedButton.getChildren()) {
                if (child.getUiState() != null && child.getUiState().isVisible()) {
                    pendingButton = child;
                    break;
                }
            }
            pending = getPendingView();
        }

        // The pending item is not on screen; unless it is the given button, its state is hidden
        // and it is dropped.
        if (pending == null && pendingButton != null && pendingButton.getUiState() != null) {
            if (button.getTitleResId() != pendingButton.getTitleResId()) {
                pendingButton.getUiState().setVisible(false);
                pendingButton = null;
            }
        } else if (pending != null) {
            //Mark the pending view unselected if it isn't the given button
            if (selectableButton != pending) {
                pending.setSelected(false);
                pendingButton = null;
            }
        }

        // The given button becomes pending when nothing else is.
        if (pendingButton == null) {
            pendingButton = button;
            pending = getPendingView();
        }

        // Marking goes ahead when both views are found. If neither is found, it also goes ahead
        // when both items are set and the selected one has a UI state; in every other case the
        // method returns.
        if (selected == null || pending == null) {
            if (selected == null && pending == null && selectedButton != null && pendingButton != null) {
                if (selectedButton.getUiState() == null) {
                    return;
                }
            } else {
                return;
            }
        }

        selectableButton.setSelected(true);
    }

    public ReplaceableButtonContract getSelectedView() {
        if (selectedButton == null) {
            return null;
        }
        // Returns null when the item has no laid-out holder, such as when it is scrolled off or
        // not yet bound.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(selectedButton.getTitleResId());
        if (holder != null && holder.itemView instanceof ReplaceableButtonContract) {
            return (ReplaceableButtonContract) holder.itemView;
        }
        return null;
    }

    public ButtonData getSelectedButton() {
        return selectedButton;
    }

    public ActionDrawerButton getPendingView() {
        if (pendingButton == null) {
            return null;
        }
        // Pending lookup only works when the main view's adapter is an ActionButtonAdapter.
        if (!(recyclerView.getAdapter() instanceof ActionButtonAdapter)) {
            return null;
        }
        ActionButtonAdapter adapter = (ActionButtonAdapter) recyclerView.getAdapter();

        List<ButtonData> buttonData = adapter.getButtons();
        if (buttonData == null) {
            return null;
        }
        //Go trough children to find pending view.
        for (ButtonData button : buttonData) {
            if (button.getGroup() == null) {
                continue;
            }
            ActionButtonAdapter childAdapter = button.getGroup();
            // A group without a created main RecyclerView, or one that has been detached, has a
            // null view and is skipped.
            if (!(childAdapter.getRecyclerView() instanceof RecyclerView)) {
                continue;
            }
            RecyclerView.ViewHolder holder = ((RecyclerView) childAdapter.getRecyclerView()).findViewHolderForItemId(pendingButton.getTitleResId());
            if (holder == null || !(holder.itemView instanceof ActionDrawerButton)) {
                continue;
            }
            // The first group that holds a matching holder wins.
            return (ActionDrawerButton) holder.itemView;
        }
        return null;
    }

    public ButtonData getPendingButton() {
        return pendingButton;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
