package com.garrobex.ui.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The title and subtitle of an app bar item, one above the other; an empty line is hidden.
 */
public class AppBarTextView extends LinearLayout {
    protected final TextView titleView;
    protected final TextView subtitleView;

    public AppBarTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        subtitleView = new TextView(context);
        subtitleView.setVisibility(GONE);
        addView(titleView);
        addView(subtitleView);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.length() == 0 ? GONE : VISIBLE);
    }
}
