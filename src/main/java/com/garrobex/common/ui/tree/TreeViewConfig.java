package com.garrobex.common.ui.tree;

import android.content.Context;
import android.util.SparseArray;

import app.res2.BackgroundResources;
import app.res2.DimenResources;
import app.res2.DrawableResources;
import app.res2.IdResources;
import app.res2.LayoutResources;

/**
 * <p>A configuration class for the tree view list.</p>
 * Allows to setup tree view configuration and adapt tree display to the different use cases. For example tree
 * nodes may be displayed with or without indicator view. Each of indicators may have different
 * {@link Drawable} value assigned to.
 */
public final class TreeViewConfig {

    /** Value is not set. */
    public final static int VIEW_ALIGN_NONE = -255;
    /** Indicator is placed at the start, content follows it **/
    public static final int INDENT_LEFT = 2;
    /** Indicator is placed at the end, content is aligned to the start **/
    public static final int INDENT_RIGHT = 4;
    /** Default indicator margin size. */
    public static final int INDICATOR_MARGIN = DimenResources.indicatorMargin;
    /** Default indicator resource ID. */
    public static final int INDICATOR_ID = IdResources.indicator;
    /** Default indicator drawable. */
    public static final int INDICATOR_DRAWABLE = DrawableResources.indicator;
    /** Default item drawable value. */
    public static final int ITEM_DRAWABLE = INDICATOR_DRAWABLE;
    /** Default layout used to inflate a single tree item. */
    public static final int ITEM_LAYOUT = LayoutResources.treeItem;
    /** Default selected item background value. */
    public static final int SELECTED_BACKGROUND = BackgroundResources.selectedItem;
    /** Indent width attribute. */
    private static final int INDENT_WIDTH_KEY = 2;
    /** Indent side attribute. */
    private static final int INDENT_SIDE_KEY = 8;
    /** Indicator view resource ID. */
    private static final int INDICATOR_ID_KEY = 4;
    /** Margin of the indicator view. */
    private static final int INDICATOR_MARGIN_KEY = 16;
    /** Indicator resource ID key. */
    private static final int INDICATOR_DRAWABLE_KEY = 32;
    /** Item drawable resource ID key. */
    private static final int ITEM_DRAWABLE_KEY = 64;
    /** Item layout resource ID key.*/
    private static final int ITEM_LAYOUT_KEY = 128;
    /** Content view ID key. */
    private static final int CONTENT_ID_KEY = 256;
    /** Selected item background resource ID key. */
    private static final int SELECTED_BACKGROUND_KEY = 512;
    /** Touch padding which determines click active zone for indicator view. */
    private static final int TOUCH_PADDING_KEY = 1024;
    /** Offset added to keys of user values to distinguish them from the default-ones */
    private static final int USER_DATA_FLAG_MASK = 2048;
    /** Destroyed data set flag. */
    private boolean destroyed;
    /** Tree view associated with the configuration instance. */
    private TreeViewList treeView;
    /** Indicator view enabled flag. */
    private boolean indicatorEnabled;
    /** Configuration values set. */
    private SparseArray<Integer> values = new SparseArray<>();

    /**
     * <p>Basic constructor.</p>
     * Creates new instance of {@link TreeViewConfig}.
     *
     * @param context application context.
     */
    public TreeViewConfig(Context context) {
        // No tree view and no values to copy: defaults come from the context, and the indicator is
        // enabled.
        this(context, null, null, true);
    }

    /**
     * @throws {@link IllegalStateException} when configuration instance is not valid. Usually configuration is
     *                                      considered to be invalid after the call of {@link #release()} method
     *          */
    private void ensureValid() {
        if (destroyed) {
            throw new IllegalStateException("Invalid configuration. Could not be used!");
        }
    }

    /**
     * <p>Returns configuration value by its key.</p>
     *
     * @param key configuration key.
     * @return configuration value by its key.
     */
    private int lookupValue(int key) {
        ensureValid();
        // All keys are below USER_DATA_FLAG_MASK (2048), so key + 2048 is a separate user slot;
        // for example, overrides of TOUCH_PADDING_KEY (1024) live at 3072.
        // A user slot holding a value wins over the default. A key with no entry yields null and
        // fails on unboxing.
        boolean isUser = values.get(key + USER_DATA_FLAG_MASK) != null;
        return values.get(isUser ? (key + USER_DATA_FLAG_MASK) : key);
    }

