package app.list.item;

import android.content.Context;
import android.database.Cursor;

import com.garrobex.hub.settings.SettingsPreferences;

import app.settings.ui.OptionFlags;

/**
 * The row templates of the hub's item lists and the row options they read from the settings:
 * every row is drawn by the standard row handler.
 */
public class ItemListController implements TemplateManager, OptionFlags {

    private final SettingsPreferences settings;
    private final StandardListItemHandler standardHandler;

    public ItemListController(Context context, SettingsPreferences settings) {
        this.settings = settings;
        standardHandler = new StandardListItemHandler(context, this);
    }

    @Override
    public BaseListItemHandler getTemplate(Cursor cursor) {
        return standardHandler;
    }

    @Override
    public boolean isOptionA() {
        return false;
    }

    @Override
    public boolean isOptionB() {
        return false;
    }

    @Override
    public boolean isOptionC() {
        return false;
    }

    @Override
    public boolean isOptionD() {
        return false;
    }

    @Override
    public boolean isOptionE() {
        return false;
    }

    /**
     * The secondary row comes first when the primary one is not set to.
     */
    @Override
    public boolean isRowsSwapped() {
        return !settings.isShowPrimaryFirst();
    }

    /**
     * The item lists show received items.
     */
    @Override
    public boolean isOutgoing() {
        return false;
    }

    /**
     * The alternate row layouts are the compact list density.
     */
    @Override
    public boolean useAlternateLayout() {
        return settings.isCompactListView();
    }

    @Override
    public boolean showPriorityIndicator() {
        return true;
    }

    @Override
    public boolean showInlineGraphics() {
        return true;
    }

    @Override
    public boolean showCategoryIcons() {
        return true;
    }
}
