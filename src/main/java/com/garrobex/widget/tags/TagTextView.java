package com.garrobex.widget.tags;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.garrobex.hub.R;

/**
 * The text field of a tags view: each tag stands in its text as one character drawn by a
 * TagIconSpan; the text after the last tag is what the user is typing. A comma, a semicolon, Enter
 * or leaving the field makes that text a tag; deleting a tag's character removes the tag.
 */
@SuppressLint("ViewConstructor")
public class TagTextView extends MultiAutoCompleteTextView {

    private static final char TAG_CHAR = '\uFFFC';

    private final BaseTags<?> owner;
    private boolean darkTheme;
    private boolean changing;

    public TagTextView(Context context, BaseTags<?> owner) {
        super(context);
        this.owner = owner;
        setTokenizer(new TagTokenizer());
        setThreshold(1);
        setImeOptions(EditorInfo.IME_ACTION_NEXT);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                commitText();
                return false;
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (changing) {
                    return;
                }
                String pending = getPendingText();
                if (pending.endsWith(",") || pending.endsWith(";")) {
                    commitText();
                } else {
                    TagTextView.this.owner.syncTags(getSpans());
                }
            }
        });
    }

    /**
     * A new style each call, sized from the text size; callers may change it.
     */
    public Tag.TagStyle getBaseTagDimensions() {
        Resources res = getResources();
        Tag.TagStyle style = new Tag.TagStyle();
        style.deletable = true;
        style.iconSize = res.getDimensionPixelSize(R.dimen.tags_tag_icon_size);
        style.leftMargin = res.getDimensionPixelSize(R.dimen.tags_tag_margin);
        style.rightMargin = style.leftMargin;
        style.verticalPadding = res.getDimensionPixelSize(R.dimen.tags_tag_vertical_padding);
        style.textSize = res.getDimension(R.dimen.tags_tag_text_size);
        return style;
    }

    public boolean getDarkTheme() {
        return darkTheme;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public String getA11yTagSuggestionFormat() {
        return getResources().getString(R.string.tags_suggestion_format);
    }

    /**
     * Adds a tag for the data, as the field's own add does.
     */
    public void addTag(Object data) {
        owner.addTag(data);
    }

    /**
     * @return the text typed after the last tag.
     */
    public String getPendingText() {
        Editable text = getText();
        TagIconSpan[] spans = getSpans();
        int start = 0;
        for (TagIconSpan span : spans) {
            start = Math.max(start, text.getSpanEnd(span));
        }
        return text.subSequence(start, text.length()).toString();
    }

    /**
     * Makes the text typed after the last tag a tag.
     */
    public void commitText() {
        String pending = getPendingText().trim();
        while (pending.endsWith(",") || pending.endsWith(";")) {
            pending = pending.substring(0, pending.length() - 1).trim();
        }
        if (pending.isEmpty()) {
            clearPendingText();
            return;
        }
        clearPendingText();
        owner.addTag(owner.getOrCreateContact(pending));
    }

    void clearPendingText() {
        Editable text = getText();
        int end = text.length() - getPendingText().length();
        changing = true;
        text.delete(end, text.length());
        changing = false;
    }

    TagIconSpan[] getSpans() {
        return getText().getSpans(0, getText().length(), TagIconSpan.class);
    }

    /**
     * Puts the tag's character before the typed text.
     */
    void insertTag(Tag tag) {
        Editable text = getText();
        int at = text.length() - getPendingText().length();
        changing = true;
        text.insert(at, String.valueOf(TAG_CHAR));
        text.setSpan(new TagIconSpan(tag), at, at + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        changing = false;
    }

    void removeTag(Tag tag) {
        Editable text = getText();
        for (TagIconSpan span : getSpans()) {
            if (span.getSource() == tag) {
                int start = text.getSpanStart(span);
                text.removeSpan(span);
                changing = true;
                text.delete(start, start + 1);
                changing = false;
            }
        }
    }

    /**
     * Draws the tags again, as their data changed.
     */
    void refreshTags() {
        Editable text = getText();
        for (TagIconSpan span : getSpans()) {
            span.refreshDrawable();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * A token is the text after the last tag, comma or semicolon.
     */
    private static class TagTokenizer implements Tokenizer {
        private static boolean isSeparator(char c) {
            return c == TAG_CHAR || c == ',' || c == ';';
        }

        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = cursor;
            while (start > 0 && !isSeparator(text.charAt(start - 1))) {
                start--;
            }
            while (start < cursor && text.charAt(start) == ' ') {
                start++;
            }
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int end = cursor;
            while (end < text.length() && !isSeparator(text.charAt(end))) {
                end++;
            }
            return end;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            for (TagIconSpan span : getText().getSpans(Math.max(0, offset - 1), offset, TagIconSpan.class)) {
                owner.toggleExpanded(span.getSource());
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void replaceText(CharSequence text) {
        // A completion picked from the drop-down is added by the field as a tag.
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitText();
        }
        owner.updateRelatedTags();
    }
}
