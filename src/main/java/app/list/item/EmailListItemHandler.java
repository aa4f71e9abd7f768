/*
 * Binds email rows to a fixed layout. createViewHolder wraps a row view in EmailViewHolder, and
 * bindCursor fills its primary, secondary, date and icon views from the cursor's primary_text,
 * secondary_text and timestamp columns. A click on the icon passes the icon's tag to the base
 * onRecycle hook. getTextView exposes the primary or secondary view for the base class's deferred
 * binding.
 */
package app.list.item;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.widget.listview.BBListView;

import app.log.Logger;
import app.res2.DrawableResources;
import app.res2.IdResources;
import app.res2.LayoutResources;
import app.textstyle.DecorSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EmailListItemHandler extends BaseListItemHandler implements View.OnClickListener {
    /**
     * Shared by all instances; the pattern gives year-month-day and a 24-hour hour:minute in the
     * default locale at class load.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private int iconResId;
    private int layoutResId;
    /**
     * Holds the most recently created holder; bindCursor binds the holder it is passed, not this
     * field.
     */
    private EmailViewHolder viewHolder;
    
    private static class EmailViewHolder extends BBListView.ItemViewHolder {
        TextView primaryText;
        TextView secondaryText;
        TextView dateText;
        ImageView iconView;

        public EmailViewHolder(View convertView) {
            super(convertView);

            // View ids are looked up once per row view, so binding needs no further searches.
            primaryText = convertView.findViewById(IdResources.PRIMARY_TEXT);
            secondaryText = convertView.findViewById(IdResources.SECONDARY_TEXT);
            dateText = convertView.findViewById(IdResources.DATE_TEXT);
            iconView = convertView.findViewById(IdResources.AVATAR_ICON);
        }
    }

    public EmailListItemHandler(final Context context) {
        // Uses the email icon; the layout is always EMAIL_BACKGROUND, set by the other
        // constructor.
        this(context, 0, "Email", DrawableResources.EMAIL_ICON, "From", "Subject");
    }

    public EmailListItemHandler(final Context context, final int color, final String prefix, final int iconRes, final String firstRow, final String secondRow) {
        iconResId = iconRes;
        layoutResId = LayoutResources.EMAIL_BACKGROUND;
        viewHolder = null;
    }

    // BaseListItemHandler overrides
    
    @Override
    protected void bindItem(final BBListView.ItemViewHolder holder, final DecorSet iData, final String primary, final String secondary, final String tertiary, final long timestamp, String mimeType) {
    }
    
    @Override
    protected TextView getTextView(final BBListView.ItemViewHolder holder, final boolean firstRow) {
        // Any other holder type yields null, which makes waitForLayoutThenBind skip binding.
        if (holder instanceof EmailViewHolder) {
            return firstRow ? ((EmailViewHolder)holder).primaryText : ((EmailViewHolder)holder).secondaryText;
        }
        return null;
    }
    
    @Override
    public int getLayoutResId(Cursor cursor, boolean selected, boolean activated) {
        return layoutResId;
    }

    @Override
    public Object createViewHolder(final View view) {
        viewHolder = new EmailViewHolder(view);
        return viewHolder;
    }

    @Override
    public void bindCursor(final Cursor cursor, final Object holder) {
        try {
            // Holders of other types are left untouched.
            if (holder instanceof EmailViewHolder) {
                EmailViewHolder viewHolder = (EmailViewHolder) holder;

                // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException,
                // caught below, leaving the row partly bound.
                final String primary = cursor.getString(cursor.getColumnIndexOrThrow("primary_text"));
                final String secondary = cursor.getString(cursor.getColumnIndexOrThrow("secondary_text"));

                viewHolder.primaryText.setText(primary);
                // A null or empty value hides the view instead of showing a blank line.
                if (secondary != null && !secondary.isEmpty()) {
                    viewHolder.secondaryText.setText(secondary);
                    viewHolder.secondaryText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.secondaryText.setVisibility(View.GONE);
                }

                final long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                // The timestamp is read as epoch milliseconds by Date.
                final Date date = new Date(timestamp);
                viewHolder.dateText.setText(DATE_FORMAT.format(date));

                viewHolder.iconView.setImageResource(iconResId);
                // A fresh tag on every bind; onClick hands it to onRecycle.
                viewHolder.iconView.setTag(new Object());
                viewHolder.iconView.setOnClickListener(this);
            }
        } catch (IllegalArgumentException e) {
            Logger.debug("ELIH", "IllegalArgumentException", e);
        }
    }

    @Override
    public void onClick(final View view) {
        final Object tag = view.getTag();
        super.onRecycle(tag);
    }
}