    /**
     * <p>Populates default values into the internal {@link SparseArray} container.</p>
     */
    private SparseArray<Integer> createDefaultValues(Context context) {
        SparseArray<Integer> values = new SparseArray<>();
        // applyIndent multiplies this width by the node level to get a margin in pixels. The side
        // value 1 is neither INDENT_LEFT nor INDENT_RIGHT.
        values.put(INDENT_WIDTH_KEY, 60);
        values.put(INDENT_SIDE_KEY, 1);
        values.put(INDICATOR_ID_KEY, INDICATOR_ID);

        // Without a context or resources the margin falls back to 0, as in copies made without a
        // tree view.
        final int marginSize = (context == null || context.getResources() == null)
                ? 0
                : context.getResources().getDimensionPixelSize(INDICATOR_MARGIN);

        values.put(INDICATOR_MARGIN_KEY, marginSize);
        values.put(INDICATOR_DRAWABLE_KEY, INDICATOR_DRAWABLE);
        values.put(ITEM_DRAWABLE_KEY, ITEM_DRAWABLE);
        values.put(ITEM_LAYOUT_KEY, ITEM_LAYOUT);
        // VIEW_ALIGN_NONE means content goes directly into the item's outer layout.
        values.put(CONTENT_ID_KEY, VIEW_ALIGN_NONE);
        values.put(SELECTED_BACKGROUND_KEY, SELECTED_BACKGROUND);
        // 0 disables the enlarged indicator touch area.
        values.put(TOUCH_PADDING_KEY, 0);
        return values;
    }

    /**
     * @param key configuration key.
     * @param value configuration value corresponding to the given key.
     */
    private void storeValue(int key, int value) {
        ensureValid();
        boolean isUser = this.values.indexOfKey(key + USER_DATA_FLAG_MASK) >= 0;
        // Only keys that already have a default or user slot are written; unknown keys are
        // silently ignored. An existing user slot takes the value instead of the default slot.
        if (isUser || (values.indexOfKey(key) >= 0)) {
            this.values.put((isUser ? (key + USER_DATA_FLAG_MASK) : key), value);
        }
    }

    /**
     * <p>Removes value by the given key.</p>
     *
     * @param key configuration key.
     */
    public void removeValue(int key) {
        ensureValid();
        // Creates or clears the user slot with null rather than deleting it, so a following
        // setValue writes into that slot.
        values.put(key + USER_DATA_FLAG_MASK, null);
    }

    /***
     * <p>Marks the configuration as released, drops the tree view reference and the user-specified values.</p>
     */
    public void release() {
        // From here on, every getter and setter throws IllegalStateException through
        // ensureValid().
        destroyed = true;
        treeView = null;
        for (int i = 0; i < values.size(); i++) {
            int key = values.keyAt(i);
            // Keys above the mask are user slots. Deleting shifts later entries down, so i steps
            // back to re-read the same index.
            if (key > USER_DATA_FLAG_MASK) {
                values.delete(key);
                i--;
            }
        }
    }

    /**
     * <p>Returns indicator {@link Drawable} resource ID.</p>
     *
     * @return indicator {@link Drawable} resource ID.
     */
    public int getIndicatorDrawable() {
        return lookupValue(INDICATOR_DRAWABLE_KEY);
    }

    /**
     * <p>Returns indent width value.</p>
     *
     * @return indent width.
     */
    public int getIndentWidth() {
        return lookupValue(INDENT_WIDTH_KEY);
    }

    /**
     * <p>Returns indicator view resource ID.</p>
     *
     * @return indicator view resource ID.
     */
    public int getIndicatorId() {
        return lookupValue(INDICATOR_ID_KEY);
    }

    /**
     * <p>Returns indicator view touch padding.</p>
     *
     * @return indicator view touch padding.
     */
    public int getTouchPadding() {
        ensureValid();
        return lookupValue(TOUCH_PADDING_KEY);
    }

