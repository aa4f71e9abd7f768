/*
 * Implements the rich-text format toolbar as an action drawer built from an Android Menu, with one
 * RTFToolbarStateModel holding the state of every option. setMenu turns visible menu items into
 * ButtonData, and the text color item gets a ColorPalette as its only sub-panel. The adapter
 * factories map view type 6 to a swatch button in the main bar and to the shared palette in the
 * sub-list. Button clicks pass through applyFormatAction and color picks through onColorPicked;
 * both update the model before notifying the FormatActionListener. When a ColorAdapter is set, it
 * transforms the stored color on the way to the swatch and on the way to the listener.
 */
package com.garrobex.common.ui.richtextformattoolbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.widget.actiondrawer.ActionButtonAdapter;
import com.garrobex.widget.actiondrawer.ButtonData;
import com.garrobex.widget.actiondrawer.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

import app.res2.DimenResources;
import app.res2.IdResources;

import ui.actiondrawer.ReplaceableButton;

public class RTFActionDrawer extends DrawerLayout
        implements ColorPalette.OnColorPickerListener, FormatToolbar {

    /**
     * Created by setMenu when the menu has a text color item; null before that.
     */
    private ColorPalette colorPalette;
    private FormatActionListener formatListener;
    private ColorAdapter colorAdapter;
    /**
     * Never null; external states are copied into it rather than replacing it, and callers get
     * clones of it.
     */
    private RTFToolbarStateModel toolbarStates = new RTFToolbarStateModel();
    /**
     * Only stored and returned; no shown code reads its bits.
     */
    private int toolbarVisibleState = 127;

    public RTFActionDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RTFActionDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RTFActionDrawer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Keep the child views from taking focus
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * The color sent to the listener: the stored picked color passed through toPickedColor, or
     * returned unchanged when no adapter is set.
     */
    private int getPickedColor() {
        int pickedColor = toolbarStates.getPickedColor();
        if (colorAdapter != null) {
            pickedColor = colorAdapter.toPickedColor(pickedColor);
        }
        return pickedColor;
    }

    /**
     * The color used for the swatch tint and the palette highlight: the same stored value passed
     * through toSelectedColor instead. With no adapter both helpers return the same number.
     */
    private int getSelectedColor() {
        int pickedColor = toolbarStates.getPickedColor();
        if (colorAdapter != null) {
            pickedColor = colorAdapter.toSelectedColor(pickedColor);
        }
        return pickedColor;
    }

    /**
     * Any id other than smaller or larger, font_size_normal included, maps to Normal.
     */
    private TextSize textSizeFor(int id) {

        TextSize textSize = TextSize.Normal;
        if (id == IdResources.font_size_smaller) {
            textSize = TextSize.Smaller;
        } else if (id == IdResources.font_size_larger) {
            textSize = TextSize.Larger;
        }
        return textSize;
    }

    /**
     * The model is written before the listener runs, so a listener that calls getCurrentStates
     * sees the new value. An id not matched below only logs an error and changes nothing.
     */
    private void applyFormatAction(int id, View button) {

        // The clicked view's selected state is taken as the new option value. For size buttons the
        // click listener has already forced it to false, and the size branch ignores it anyway.
        final boolean isAdding = button.isSelected();
        setOptionSelected(id, isAdding);

        if (id == IdResources.format_bold) {
            toolbarStates.setBold(isAdding);
            if (formatListener != null) {
                formatListener.onBoldChanged(isAdding);
            }
        } else if (id == IdResources.format_italic) {
            toolbarStates.setItalic(isAdding);
            if (formatListener != null) {
                formatListener.onItalicChanged(isAdding);
            }
        } else if (id == IdResources.format_underline) {
            toolbarStates.setUnderline(isAdding);
            if (formatListener != null) {
                formatListener.onUnderlineChanged(isAdding);
            }
        } else if (id == IdResources.format_bullet) {
            toolbarStates.setBulleted(isAdding);
            if (formatListener != null) {
                formatListener.onBulletedChanged(isAdding);
            }
        } else if (id == IdResources.format_strikethrough) {
            toolbarStates.setStrikethrough(isAdding);
            if (formatListener != null) {
                formatListener.onStrikethroughChanged(isAdding);
            }
        } else if (id == IdResources.font_size_smaller ||
                id == IdResources.font_size_normal ||
                id == IdResources.font_size_larger) {
            // The size comes from the clicked id, and the listener receives the value read back
            // from the model.
            toolbarStates.setTextSize(textSizeFor(id));
            if (formatListener != null) {
                formatListener.onTextSizeChanged(toolbarStates.getTextSize());
            }
        } else {
            Logger.error("RTFActionDrawer", "Internal error: could not find format option");
        }
    }

    /**
     * Refresh the color palette when a new color is set
     */
    private void refreshColorPalette() {

        int pickedColor = getSelectedColor();
        // If the bar is not built yet, nothing changes, and the model's selected color stays as it
        // was.
        RecyclerView recyclerView = getBarRecyclerView();
        if (recyclerView == null) {
            return;
        }
        // findViewHolderForItemId returns null when the adapter has no stable ids or the swatch is
        // not laid out; in that case the tint, the model's selected color and the palette are all
        // left unchanged.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(IdResources.text_color);
        if (holder != null) {
            View v = holder.itemView;
            if (v instanceof ColorSwatchButton) {
                ColorSwatchButton swatch = (ColorSwatchButton) v;
                // The swatch ignores setSelected and setColorStateList, so this tint is the only
                // source of its color.
                swatch.getImage().setTint(pickedColor);
                toolbarStates.setSelectedColor(pickedColor);
                if (colorPalette != null) {
                    // This call does not notify the palette listener, so refreshing here cannot
                    // loop back into onColorPicked.
                    colorPalette.selectColorIfPresent(pickedColor);
                }
            }
        }
    }

    /**
     * Restore the selection of the toolbar items from the current toolbar states
     */
    private void refreshToolbarStates() {

        // Selection is cleared first, then set again from each flag, so the display follows the
        // model and not earlier taps. Text size is not restored here.
        clearSelection();

        setSelection(IdResources.format_bold, toolbarStates.isBold());
        setSelection(IdResources.format_italic, toolbarStates.isItalic());
        setSelection(IdResources.format_underline, toolbarStates.isUnderline());
        setSelection(IdResources.format_bullet, toolbarStates.isBulleted());
        setSelection(IdResources.format_strikethrough, toolbarStates.isStrikethrough());
        setSelection(IdResources.format_highlight, toolbarStates.isHighlighted());

        // The swatch is refreshed last, after the option buttons.
        refreshColorPalette();
    }

    // interface FormatToolBar -------------------------------------------------------------------------------------------------------------
    @Override
    public void setFormatActionListener(FormatActionListener listener) {

        // May be null; every notification checks for it.
        formatListener = listener;
    }

    public void setVisibilityChangedListener(VisibilityChangedListener listener) {

        // not used
    }


    /**
     * Set the current toolbar option states
     * @param states the {@link RTFToolbarStateModel} object that reflects toolbar option states
     */
    @Override
    public void setToolbarStates(RTFToolbarStateModel states) {

        // the new toolbar states
        if (states != null) {
            // current toolbar states
            if (toolbarStates.equals(states) == false) {
                // copyFrom copies field values, so later changes to the caller's object do not
                // reach this drawer. The equality check only skips the copy.
                toolbarStates.copyFrom(states);
            }
        }
        // Runs even when states is null or equal, redrawing from the current model.
        refreshToolbarStates();
    }

    /**
     * Get the current toolbar states
     * @return the current {@link RTFToolbarStateModel} object that reflects the toolbar states
     */
    @Override
    public RTFToolbarStateModel getCurrentStates() {

        // A clone keeps callers from changing the internal model; because all fields are
        // primitives or an enum, a shallow copy is a full copy.
        return toolbarStates.clone();
    }

    /**
     * Called when an option changes its selection; does nothing here.
     *  @param id the view id
     * @param isSelected whether the button is selected
     *
     */
    public void setOptionSelected(int id, boolean isSelected) {

    }

    /**
     * Set the visibility state of the toolbar
     * @param visibleState the state flag
     */
    public void setToolbarVisibleState(int visibleState) {

        toolbarVisibleState = visibleState;
    }

    /**
     * Get the visibility state of the toolbar
     * @return the current state flag of the toolbar visibility
     */
    @Override
    public int getToolbarVisibleState() {

        return toolbarVisibleState;
    }

    // interface ColorPalette ------------------------------------------------------------------------------------------
    @Override
    public void onColorPicked(int color) {

        // Flow: the palette tap arrives here, the model stores the raw color, the swatch and the
        // palette highlight are refreshed through toSelectedColor, then the listener gets the
        // value through toPickedColor.
        toolbarStates.setPickedColor(color);
        refreshColorPalette();

        if (formatListener != null) {
            formatListener.onColorChanged(getPickedColor());
        }

        // The inherited clearSelection is called last, after the listener has been told.
        clearSelection();
    }

    @Override
    protected ActionButtonAdapter createAdapter(List<ButtonData> buttonDataList) {

        ActionButtonAdapter adapter = new ActionButtonAdapter(buttonDataList, true) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // view type 6 is the color swatch button
                if (viewType != 6) {
                    return super.onCreateViewHolder(parent, viewType);
                }

                ColorSwatchButton button = new ColorSwatchButton(parent.getContext());
                button.setId(IdResources.text_color);
                button.setButtonType(viewType);
                return this.toViewHolder(button);
            }
        };

        adapter.setClickListener(new ActionButtonAdapter.ButtonClickListener() {
            @Override
            public void onButtonClick(View view, ActionButtonAdapter buttonAdapter, int position) {

                // Size buttons act as a choice, not a toggle, so they are deselected before
                // applyFormatAction reads their state.
                final boolean isNormalSizeButton = view.getId() == IdResources.font_size_normal;
                final boolean isSmallerSizeButton = view.getId() == IdResources.font_size_smaller;
                final boolean isLargerSizeButton = view.getId() == IdResources.font_size_larger;
                if (isNormalSizeButton || isSmallerSizeButton || isLargerSizeButton) {
                    view.setSelected(false);
                }
                ButtonData button = buttonAdapter.getButton(position);
                // The button's title resource id serves as the option id compared against the
                // format ids.
                applyFormatAction(button.getTitleResId(), view);
            }
        });

        return adapter;
    }

    @Override
    protected ActionButtonAdapter obtainSubAdapter(ButtonData button, List<ButtonData> subButtons) {

        ActionButtonAdapter adapter = new ActionButtonAdapter(subButtons, false) {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                // view type 6 hosts the color palette
                if (viewType == 6) {
                    // The single palette instance becomes the item view. setMenu must have run
                    // with a text color item first; a null view makes the ViewHolder constructor
                    // throw IllegalArgumentException.
                    View view = colorPalette;

                    RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
                        // need to provide an implementation of abstract class
                    };
                    return holder;
                }

                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {

                super.onViewAttachedToWindow(holder);

                // make the item view occupy the width of its parent
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                lp.width = RecyclerView.LayoutParams.MATCH_PARENT;
                holder.itemView.setLayoutParams(lp);
            }

            @Override
            public View createMainRecyclerView(ButtonData buttonData, ViewGroup parent) {

                View view = super.createMainRecyclerView(button, parent);

                if (buttonData.getTitleResId() != IdResources.text_color) {
                    return view;
                }

                // Only the text color sub-list gets a LinearLayoutManager, which is vertical by
                // default.
                if (view instanceof RecyclerView) {
                    ((RecyclerView) view).setLayoutManager(new LinearLayoutManager(parent.getContext()));
                }

                ViewGroup.LayoutParams params = view.getLayoutParams();
                return view;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                // Sizing runs after the default bind so it overrides what the base adapter set.
                super.onBindViewHolder(holder, position);

                View buttonView = holder.itemView;
                // adjust the size of font_size buttons
                final boolean isNormalSizeButton = buttonView.getId() == IdResources.font_size_normal;
                final boolean isSmallerSizeButton = buttonView.getId() == IdResources.font_size_smaller;
                final boolean isLargerSizeButton = buttonView.getId() == IdResources.font_size_larger;

                if (isSmallerSizeButton || isNormalSizeButton || isLargerSizeButton) {
                    // Dimensions are rounded to whole pixels. Example with smaller side 24 and
                    // normal side 32: the smaller button becomes 24 by 24 with top margin 8 and a
                    // full-height container. The larger button becomes 32 by 32, keeps its top
                    // margin and gets the larger option height. The normal button keeps its
                    // current height as its side, with top margin 32 minus that height.
                    final int defaultSide = Math.round(getResources().getDimension(DimenResources.font_size_smaller_side));
                    final int normalSide = Math.round(getResources().getDimension(DimenResources.font_size_normal_side));

                    final ImageButton imageButton = (ImageButton) buttonView.findViewById(IdResources.option_image_button);
                    final RelativeLayout optionContainer = (RelativeLayout) buttonView.findViewById(IdResources.option_container);
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageButton.getLayoutParams();
                    final int side = isSmallerSizeButton ? defaultSide : isNormalSizeButton ? params.height : normalSide;
                    final int topMargin = isSmallerSizeButton ? (normalSide - defaultSide) : isNormalSizeButton ? (normalSide - params.height) : params.topMargin;
                    final int optionHeight = isSmallerSizeButton ? RecyclerView.LayoutParams.MATCH_PARENT : isNormalSizeButton ? RecyclerView.LayoutParams.MATCH_PARENT : Math.round(getResources().getDimension(DimenResources.font_size_larger_option_height));

                    params.width = side;
                    params.height = side;
                    params.topMargin = topMargin;
                    imageButton.setLayoutParams(params);

                    final LinearLayout.LayoutParams prms = (LinearLayout.LayoutParams) optionContainer.getLayoutParams();
                    prms.height = optionHeight;
                    optionContainer.setLayoutParams(prms);
                }
            }
        };

        button.setGroup(adapter);
        return adapter;
    }

    @Override
    public void setMenu(Menu newMenu) {

        // Items keep menu order, and hidden items are skipped.
        List<ButtonData> buttonDataList = new ArrayList<>();
        for (int i = 0; i < newMenu.size(); i++) {
            MenuItem item = newMenu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            if (item.getItemId() == IdResources.text_color) {
                // the text_color button
                colorPalette = new ColorPalette(getContext());
                colorPalette.setGravity(Gravity.CENTER_HORIZONTAL);
                // make the color palette stay closer to the horizontal center of DrawerLayout
                final int pRight = Math.round(getResources().getDimension(DimenResources.color_palette_padding));
                colorPalette.setPadding(pRight, 0, pRight, 0);
                colorPalette.setOnColorPickerListener(this);

                // prepare the sub-data for the color swatches
                List<ButtonData> empty = new ArrayList<>();
                // This one placeholder with view type 6 is the only sub-item, so the sub-list
                // shows just the palette.
                empty.add(new ButtonData(IdResources.color_palette, 0, 0, new ArrayList<ButtonData>(), 6));
                // make the text_color button
                ButtonData buttonData = createButtonData(item, empty);
                // add the text_color_button button
                buttonDataList.add(buttonData);
            } else if (item.hasSubMenu()) {
                buttonDataList.add(createButtonData(item, createSubButtonData(item.getSubMenu())));
            } else {
                buttonDataList.add(createButtonData(item));
            }
        }

        // set the new menu
        setButtonData(buttonDataList);
    }

    @Override
    protected ButtonData createButtonData(MenuItem item, List<ButtonData> subButtonData) {

        // Only the text color item is built here; all others use the default.
        if (item.getItemId() != IdResources.text_color) {
            return super.createButtonData(item, subButtonData);
        }

        Drawable icon = item.getIcon();
        int type = item.getItemId();
        String title = item.getTitle().toString();
        // The item's checked state is passed as the enable flag.
        boolean setEnabled = item.isChecked();
        // Character.digit returns -1 for a non-digit, so an item without a numeric shortcut (char
        // 0) gets -1.
        int shortcut = Character.digit(item.getNumericShortcut(), 10);
        ButtonData swatchButton = new ButtonData(type, 0, icon, 0, title, subButtonData, shortcut, setEnabled);

        return swatchButton;
    }

    public void setColorAdapter(ColorAdapter adapter) {
        // Takes effect on the next color read; the swatch is not redrawn until the next refresh.
        colorAdapter = adapter;
    }

    /**
     * The main-bar button for text color. Its selected-state and color-state-list calls are
     * ignored, so only refreshColorPalette sets its look.
     */
    private class ColorSwatchButton extends ReplaceableButton {

        public ColorSwatchButton(Context context) {

            super(context);
        }

        @Override
        public void setSelected(boolean selected) {
            // Intentionally does nothing
        }

        @Override
        public void setColorStateList(ColorStateList colors) {
            // Intentionally does nothing
        }
    }
}
