package com.garrobex.emailviews.ui.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.message.service.CategoryValue;

import app.resources.IdsMain;

import java.util.List;

/**
 * Header above a single message: its subject, muted state and categories.
 */
public class TopMessageHeader extends LinearLayout {

    private TextView subjectView;
    private boolean muted;
    private List<CategoryValue> categories;

    public TopMessageHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        subjectView = findViewById(IdsMain.SUBJECT);
    }

    public void setSubject(String subject) {
        if (subjectView != null) {
            subjectView.setText(subject);
        }
    }

    /** A muted conversation's subject is shown dimmed. */
    public void setMutedState(boolean muted) {
        this.muted = muted;
        if (subjectView != null) {
            subjectView.setAlpha(muted ? 0.5f : 1f);
        }
    }

    public void setCategories(List<CategoryValue> categories) {
        this.categories = categories;
    }
}