    /**
     * <p>Returns indicator view margin size.</p>
     *
     * @return indicator view margin size.
     */
    public int getIndicatorMargin() {
        return lookupValue(INDICATOR_MARGIN_KEY);
    }

    /**
     * <p>Returns value indicating whether indicator view is aligned to the left or right.</p>
     *
     * @return {@link #INDENT_LEFT} or {@link #INDENT_RIGHT} values.
     */
    public int getIndentSide() {
        return lookupValue(INDENT_SIDE_KEY);
    }

    /**
     * <p>Returns resource ID of the content view.</p>
     *
     * @return resource ID of the content view.
     */
    public int getContentId() {
        return lookupValue(CONTENT_ID_KEY);
    }

    /**
     * <p>Returns tree view item layout resource ID.</p>
     *
     * @return tree view item layout resource ID.
     */
    public int getItemLayout() {
        return lookupValue(ITEM_LAYOUT_KEY);
    }

    /**
     * <p>Returns selected item background resource ID.</p>
     *
     * @return selected item background resource ID.
     */
    public int getSelectedBackground() { return lookupValue(SELECTED_BACKGROUND_KEY); }

    /**
     * <p>Returns value based on the given key.</p>
     *
     * @param key configuration key.
     * @return value based on the given key.
     */
    public int getValue(int key) {
        return lookupValue(key);
    }

    /**
     * <p>Returns value indicating whether indicator view enabled or not.</p>
     *
     * @return {@code true} if indicator is enabled.
     */
    public boolean isIndicatorEnabled() {
        ensureValid(); return indicatorEnabled;
    }

    /**
     * <p>Changes indicator visibility based on the given flag.</p>
     *
     * @param enabled if set to {@code true} indicator will be enabled otherwise it will be disabled.
     */
    public void setIndicatorEnabled(boolean enabled) {ensureValid(); this.indicatorEnabled = enabled;}

    /**
     * <p>Sets value for the given configuration key.</p>
     *
     * @param key configuration key.
     * @param value value to be associated with the key.
     */
    public void setValue(int key, int value) {
        storeValue(key, value);
    }

    /**
     * <p>Copy constructor.</p>
     * Creates new instance of {@link TreeViewConfig} based on the given configuration to copy.
     *
     * @param config tree view configuration instance to copy.
     */
    public TreeViewConfig(TreeViewConfig config) {
        // A null config yields a default configuration with no context.
        this((config != null) ? config.treeView : null, config);
    }

    /**
     * <p>Basic constructor.</p>
     * Creates new instance of {@link TreeViewConfig}.
     *
     * @param treeView {@link TreeViewList} instance associated with configuration.
     * @param config configuration to be copied into this instance.
     */
    public TreeViewConfig(TreeViewList treeView, TreeViewConfig config) {
        // indicatorEnabled defaults to true when there is nothing to copy.
        this((treeView != null) ? treeView.getContext() : null, treeView, (config != null) ? config.values : null,
                (config == null) || config.indicatorEnabled);
    }

    /**
     * <p>Basic constructor.</p>
     * Creates new instance of {@link TreeViewConfig}.
     *
     * @param context tree view context instance.
     * @param treeView {@link TreeViewList} instance associated with configuration.
     * @param values values to be associated with configuration.
     * @param indicatorEnabled {@code true} if indicator view can be visibile otherwise {@code false}.
     */
    public TreeViewConfig(Context context, TreeViewList treeView, SparseArray<Integer> values, boolean indicatorEnabled) {
        this.treeView = treeView;
        // Defaults are loaded first, so copied keys already exist when storeValue checks for them.
        this.values = createDefaultValues(context);
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                int key = values.keyAt(i);
                Integer value = values.get(key);
                // A user slot in the source is recreated as a user slot here, so overrides stay
                // separate from defaults in the copy. Default-slot values overwrite the fresh
                // defaults, including a margin sized by the source's context.
                if (key > USER_DATA_FLAG_MASK) {
                    key = key - USER_DATA_FLAG_MASK;
                    removeValue(key);
                }
                if (value != null) {
                    setValue(key, value);
                }
            }
        }
        this.indicatorEnabled = indicatorEnabled;
    }
}
