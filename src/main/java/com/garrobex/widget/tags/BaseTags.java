package com.garrobex.widget.tags;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A field of tags: the tags and the text being typed in a TagTextView, completions for the text
 * in its drop-down, and a strip of related tags below it.
 *
 * @param <T> the data of the field's tags.
 */
public abstract class BaseTags<T> extends LinearLayout {

    /** Flag of getTags: the tags made. */
    public static final int TAGS = 1;
    /** Flag of getTags: the text still being typed, as a tag. */
    public static final int PENDING = 2;

    private final Class<? extends Tag> tagClass;
    private final Class<T> dataClass;
    private final TagTextView textView;
    private final RelatedTagsStrip relatedTagsStrip;
    private final FrameLayout expandedArea;
    private Tag expandedTag;
    private final List<Tag> tags = new ArrayList<>();
    private ListAdapter completionsAdapter;
    private CoupledTags.CoupledListener coupledTagsListener;

    protected BaseTags(Context context, AttributeSet attrs, Class<? extends Tag> tagClass, Class<T> dataClass) {
        super(context, attrs);
        this.tagClass = tagClass;
        this.dataClass = dataClass;
        setOrientation(VERTICAL);
        textView = new TagTextView(context, this);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItemAt(position);
            }
        });
        expandedArea = new FrameLayout(context);
        addView(expandedArea, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        relatedTagsStrip = new RelatedTagsStrip(context, null);
        addView(relatedTagsStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @return the data of a tag for the text typed.
     */
    protected abstract T getOrCreateContact(CharSequence text);

    public TagTextView getTextView() {
        return textView;
    }

    public <A extends ListAdapter & Filterable> void setCompletionsAdapter(A adapter) {
        completionsAdapter = adapter;
        textView.setAdapter(adapter);
    }

    public ListAdapter getCompletionsAdapter() {
        return completionsAdapter;
    }

    public void setRelatedTagsAdapter(Adapter adapter) {
        relatedTagsStrip.setAdapter(adapter);
    }

    /**
     * Adds the completion at the position as a tag, in place of the text typed.
     */
    public void selectItemAt(int position) {
        Object item = completionsAdapter.getItem(position);
        textView.clearPendingText();
        textView.dismissDropDown();
        addTag(item);
    }

    /**
     * Adds a tag for the data: data of the field's kind, or other tag data (a search).
     */
    public void addTag(Object data) {
        if (!dataClass.isInstance(data) && !(data instanceof BaseTagData)) {
            return;
        }
        Tag tag;
        try {
            tag = tagClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        tag.init(getContext(), data, textView.getPaint(), width > 0 ? width : Integer.MAX_VALUE,
                textView.getBaseTagDimensions());
        tag.setChangeListener(new Tag.TagChangeListener() {
            @Override
            public void onTagChanged(Tag changed) {
                textView.refreshTags();
                tellTagListener(changed, TAG_UPDATED);
            }
        });
        tags.add(tag);
        textView.insertTag(tag);
        onTagsChanged();
        tellTagListener(tag, TAG_SELECTED);
    }

    /**
     * Shows the expanded view of a tapped tag below the text (its delete button removes the tag);
     * a second tap on it closes it.
     */
    void toggleExpanded(final Tag tag) {
        expandedArea.removeAllViews();
        if (tag == expandedTag) {
            expandedTag = null;
            return;
        }
        expandedTag = null;
        View view = tag.getView();
        if (view == null) {
            return;
        }
        if (view instanceof Tag.DeleteClickable) {
            ((Tag.DeleteClickable) view).setOnDeleteClickListener(new Tag.TagDeleteListener() {
                @Override
                public void onDelete(Tag deleted) {
                    removeTag(deleted);
                }
            });
        }
        expandedTag = tag;
        expandedArea.addView(view);
    }

    public void removeTag(Tag tag) {
        if (tag == expandedTag) {
            expandedArea.removeAllViews();
            expandedTag = null;
        }
        if (tags.remove(tag)) {
            textView.removeTag(tag);
            onTagsChanged();
            tellTagListener(tag, TAG_REMOVED);
        }
    }

    public void addTags(Collection<T> values) {
        for (T value : values) {
            addTag(value);
        }
    }

    public void clearTags() {
        for (Tag tag : new ArrayList<>(tags)) {
            removeTag(tag);
        }
    }

    /**
     * Drops the tags whose characters the user deleted.
     */
    void syncTags(TagIconSpan[] spans) {
        List<Tag> shown = new ArrayList<>();
        for (TagIconSpan span : spans) {
            shown.add(span.getSource());
        }
        List<Tag> removed = new ArrayList<>(tags);
        removed.removeAll(shown);
        if (tags.retainAll(shown)) {
            onTagsChanged();
            for (Tag tag : removed) {
                tellTagListener(tag, TAG_REMOVED);
            }
        }
    }

    /**
     * @param flags TAGS and/or PENDING.
     * @return the data of the field's kind.
     */
    public List<T> getTags(int flags) {
        List<T> values = new ArrayList<>();
        if ((flags & TAGS) != 0) {
            for (Tag tag : tags) {
                if (dataClass.isInstance(tag.getData())) {
                    values.add(dataClass.cast(tag.getData()));
                }
            }
        }
        String pending = textView.getPendingText().trim();
        if ((flags & PENDING) != 0 && !pending.isEmpty()) {
            T value = getOrCreateContact(pending);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    public Collection<T> getUnsortedTagValues() {
        return getTags(TAGS);
    }

    public List<T> getTopTags(int count) {
        List<T> values = getTags(TAGS);
        return values.subList(0, Math.min(count, values.size()));
    }

    /**
     * @return the tags of all coupled fields, or null if this field is not coupled.
     */
    public List<Object> getTagValues() {
        return coupledTagsListener != null ? coupledTagsListener.collectTags() : null;
    }

    public boolean isEditing() {
        return !textView.getPendingText().trim().isEmpty();
    }

    /**
     * Draws the tags again.
     */
    public void updateTags() {
        textView.refreshTags();
    }

    public void refreshTags() {
        updateTags();
        updateRelatedTags();
    }

    /**
     * Fills the related tags strip; fields with suggestions override it.
     */
    public void updateRelatedTags() {
    }

    // The listener told of each tag added, removed or changed (the recipient fields)
    private static final int TAG_SELECTED = 0;
    private static final int TAG_REMOVED = 1;
    private static final int TAG_UPDATED = 2;
    private TagListener<T> tagListener;

    /**
     * @param listener told of the tags of this field's data kind; null stops it.
     */
    public void setOnTagListChanged(TagListener<T> listener) {
        tagListener = listener;
    }

    private void tellTagListener(Tag tag, int change) {
        if (tagListener == null || !dataClass.isInstance(tag.getData())) {
            return;
        }
        T data = dataClass.cast(tag.getData());
        if (change == TAG_SELECTED) {
            tagListener.onTagSelected(data);
        } else if (change == TAG_REMOVED) {
            tagListener.onTagRemoved(data);
        } else {
            tagListener.onTagUpdated(data);
        }
    }

    protected void onTagsChanged() {
        if (coupledTagsListener != null) {
            coupledTagsListener.refresh();
        } else {
            updateRelatedTags();
        }
    }

    CoupledTags.CoupledListener getCoupledTagsListener() {
        return coupledTagsListener;
    }

    void setCoupledTagsListener(CoupledTags.CoupledListener listener) {
        coupledTagsListener = listener;
    }
}
