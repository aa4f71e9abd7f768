package com.garrobex.emailviews.ui.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.message.service.CategoryValue;

import app.conversation.AccountHolder;
import app.resources.IdsMain;

import java.util.List;

/**
 * Header at the top of a conversation: its subject, unread count, muted state and categories.
 */
public class ConversationViewHeader extends LinearLayout {

    /** Told when the header's content changes. */
    public interface HeaderListener {
        void onContentChanged();
    }

    /** Told when the header's height changes, so the web view's spacer follows it. */
    public interface ConversationHeaderCallbacks {
        void onConversationHeaderSpacerChanged(int newSpacerHeight);
    }

    private TextView subjectView;
    private TextView unreadView;
    private ConversationHeaderCallbacks callbacks;
    private AccountHolder accountHolder;
    private ConversationViewAdapter.ConversationHeaderItem item;
    private List<CategoryValue> categories;
    private boolean expanded = true;
    private boolean contentLoaded;

    public ConversationViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        subjectView = findViewById(IdsMain.SUBJECT);
        unreadView = findViewById(IdsMain.unread_count);
    }

    public void setCallbacks(ConversationHeaderCallbacks callbacks, AccountHolder accountHolder) {
        this.callbacks = callbacks;
        this.accountHolder = accountHolder;
    }

    public void bind(ConversationViewAdapter.ConversationHeaderItem item) {
        this.item = item;
    }

    public void setSubject(String subject) {
        if (subjectView != null) {
            subjectView.setText(subject);
        }
    }

    public void setUnreadCount(int unreadCount) {
        if (unreadView != null) {
            unreadView.setText(unreadCount > 0 ? String.valueOf(unreadCount) : null);
        }
    }

    public void setMutedState(boolean muted) {
        if (subjectView != null) {
            subjectView.setAlpha(muted ? 0.5f : 1f);
        }
    }

    public void setCategories(List<CategoryValue> categories) {
        this.categories = categories;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (subjectView != null) {
            subjectView.setSingleLine(!expanded);
        }
        if (callbacks != null) {
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            callbacks.onConversationHeaderSpacerChanged(getMeasuredHeight());
        }
    }

    public void setContentLoaded(boolean contentLoaded) {
        this.contentLoaded = contentLoaded;
    }
}
