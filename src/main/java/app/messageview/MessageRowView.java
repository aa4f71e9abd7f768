/*
 * Abstract LinearLayout row that holds the displayed message plus an icon view and a state view
 * for subclasses to fill. setMessage only stores the message, so subclasses override it and call
 * super first.
 */
package app.messageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrobex.message.service.MessageValue;

public abstract class MessageRowView extends LinearLayout {
    protected MessageValue message;
    protected ImageView iconView;
    protected View stateView;

    public MessageRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMessage(MessageValue message) {
        this.message = message;
    }
}
