/*
 * Shows a widget item's icon from the primary icon slot of its decorations, converted to a bitmap,
 * or the stock email icon when that slot yields no drawable; status icons are then filled from the
 * Status2 slot.
 */
package app.widget.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import app.textstyle.DecorSet;
import app.textstyle.ElementSlot;
import com.garrobex.hub.R;
import com.garrobex.hub.widget.WidgetUtils;
import model.widget.ContentEntry;

public class DefaultIconWidgetItem extends WidgetListItem {
    public DefaultIconWidgetItem(final Context context, final ContentEntry item, final WidgetListItem.TemplateCache templates) {
        super(context, item, templates);
    }

    @Override
    public void updateRemoteViews(final RemoteViews rv, final int resourceId) {
        DecorSet decorationSet = createViewEntity();

        //load icon bitmap
        final Drawable drawable = getIconDrawable(decorationSet, ElementSlot.PrimaryIcon.getIndex(), 0);
        if (drawable == null) {
            rv.setImageViewResource(resourceId, R.drawable.commonui_ic_email);
        } else {
            rv.setImageViewBitmap(resourceId, WidgetUtils.drawableToBitmap(drawable));
        }
        // Status icons are filled whichever icon branch ran.
        populateStatusIcons(decorationSet, ElementSlot.Status2.getIndex(), rv);

    }
}
