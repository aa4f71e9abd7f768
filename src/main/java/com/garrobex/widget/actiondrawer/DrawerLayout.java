package com.garrobex.widget.actiondrawer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import actiondrawer.ActionDrawerItem;
import actiondrawer.DrawerColorIds;
import actiondrawer.DrawerLayoutIdsA;
import actiondrawer.DrawerLayoutIdsB;
import actiondrawer.DrawerViewIds;
import actiondrawer.GridDividerDecoration;
import actiondrawer.DrawerStyleables;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout that shows:
 * 1. Bar Buttons.
 * 2. Drawer which shows related actions above the bar. The drawer scrolls through a grid of more actions
 */
@SuppressWarnings({"unused", "WeakerAccess", "UnusedReturnValue", "deprecation"})
public class DrawerLayout extends FrameLayout {
    private View bar = null;
    private FrameLayout barContainer;
    private FrameLayout buttonContainer = null;
    private ScrollView scrollView = null;

    private int gridRows = 0;
    private int gridColumns = 0;
    private ActionDrawerItem animationProvider;
    private int barBackgroundColor;
    private int drawerBackgroundColor;
    private ColorStateList selectorColors;
    private GridDividerDecoration dividerDecoration;
    private List<ButtonData> buttonData;

    private SelectionSync selectionSync = new SelectionSync();
    private ActionButtonAdapter.ButtonClickListener clickListener;

    /**
     * Convenience constructor attribute sets defined by layout files
     *
     * @param context Context Reference to the activity context
     * @param attrs   AttributeSet View XML attribute set
     */
    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Convenience constructor for attribute sets defined by layout files
     *
     * @param context      Context Reference to the activity context
     * @param attrs        AttributeSet View XML attribute set
     * @param defStyleAttr int Default style
     */
    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Convenience constructor for attribute sets defined by layout files or style reference
     *
     * @param context      Context Reference to the activity context
     * @param attrs        AttributeSet View XML attribute set
     * @param defStyleAttr int Default style
     * @param defStyleRes  Resource Style resource
     */
    public DrawerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Saving stays enabled, but dispatchSaveInstanceState saves only this view. The children's
        // state is stored in SavedState.childStates by onSaveInstanceState instead.
        setSaveEnabled(true);
        // The layout is inflated first because setColors needs scrollView and the menu needs both
        // containers to build the bar.
        inflate(getContext(), DrawerLayoutIdsB.drawerGridLayout, this);
        barContainer = findViewById(DrawerViewIds.barContainer);
        buttonContainer = findViewById(DrawerViewIds.buttonContainer);
        scrollView = findViewById(DrawerViewIds.scrollView);

