/*
 * Sets a call-log widget item's icon from the call type held in the low four bits of its state;
 * unknown types are logged and fall back to the incoming icon.
 */
package app.widget.items;

import android.content.Context;
import android.widget.RemoteViews;

import app.log.Logger;
import com.garrobex.hub.R;
import com.google.common.base.Preconditions;
import model.widget.ContentEntry;

public class CallLogWidgetItem extends WidgetListItem {

    public CallLogWidgetItem(final Context context, final ContentEntry item, final WidgetListItem.TemplateCache templates) {
        super(context, item, templates);
    }

    @Override
    public void updateRemoteViews(RemoteViews rv, int resourceId) {
        Preconditions.checkNotNull(rv);
        // Masking keeps bits 0 to 3, so state 0x3A gives 0xA (10), the outgoing video icon; higher
        // bits are ignored.
        final long callType = getItemData().state & 0xFL;
        int id = R.drawable.calllog_ic_phone_incoming;
        switch ((int) callType) {
            case 1:
                break;
            case 2:
                id = R.drawable.calllog_ic_phone_outgoing;
                break;
            case 4:
                id = R.drawable.calllog_ic_phone_missed;
                break;
            case 10:
                id = R.drawable.calllog_ic_phone_video_outgoing;
                break;
            case 9:
                id = R.drawable.calllog_ic_phone_video_incoming;
                break;
            case 12:
                id = R.drawable.calllog_ic_phone_video_missed;
                break;
            // Type 1 and any unlisted value, such as 3, keep the incoming icon; unlisted values
            // are also logged in hex.
            default:
                Logger.warn("CallLogListItem", "Unknown call log type: " + Long.toHexString(callType));
                break;
        }
        rv.setImageViewResource(resourceId, id);
    }
}
