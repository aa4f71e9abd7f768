/*
 * Shows a list of ButtonData as drawer buttons in a RecyclerView and builds and styles the
 * RecyclerViews that host them. Each item's order value is its view type: onCreateViewHolder picks
 * the button class from it, and toViewHolder applies compact height and the current color state
 * list. onBindViewHolder fills in the image, the text or tooltip, the content description and the
 * selected state, then wires a click that goes to the ButtonActionListener if one is set and
 * otherwise to the ButtonClickListener. The color state list, item decoration and background
 * colors are read only when views are created or styled, so they must be set before that.
 * createMainRecyclerView records the view it builds, and onDetachedFromRecyclerView clears that
 * record.
 */
package com.garrobex.widget.actiondrawer;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import actiondrawer.ActionDrawerViewHolder;
import actiondrawer.DrawerDimenIds;
import actiondrawer.DrawerDrawableIds;
import actiondrawer.GridDividerDecoration;
import ui.actiondrawer.ActionDrawerButton;
import ui.actiondrawer.ButtonContent;
import ui.actiondrawer.ReplaceableButton;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ActionButtonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Receives the clicked view, this adapter and the holder's adapter position, read when the
    // click happens.
    public interface ButtonClickListener {
        void onButtonClick(View view, ActionButtonAdapter adapter, int position);
    }

    // The int values are compared with getItemViewType, which returns ButtonData.getOrder(); an
    // order matching none of the BAR values, e.g. 0 or 7, gets a plain ActionDrawerButton.
    public enum ButtonType {
        DEFAULT(0),
        BAR(1),
        BAR_NO_SELECTION(2),
        BAR_TOGGLE(3),
        BAR_ICON_NOT_REPLACED(4);

        private int value;

        ButtonType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private List<ButtonData> buttons;
    private ButtonActionListener actionListener;
    private ColorStateList colorStateList;
    private ButtonClickListener clickListener;
    private int topBackgroundColor;
    private int bottomBackgroundColor;
    private boolean compact;
    private GridDividerDecoration itemDecoration;
    // Set by createMainRecyclerView and read by ButtonSelectionManager.getPendingView to find
    // holders by item id; it is null until that call and again after detaching from that same
    // view.
    protected View recyclerView;

    public ActionButtonAdapter(List<ButtonData> buttons) {
        this(buttons, false);
    }

    public ActionButtonAdapter(List<ButtonData> buttons, boolean compact) {
        this.buttons = buttons;
        this.compact = compact;
        // Stable ids let holders be looked up with findViewHolderForItemId, which the selection
        // manager relies on.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ActionDrawerButton button;

        // All four BAR types get a ReplaceableButton; only BAR_NO_SELECTION is also made
        // non-selectable.
        if (viewType == ButtonType.BAR.getValue()
                || viewType == ButtonType.BAR_NO_SELECTION.getValue()
                || viewType == ButtonType.BAR_TOGGLE.getValue()
                || viewType == ButtonType.BAR_ICON_NOT_REPLACED.getValue()) {
            ReplaceableButton replaceableButton = new ReplaceableButton(parent.getContext());
            button = replaceableButton;
            if (viewType == ButtonType.BAR_NO_SELECTION.getValue()) {
                replaceableButton.setIsSelectable(false);
            }
        } else {
            button = new ActionDrawerButton(parent.getContext());
        }

        button.setButtonType(viewType);
        // Only BAR and BAR_NO_SELECTION may replace their icon; BAR_TOGGLE and
        // BAR_ICON_NOT_REPLACED keep theirs.
        button.setCanReplaceIcon(viewType == ButtonType.BAR.getValue()
                || viewType == ButtonType.BAR_NO_SELECTION.getValue());

        return toViewHolder(button);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The record is cleared only when the adapter leaves the view it stored, so detaching from
        // another RecyclerView leaves it in place.
        if (this.recyclerView == recyclerView) {
            this.recyclerView = null;
        }
    }

    public ActionDrawerViewHolder toViewHolder(ActionDrawerButton actionDrawerButton) {

        if (compact) {
            actionDrawerButton.adjustContainerHeight();
        }

        // The list is applied only here, so calling setColorStateList later has no effect on
        // buttons that already exist.
        actionDrawerButton.setColorStateList(this.colorStateList);
        return new ActionDrawerViewHolder(actionDrawerButton);
    }

    public ButtonActionListener getActionListener() {
        return actionListener;
    }

    public ColorStateList getColorStateList() {
        return colorStateList;
    }

    public ButtonData getButton(int index) {
        // Out-of-range or null-list lookups return null instead of throwing, e.g. index 3 in a
        // three-item list.
        return buttons != null && index >= 0 && index < buttons.size() ? buttons.get(index) : null;
    }

    public List<ButtonData> getButtons() {
        return buttons;
    }

    public View getRecyclerView() {
        return recyclerView;
    }

    public GridDividerDecoration getItemDecoration() {
        return itemDecoration;
    }

    public ButtonClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Adds necessary modifications to top ui drawer.
     *
     * @param view inflated view from topRowLayoutResId
     */
    public void styleTopView(View view) {
        // The icon-size dimension doubles as the elevation and is truncated to a whole pixel.
        view.setElevation((int) view.getResources().getDimension(DrawerDimenIds.iconSize));
        // The view must already have FrameLayout.LayoutParams, otherwise the cast throws
        // ClassCastException.
        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) view.getLayoutParams());
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(lp);

        // Only a RecyclerView gets the background color and pressed-state foreground; other views
        // keep only the layout changes above.
        if (view instanceof RecyclerView) {
            styleRecyclerView((RecyclerView) view, topBackgroundColor);
        }
    }

    /**
     * Adds necessary modifications to bottom ui drawer.
     *
     * @param view inflated view from bottomRowLayoutResId
     */
    public void styleBottomView(ButtonData card, View view) {
        // The bottom row starts hidden and sits at the bottom of its FrameLayout; something else
        // must make it visible.
        view.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) view.getLayoutParams());
        lp.gravity = Gravity.BOTTOM;
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(lp);

        if (view instanceof RecyclerView) {
            styleRecyclerView((RecyclerView) view, bottomBackgroundColor);
        }

    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * Creates a RecyclerView with a single column grid layout
     *
     * @param parent
     * @return View
     */
    public View createRecyclerView(ViewGroup parent) {
        RecyclerView recyclerView = new RecyclerView(parent.getContext());
        // A one-span grid, so each button takes a full row.
        recyclerView.setLayoutManager(new FlexibleGridLayoutManager(parent.getContext(), 1));
        recyclerView.setHasFixedSize(true);
        return recyclerView;
    }

    /**
     * Creates the main RecyclerView and keeps a reference to it
     *
     * @param data
     * @param parent
     * @return View
     */
    public View createMainRecyclerView(ButtonData data, ViewGroup parent) {
        RecyclerView recyclerView = new RecyclerView(parent.getContext());
        this.recyclerView = recyclerView;
        GridLayoutManager layoutManager = new FlexibleGridLayoutManager(parent.getContext(), 1);
        recyclerView.setLayoutManager(layoutManager);
        // Caching span indexes avoids recomputing them on every layout of this grid.
        layoutManager.getSpanSizeLookup().setSpanIndexCacheEnabled(true);
        // A decoration set after this call is not added to the view.
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        // Nested scrolling and overscroll are off, so the list does not scroll or glow on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recyclerView.setHasFixedSize(true);
        return recyclerView;
    }

    public void setActionListener(ButtonActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setTopBackgroundColor(int color) {
        this.topBackgroundColor = color;
    }

    public void setColorStateList(ColorStateList colorStateList) {
        this.colorStateList = colorStateList;
    }

    public void setBottomBackgroundColor(int color) {
        this.bottomBackgroundColor = color;
    }

    public void setItemDecoration(GridDividerDecoration itemDecoration) {
        this.itemDecoration = itemDecoration;
    }

    // Each group is itself an ActionButtonAdapter, so the listener spreads down through nested
    // groups. Groups added after this call do not get it.
    public void setClickListener(ButtonClickListener clickListener) {
        this.clickListener = clickListener;
        if (buttons == null) {
            return;
        }
        for (ButtonData data : buttons) {
            if (data.getGroup() != null) {
                data.getGroup().setClickListener(clickListener);
            }
        }
    }

    /* UTILITY */

    void styleRecyclerView(RecyclerView recyclerView, int backgroundColor) {
        // The container takes no focus or clicks, so those go to the buttons inside it.
        recyclerView.setFocusable(false);
        recyclerView.setClickable(false);
        // Mirrors touches onto the container's foreground drawable so the whole row shows a
        // pressed state at the touch point.
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                Drawable foreground = recyclerView.getForeground();
                if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    // An empty state array clears pressed when the gesture ends or is cancelled.
                    foreground.setState(new int[]{});
                }
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // Placing the hotspot first makes the pressed effect start where the finger
                    // landed.
                    foreground.setHotspot(e.getX(), e.getY());
                    foreground.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                }
                // Never intercepts, so the child buttons still receive every event.
                return false;
            }
        });
        recyclerView.setBackgroundColor(backgroundColor);
        // The foreground is set here, after the listener is added, so it is in place before any
        // touch reaches the listener.
        recyclerView.setForeground(ContextCompat.getDrawable(recyclerView.getContext(), DrawerDrawableIds.drawerForeground));
    }

    public void bindClickListener(final RecyclerView.ViewHolder holder, final View.OnClickListener listener) {
        if (holder.itemView == null) {
            return;
        }
        holder.itemView.setOnClickListener(listener);
    }


    /* ADAPTER */

    @SuppressWarnings({"WeakerAccess"})
    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return buttons == null ? 0 : buttons.size();
    }

    @Override
    public long getItemId(int position) {
        // Title resource ids serve as stable ids, so two buttons with the same title id would
        // clash; the selection manager finds holders by this id.
        return buttons.get(position).getTitleResId();
    }

    @Override
    public int getItemViewType(int position) {
        return buttons.get(position).getOrder();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Holders of other types skip the content binding but still get the click listener below.
        if (holder instanceof ActionDrawerViewHolder) {
            ButtonContent buttonContent = ((ActionDrawerViewHolder) holder).getContentView();
            // With no content view the method returns before a click listener is attached.
            if (buttonContent == null) {
                return;
            }
            ButtonData btn = buttons.get(position);
            buttonContent.setButtonDataUIState(btn.getUiState());
            buttonContent.setId(btn.getTitleResId());

            // A Drawable icon takes priority over the resource id.
            if (btn.getIcon() == null) {
                buttonContent.setImage(btn.getIconResId());
            } else {
                buttonContent.setImage(btn.getIcon());
            }

            String label = btn.getLabel();

            // A compact adapter or a BAR item that has an icon shows its label as a tooltip
            // instead of text. Example: compact, icon present, label null gives a tooltip of
            // btn.getIndex().
            if ((isCompact() || btn.getOrder() == ButtonType.BAR.getValue()) && btn.hasIcon()) {
                if (label != null) {
                    buttonContent.setTooltipText(label);
                } else {
                    buttonContent.setTooltipText(btn.getIndex());
                }
            } else if (label != null) {
                buttonContent.setText(label);
            } else {
                buttonContent.setText(btn.getIndex());
            }

            if (btn.getLabel() == null) {
                buttonContent.setContentDescription(btn.getIndex());
            } else {
                buttonContent.setContentDescription(btn.getLabel());
            }

            ButtonDataUIState state = btn.getUiState();
            // Selected mirrors the UI state's visible flag; getUiState() must not be null here.
            holder.itemView.setSelected(state.isVisible());
        }

        // A new listener is attached on every bind. The position is read at click time, so it
        // follows moves and can be RecyclerView.NO_POSITION (-1) after the item is removed.
        bindClickListener(holder, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action listener takes precedence and is handed the click listener so it can
                // forward the event itself.
                if (actionListener != null) {
                    actionListener.onButtonClicked(ActionButtonAdapter.this, view, holder.getAdapterPosition(), clickListener);
                } else if (clickListener != null) {
                    clickListener.onButtonClick(view, ActionButtonAdapter.this, holder.getAdapterPosition());
                }
            }
        });
    }


}