        // Grid size and colors must be read before the menu is inflated. applyAdapterDefaults and
        // updateGridLayouts copy them into the adapters that the menu creates.
        setGridSize(attrs);
        setColors(attrs);
        applyMenuAttributes(attrs);

    }

    /**
     * This method is used to provide a menu resource that will specify what buttons to put in the drawer.
     * Inflate menu gives control to the setMenu method which converts the menu items into a button group.
     *
     * @param attrs The attributes used by this View
     */
    private void applyMenuAttributes(AttributeSet attrs) {
        // With null attrs nothing is read, so the buttons must come from inflateMenu, setMenu or
        // setButtonData.
        TypedArray ta = null;
        if (attrs != null) {
            ta = getContext().obtainStyledAttributes(attrs, DrawerStyleables.menuAttrs);
        }

        if (ta == null) {
            return;
        }

        try {
            // A resource id of -1 means no menu attribute was given. recycle runs in finally, so
            // the TypedArray is released even if inflation throws.
            int menuId = ta.getResourceId(DrawerStyleables.menuAttrsMenu, -1);
            if (menuId != -1) {
                inflateMenu(menuId);
            }
        } finally {
            ta.recycle();
        }
    }

    /**
     * Set the number of columns and rows in the grid from XML
     *
     * @param attrs AttributeSet The attributes used by this View
     */
    private void setGridSize(AttributeSet attrs) {
        TypedArray ta = null;
        if (attrs != null) {
            ta = getContext().obtainStyledAttributes(attrs, DrawerStyleables.gridAttrs);
        }

        if (ta != null) {
            try {
                // The defaults 2 and 5 apply when the attributes are absent. A value below 1 in
                // XML makes setGridSize throw during construction.
                int columns = ta.getInt(DrawerStyleables.gridAttrsColumns, 5);
                int rows = ta.getInt(DrawerStyleables.gridAttrsRows, 2);
                setGridSize(columns, rows);
            } finally {
                ta.recycle();
            }
        }
    }

    /**
     * Update buttonContent with custom colors defined in XML
     *
     * @param attrs AttributeSet The attributes used by this View
     */
    private void setColors(AttributeSet attrs) {
        TypedArray ta = null;
        if (attrs != null) {
            ta = getContext().obtainStyledAttributes(attrs, DrawerStyleables.colorAttrs);
        }

        if (ta != null) {
            try {
                // The bar color defaults to 0. The drawer color falls back to the bar color, so
                // one background attribute colors both.
                final int defaultColor = ta.getColor(DrawerStyleables.colorAttrsBackground, 0);
                barBackgroundColor = defaultColor;
                drawerBackgroundColor = ta.getColor(DrawerStyleables.colorAttrsDrawerBackground, defaultColor);
                scrollView.setBackgroundColor(drawerBackgroundColor);

                // A selector is built only for a non-zero color. With 0, adapters keep whatever
                // color list they already have.
                int textColor = ta.getColor(DrawerStyleables.colorAttrsSelectedText, ContextCompat.getColor(getContext(), DrawerColorIds.selectedTextColor));
                int checkedColor = ta.getColor(DrawerStyleables.colorAttrsText, 0);
                if (checkedColor != 0) {
                    // ColorStateList takes the first matching spec. A selected view gets textColor
                    // and any other view gets checkedColor.
                    int states[][] = {{android.R.attr.state_selected}, {-android.R.attr.state_selected}};
                    final int[] colors = new int[]{
                            textColor,
                            checkedColor
                    };
                    selectorColors = new ColorStateList(states, colors);
                }

                int dividerColor = ta.getColor(DrawerStyleables.colorAttrsDivider, 0);
                if (dividerColor != 0) {
                    // This one decoration instance is shared by the bar and every sub adapter.
                    dividerDecoration = new GridDividerDecoration(dividerColor);
                }
            } finally {
                ta.recycle();
            }
        }
    }

    // Fills in layout-wide defaults only where the adapter has none, so values set on an adapter
    // directly are kept. The bar color is the exception and is always overwritten.
    private void applyAdapterDefaults(ActionButtonAdapter adapter) {
        if (dividerDecoration != null && adapter.getItemDecoration() == null) {
            adapter.setItemDecoration(dividerDecoration);
        }
        if (selectorColors != null && adapter.getColorStateList() == null) {
            adapter.setColorStateList(selectorColors);
        }
        adapter.setTopBackgroundColor(barBackgroundColor);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ButtonData buttonData = adapter.getButton(i);
            // obtainSubAdapter also caches the group on the ButtonData. The sub adapters therefore
            // exist before addButtonView reads data.getGroup().
            ActionButtonAdapter subAdapter = obtainSubAdapter(buttonData, buttonData.getChildren());
            if (subAdapter != null) {
                // The bar's listener is copied only when no listener came through
                // setOnClickListener. It never replaces one the sub adapter already has.
                if (clickListener == null && adapter.getClickListener() != null && subAdapter.getClickListener() == null) {
                    subAdapter.setClickListener(adapter.getClickListener());
                }
                if (subAdapter.getItemDecoration() == null && dividerDecoration != null) {
                    subAdapter.setItemDecoration(dividerDecoration);
                }
                if (subAdapter.getColorStateList() == null && selectorColors != null) {
                    subAdapter.setColorStateList(selectorColors);
                }
            }
        }
    }

    /**
     * Applies the grid columns to all RecyclerView GridLayoutManagers
     */
    private void updateGridLayouts() {

        if (bar instanceof RecyclerView) {
            if (((RecyclerView) bar).getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) ((RecyclerView) bar).getLayoutManager();
                layoutManager.setSpanCount(gridColumns);
            }
        }

        // Drawer grids get the same span count as the bar.
        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
            View view = buttonContainer.getChildAt(i);
            if (view instanceof RecyclerView) {
                RecyclerView recycler = (RecyclerView) view;
                if (recycler.getLayoutManager() instanceof GridLayoutManager) {
                    GridLayoutManager layoutManager = (GridLayoutManager) recycler.getLayoutManager();
                    layoutManager.setSpanCount(gridColumns);
                }
            }
        }
    }

    // Subclasses may return their own adapter; setBarAdapter still applies the layout defaults to
    // it.
    protected ActionButtonAdapter createAdapter(List<ButtonData> buttons) {
        return new ActionButtonAdapter(buttons, true);
    }

    // Reuses the cached group when there is one. Otherwise a compact adapter is built, but only
    // for a non-empty child list. The result, even null, is written back to data.
    protected ActionButtonAdapter obtainSubAdapter(ButtonData data, List<ButtonData> children) {
        ActionButtonAdapter group = data.getGroup();
        if (group == null && data.getChildren() != null && !data.getChildren().isEmpty()) {
            group = new ActionButtonAdapter(children);
            group.setCompact(true);
        }
        data.setGroup(group);
        return group;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change the open group lays out at a new size. Its next layout pass
        // resizes the scroll view once, and the listener then removes itself. Only the first group
        // that is shown is used.
        if (hasSelection() && scrollView != null) {
            for (int i = 0; i < buttonData.size(); i++) {
                ButtonData data = buttonData.get(i);
                if (data == null || data.getGroup() == null) {
                    continue;
                }

                final View view = data.getGroup().getRecyclerView();
                if (view != null && view.isShown()) {
                    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            adjustBarHeight(view.getHeight());
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                    break;
                }

            }
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children are left out here because onSaveInstanceState and onRestoreInstanceState handle
        // their state explicitly through SavedState.childStates.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    // The plain listener receives only the clicked view; the sender and the position are dropped.
    @Override
    public void setOnClickListener(final OnClickListener l) {

        // substitute internal action listener for device listener
        clickListener = new ActionButtonAdapter.ButtonClickListener() {
            @Override
            public void onButtonClick(View view, ActionButtonAdapter sender, int position) {
                l.onClick(view);
            }
        };

        // Applying the listener now covers a bar that is already set. setBarAdapter applies it
        // again for bars set later.
        attachClickListener();
    }

    /**
     * Propagates the button click listener if one is set.  This ensures that click listeners added
     * after the bar is set will be included.
     */
    private void attachClickListener() {

        // Only applied when the bar adapter has no click listener yet.
        if (clickListener != null && bar instanceof RecyclerView) {
            final RecyclerView.Adapter adapter = ((RecyclerView) bar).getAdapter();
            // A listener the adapter already has is never replaced.
            if (adapter instanceof ActionButtonAdapter && ((ActionButtonAdapter) adapter).getClickListener() == null) {
                ((ActionButtonAdapter) adapter).setClickListener(clickListener);
            }
        }
    }

    /**
     * Convenience method for clearing the selection.
     */
    public void clearSelection() {
        ActionButtonAdapter adapter = getBarDefaultAdapter();
        if (adapter == null) {
            return;
        }
        // Relies on the action listener set by applyAnimationProvider. Without an
        // ActionButtonAdapter bar this method does nothing.
        ButtonActionListener animationProvider = adapter.getActionListener();
        animationProvider.clearSelection();
    }

    // The scroll view's height becomes the bar height plus the open group's height, e.g. 56 + 200
    // = 256 px. Layout params are set only on a change, because this runs from layout callbacks
    // and each set requests another layout.
    protected void adjustBarHeight(int groupHeight) {
        if (scrollView != null && hasSelection()) {
            int height = bar.getHeight() + groupHeight;
            if (scrollView.getHeight() != height) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
                params.height = height;
                scrollView.setLayoutParams(params);
            }
        }
    }

    /**
     * Helper method that informs you if the bar has a selection.
     *
     * @return boolean True if there is an active selection; False otherwise
     */
    public boolean hasSelection() {
        ActionButtonAdapter adapter = getBarDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        ButtonActionListener actionListener = adapter.getActionListener();
        return actionListener.hasSelection();
    }

    // The bar gets the provider's primary button listener; drawer groups get the secondary one in
    // addButtonView.
    private void applyAnimationProvider(ActionButtonAdapter adapter) {
        if (adapter != null && adapter.getActionListener() == null && animationProvider != null) {
            adapter.setActionListener(animationProvider.getPrimaryButton());
        }
    }

    // Only adapters without an action listener get a view. setBarAdapter clears the listener of a
    // group reused from an earlier bar, so its view is built again.
    private void addButtonView(ButtonData data, ActionButtonAdapter adapter) {
        if (adapter != null && adapter.getActionListener() == null && animationProvider != null) {
            final View buttonView = adapter.createMainRecyclerView(data, buttonContainer);
            buttonContainer.addView(buttonView);
            adapter.setBottomBackgroundColor(drawerBackgroundColor);
            adapter.styleBottomView(data, buttonView);
            adapter.setActionListener(animationProvider.getSecondaryButton());

            if (buttonView instanceof RecyclerView) {
                ((RecyclerView) buttonView).setAdapter(adapter);
            }
        }
    }

    /**
     * Inflates a menu resource through a PopupMenu and uses it to setup the drawer's buttons.
     *
     * @param menuId Menu resource id
     */
    public void inflateMenu(int menuId) {
        //noinspection deprecation
        final PopupMenu popupMenu = new PopupMenu(this.getContext(), null);
        // The popup is never shown; it only provides a Menu to inflate into.
        popupMenu.inflate(menuId);
        final Menu menu = popupMenu.getMenu();
        setMenu(menu);
    }

    /**
     * This method is used to convert a menu object into a group of ListButtons that will appear in the drawer.
     *
     * @param menu The menu we would like to convert into a group of ListButtons
     */
    public void setMenu(Menu menu) {
        List<ButtonData> buttons = new ArrayList<>();
        // Invisible items are skipped. An item with a submenu becomes a parent whose children are
        // the submenu's visible items. An empty menu still rebuilds the bar with no buttons.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            ButtonData data;
            if (!item.hasSubMenu()) {
                data = createButtonData(item);
            } else {
                List<ButtonData> children = createSubButtonData(item.getSubMenu());
                data = createButtonData(item, children);
            }

            buttons.add(data);
        }
        setButtonData(buttons);

    }

    /**
     * Defines the ButtonData to be displayed in the DrawerLayout
     *
     * @param buttonData ButtonData MenuItem that the user would like selectable
     */
    public void setButtonData(List<ButtonData> buttonData) {

        // A null list leaves the current bar unchanged. An empty list rebuilds the bar.
        if (buttonData == null) {
            return;
        }

        ActionButtonAdapter adapter = createAdapter(buttonData);
        setBarAdapter(adapter);
    }

    /**
     * Convenience method for setting the selection.
     *
     * @param position int Position of the button data list
     * @param value    boolean True to select; False to un-select
     */
    public void setSelection(int position, boolean value) {
        // Does nothing unless the bar is a RecyclerView with an ActionButtonAdapter. The update
        // may wait for the bar's next layout.
        ActionButtonAdapter adapter = getBarDefaultAdapter();
        RecyclerView buttonRecyclerView = getBarRecyclerView();

        if (adapter == null || buttonRecyclerView == null) {
            return;
        }
        selectionSync.start(adapter, buttonRecyclerView, position, value);
    }

    /**
     * Restores the saved state and the selection if any.
     *
     * @param state The saved state
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Children are restored here because dispatchRestoreInstanceState skips them.
        for (int i = 0; i < getChildCount(); i++) {
            View otherView = getChildAt(i);
            otherView.restoreHierarchyState(savedState.childStates);
        }

        animationProvider = savedState.animationProvider;
        // Icons set as Drawables (resource id 0) are carried over from the current list, matched
        // by position, and only when both lists have the same size. The first title mismatch, at
        // either level, stops the whole merge.
        if (buttonData != null && savedState.buttonData != null && buttonData.size() == savedState.buttonData.size()) {
            outer:
            for (int i = 0; i < buttonData.size(); i++) {
                ButtonData data = buttonData.get(i);
                ButtonData savedData = savedState.buttonData.get(i);
                if (data.getTitleResId() != savedData.getTitleResId()) {
                    break;
                }
                if (data.getIconResId() == 0 && data.getIcon() != null && savedData.getIconResId() == 0) {
                    savedData.setIcon(data.getIcon());
                }
                if (data.getChildren() != null && savedData.getChildren() != null && data.getChildren().size() == savedData.getChildren().size()) {
                    for (int j = 0; j < data.getChildren().size(); j++) {
                        ButtonData subData = data.getChildren().get(j);
                        ButtonData savedSubData = savedData.getChildren().get(j);
                        if (subData.getTitleResId() != savedSubData.getTitleResId()) {
                            break outer;
                        }
                        if (subData.getIconResId() == 0 && subData.getIcon() != null && savedSubData.getIconResId() == 0) {
                            savedSubData.setIcon(subData.getIcon());

                            // If the saved UI state points at a matching child that has neither an
                            // icon resource nor a Drawable, it is replaced by the current child so
                            // the shown button keeps its icon.
                            ButtonDataUIState uiState = savedData.getUiState();
                            ButtonData uiData = uiState != null ? uiState.getButton() : null;
                            if (uiState != null && uiData != null && uiData.getTitleResId() == subData.getTitleResId() && uiData.getIconResId() == 0 && uiData.getIcon() == null) {
                                uiState.setButton(subData);
                            }
                        }
                    }
                }
            }
        }
        // Cached groups are cleared so setButtonData builds fresh sub adapters without action
        // listeners.
        buttonData = savedState.buttonData;
        if (buttonData != null) {
            for (ButtonData data : buttonData) {
                data.setGroup(null);
            }
        }
        setButtonData(this.buttonData);

        // The restored handler is rebound to the newly built bar and scroll view.
        if (animationProvider instanceof DefaultAnimationHandler && bar instanceof RecyclerView) {
            ((DefaultAnimationHandler) animationProvider).rebindRecyclerView((RecyclerView) bar, scrollView);
        }
    }

    /**
     * Saves state
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        if (animationProvider instanceof DefaultAnimationHandler) {
            ((DefaultAnimationHandler) animationProvider).refreshButtonIds();
        }
        // make sure custom animation providers are also parcelable
        savedState.animationProvider = this.animationProvider;
        savedState.childStates = new SparseArray();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).saveHierarchyState(savedState.childStates);
        }

        savedState.buttonData = buttonData;
        return savedState;
    }

    /**
     * Handles setting color, text, and icon for ListButton
     *
     * @param item MenuItem The menu item we would like to have inflated into a list button
     * @return data ButtonData The newly created ButtonData
     */
    protected ButtonData createButtonData(MenuItem item) {
        return createButtonData(item, null);
    }

    protected ButtonData createButtonData(MenuItem item, List<ButtonData> submenu) {
        Drawable drawable = item.getIcon();
        int id = item.getItemId();
        String title = item.getTitle().toString();

        final boolean isCheckable = item.isCheckable();
        final boolean isChecked = item.isChecked();
        // the numeric shortcut selects the button type
        int buttonTypeValue = Character.digit(item.getNumericShortcut(), 10);

        // Checkable items default to BAR and others to DEFAULT. A digit shortcut picks the type
        // with that value; if several match, the last one wins. A missing or non-digit shortcut
        // gives -1.
        ActionButtonAdapter.ButtonType buttonType = isCheckable ? ActionButtonAdapter.ButtonType.BAR : ActionButtonAdapter.ButtonType.DEFAULT;
        if (buttonTypeValue != buttonType.getValue()) {
            for (ActionButtonAdapter.ButtonType type : ActionButtonAdapter.ButtonType.values()) {
                if (type.getValue() == buttonTypeValue) {
                    buttonType = type;
                }
            }
        }

        return new ButtonData(id, drawable, title, submenu, buttonType, isChecked);
    }

    // Only one level is expanded: children are built with no submenu of their own.
    protected List<ButtonData> createSubButtonData(SubMenu submenu) {
        List<ButtonData> subMenuData = new ArrayList<>();
        for (int i = 0; i < submenu.size(); i++) {
            MenuItem item = submenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            subMenuData.add(createButtonData(item));
        }
        return subMenuData;
    }

    /**
     * Sets a custom animation provider.
     *
     * @param animationProvider ActionDrawerItem Provider of the animations for selecting/un-selecting a button
     */
    public void setAnimationProvider(ActionDrawerItem animationProvider) {
        // Used by later setBar and setBarAdapter calls. Adapters that already have an action
        // listener keep it.
        this.animationProvider = animationProvider;
    }

    /**
     * Changes the background color of the entire layout to specified color.
     *
     * @param color int Layout background color
     */
    @Override
    public void setBackgroundColor(int color) {
        setBarBackgroundColor(color);
        setDrawerBackgroundColor(color);
    }

    /**
     * Changes the background color of the bar to specified color.
     *
     * @param color int Bar background color
     */
    public void setBarBackgroundColor(int color) {
        // The color is stored even without a bar, so applyAdapterDefaults can apply it to adapters
        // set later.
        this.barBackgroundColor = color;
        ActionButtonAdapter adapter = getBarDefaultAdapter();
        RecyclerView recycler = getBarRecyclerView();
        if (adapter != null && recycler != null) {
            adapter.setTopBackgroundColor(barBackgroundColor);
            adapter.styleRecyclerView(recycler, barBackgroundColor);
        }
    }

    public void setDrawerBackgroundColor(int color) {
        this.drawerBackgroundColor = color;

        this.scrollView.setBackgroundColor(drawerBackgroundColor);

        // Only groups that already have a RecyclerView are restyled. Groups created later get the
        // stored color in addButtonView.
        if (buttonData == null) {
            return;
        }
        for (ButtonData data : buttonData) {

            ActionButtonAdapter adapter = data.getGroup();
            if (adapter != null && adapter.getRecyclerView() instanceof RecyclerView) {
                adapter.setBottomBackgroundColor(drawerBackgroundColor);
                adapter.styleRecyclerView((RecyclerView) adapter.getRecyclerView(), drawerBackgroundColor);
            }
        }
    }

    public int getDrawerBackgroundColor() {
        return drawerBackgroundColor;
    }

    public int getBarBackgroundColor() {
        return barBackgroundColor;
    }

    // The default handler is created only when there is no provider. Later RecyclerView bars are
    // attached to the existing provider.
    public void setBar(View bar) {
        barContainer.removeView(this.bar);
        this.bar = bar;
        barContainer.addView(bar);

        if (animationProvider == null && this.bar instanceof RecyclerView) {
            // Set default animation provider if the bar is a recycler view
            animationProvider = new DefaultAnimationHandler((RecyclerView) this.bar, scrollView,
                    getContext().getResources().getInteger(DrawerLayoutIdsA.animationDuration),
                    getContext().getResources().getInteger(DrawerLayoutIdsA.fadeDuration));
        } else if (this.bar instanceof RecyclerView) {
            animationProvider.attachToRecyclerView((RecyclerView) this.bar);
        }
    }

    /**
     * Set the RecyclerView.Adapter for the bar.
     *
     * @param adapter The RecyclerView.Adapter you would like to use for the bar.
     */
    public void setBarAdapter(RecyclerView.Adapter adapter) {

        // Order matters here. Defaults, which create the sub adapters, come before addButtonView.
        // setBar comes before styling the new view.
        if (adapter instanceof ActionButtonAdapter) {

            ActionButtonAdapter actionAdapter = (ActionButtonAdapter) adapter;
            applyAdapterDefaults(actionAdapter);
            View recycler = actionAdapter.createRecyclerView(this);
            setBar(recycler);

            actionAdapter.styleTopView(recycler);
            applyAnimationProvider(actionAdapter);

            // now set all the button data... Create recycler views for any sub menu
            for (int i = buttonContainer.getChildCount() - 1; i >= 0; i--) {
                // Removing from the end keeps the remaining indices valid.
                View view = buttonContainer.getChildAt(i);
                buttonContainer.removeView(view);
            }

            for (int i = 0; i < actionAdapter.getItemCount(); i++) {
                ButtonData data = actionAdapter.getButton(i);
                if (data.getGroup() != null) {
                    data.getGroup().setActionListener(null);
                }
                addButtonView(data, data.getGroup());
            }
            // Kept so that saving, restoring and drawer color changes see the bar's current list.
            buttonData = actionAdapter.getButtons();
        }

        // The adapter is set after the new bar view. Listeners and span counts are then applied,
        // so they also reach views created above.
        if (bar instanceof RecyclerView) {
            ((RecyclerView) bar).setAdapter(adapter);
        }

        attachClickListener();
        // apply the grid columns to any new views.
        updateGridLayouts();
    }

    /**
     * Returns a reference to the bar view
     *
     * @return bar View
     */
    public View getBar() {
        return bar;
    }

    /**
     * Convenience method for accessing the current bar as a RecyclerView.
     *
     * @return RecyclerView, or null if the bar is not a RecyclerView
     */
    public RecyclerView getBarRecyclerView() {
        if (!(bar instanceof RecyclerView)) {
            return null;
        }
        return (RecyclerView) bar;
    }

    /**
     * Convenience method for accessing the Adapter of the current bar.
     *
     * @return ActionButtonAdapter, or null if there is none
     */
    public ActionButtonAdapter getBarDefaultAdapter() {


        RecyclerView.Adapter adapter;
        final RecyclerView barRecycler = getBarRecyclerView();
        if (barRecycler == null || (adapter = barRecycler.getAdapter()) == null || !(adapter instanceof ActionButtonAdapter)) {
            return null;
        }
        return (ActionButtonAdapter) adapter;
    }

    // Both values must be at least 1, and existing grids are updated right away.
    public void setGridSize(int columns, int rows) {
        if (columns < 1 || rows < 1) {
            throw new IllegalArgumentException("ActionBar rows and columns must be greater than 0");
        }

        this.gridRows = rows;
        this.gridColumns = columns;

        updateGridLayouts();
    }

    // One shared instance. Each start drops any pending request, so only the latest setSelection
    // is applied.
    private class SelectionSync implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recycler;
        private ActionButtonAdapter adapter;
        private boolean selected;
        private int position;

        /**
         * Returns false only when no holder is found; onGlobalLayout then tries the drawer grids.
         */
        private boolean tryUpdateSelection() {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                return false;
            }

            // handleSelection runs only when the shown state differs from the requested one.
            if (holder.itemView.isSelected() == selected) {
                return true;
            }

            int holderPosition = holder.getAdapterPosition();
            adapter.getActionListener().onButtonSelected(holder.itemView, adapter.getButton(holderPosition), null);
            return true;
        }

        /**
         * Applies the same position inside each group's grid. The first child already in the
         * requested state ends the scan for all remaining groups.
         */
        private void syncSubSelections() {
            List<ButtonData> buttons = adapter.getButtons();
            for (ButtonData buttonData : buttons) {
                ActionButtonAdapter subAdapter = buttonData.getGroup();
                if (subAdapter == null) {
                    continue;
                }

                RecyclerView.ViewHolder holderChild;
                RecyclerView.ViewHolder holderParent = recycler.findViewHolderForItemId(buttonData.getTitleResId());
                if (holderParent == null) {
                    continue;
                }

                View viewChild = subAdapter.getRecyclerView();
                if (!(viewChild instanceof RecyclerView)) {
                    continue;
                }

                holderChild = ((RecyclerView) viewChild).findViewHolderForAdapterPosition(position);
                if (holderChild == null) {
                    continue;
                }

                if (holderChild.itemView.isSelected() == selected) {
                    return;
                }

                adapter.getActionListener().onButtonSelected(holderParent.itemView, buttonData, holderChild.itemView);

            }
        }

        void start(ActionButtonAdapter adapter, RecyclerView recycler, int position, boolean selected) {
            this.adapter = adapter;
            this.recycler = recycler;
            this.position = position;
            this.selected = selected;

            // Removing the listener before adding it means repeated calls never stack listeners.
            recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // A hidden or not yet laid out bar waits for its next layout; otherwise the update
            // runs now.
            if (this.recycler.getVisibility() != View.VISIBLE || !this.recycler.isLaidOut()) {
                this.recycler.getViewTreeObserver().addOnGlobalLayoutListener(this);
            } else {
                onGlobalLayout();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // The listener is one-shot and is removed before any work is done.
            this.recycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (!tryUpdateSelection()) {
                syncSubSelections();
            }
        }
    }

    static class SavedState extends BaseSavedState {

        List<ButtonData> buttonData;

        ActionDrawerItem animationProvider;
        /**
         * Variable to store states of children.
         */
        SparseArray childStates;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order must match the read order in the parcel constructor: super,
            // provider, child states, list.
            super.writeToParcel(out, flags);
            out.writeParcelable(animationProvider, flags);
            out.writeSparseArray(childStates);
            out.writeList(buttonData);
        }

        /**
         * The loader-aware path is used to read the provider and the ButtonData entries. The other
         * path falls back to the creator's own loader.
         */
        public static final ClassLoaderCreator<SavedState> CREATOR = new ClassLoaderCreator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source, this.getClass().getClassLoader());
            }

            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Constructor called from onSaveInstanceState
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in, ClassLoader classLoader) {
            super(in);
            animationProvider = in.readParcelable(classLoader);
            childStates = in.readSparseArray(classLoader);
            buttonData = new ArrayList<>();
            in.readList(buttonData, classLoader);
        }

    }
}
