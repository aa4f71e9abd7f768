package com.garrobex.widget.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog at the bottom of the screen listing a title and items (icon and text); a tap on an item
 * reports the item's id to the click listener and closes the sheet.
 */
public class BottomSheet extends Dialog {

    private BottomSheet(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context context;
        private final int theme;
        private final LinearLayout content;
        private DialogInterface.OnClickListener listener;
        private DialogInterface.OnDismissListener dismissListener;
        private BottomSheet dialog;

        public Builder(Context context, int theme) {
            this.context = context;
            this.theme = theme;
            content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }

        private TextView row(CharSequence text) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setPadding(dp(16), dp(12), dp(16), dp(12));
            content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }

        public Builder setTitle(int title) {
            row(context.getText(title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            return this;
        }

        public Builder addItem(final int id, Drawable icon, CharSequence text) {
            TextView item = row(text);
            item.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
            item.setCompoundDrawablePadding(dp(16));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, id);
                    }
                    dialog.dismiss();
                }
            });
            return this;
        }

        public Builder addSeparator() {
            View separator = new View(context);
            separator.setBackgroundColor(0x1F000000);
            content.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
            return this;
        }

        public Builder setOnClickListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        // the compose screen's sheets (importance menu, quick responses, attach)
        public Builder addItem(int id, int icon, int text) {
            return addItem(id, context.getDrawable(icon), context.getText(text));
        }

        /**
         * One item for each item of the menu resource, with its id, icon and title.
         */
        public Builder setMenu(int menuRes) {
            Menu menu = new PopupMenu(context, null).getMenu();
            new android.view.MenuInflater(context).inflate(menuRes, menu);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                addItem(item.getItemId(), item.getIcon(), item.getTitle());
            }
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public BottomSheet create() {
            dialog = new BottomSheet(context, theme);
            dialog.setOnDismissListener(dismissListener);
            dialog.setContentView(content);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }
    }
}
