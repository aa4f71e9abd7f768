package app.list.item;

import android.database.Cursor;

/**
 * Picks the row handler (template) that binds the cursor's current row.
 */
public interface TemplateManager {
    BaseListItemHandler getTemplate(Cursor cursor);
}
