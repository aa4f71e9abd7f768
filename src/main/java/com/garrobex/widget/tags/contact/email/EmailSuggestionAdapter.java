/*
 * Supplies email contact suggestions as clickable tag images. loadContacts cancels any load task
 * still referenced and starts a new EmailContactsLoadTask. That task reports through
 * onContactsLoaded, which swaps in the list and notifies every registered observer; clear empties
 * the list the same way. getView draws each contact as an EmailSuggestionTag inside a new
 * ImageView and stores the contact as the view's tag. onClick then adds that contact to the
 * TagTextView.
 */
package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;

import com.garrobex.widget.tags.Tag;
import com.garrobex.widget.tags.TagTextView;
import com.garrobex.widget.tags.contact.Contact;

import app.contacts.EmailContactsLoadTask;
import app.contacts.RemoteSearchController;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EmailSuggestionAdapter implements Adapter, EmailContactsLoadTask.ContactsLoadedListener, View.OnClickListener {

    private TagTextView tagView;

    /**
     * Null until a load finishes, and again after clear. getCount, getItem and isEmpty all treat
     * null as no items.
     */
    private List<Contact> contacts;
    private Set<DataSetObserver> observers = new HashSet<>();
    /**
     * Held weakly so the adapter does not keep a task alive. If the task has been collected,
     * loadContacts skips the cancel.
     */
    private WeakReference<EmailContactsLoadTask> loaderRef = new WeakReference<>(null);

    public EmailSuggestionAdapter(TagTextView tagView) {
        this.tagView = tagView;
    }

    @Override
    public void onContactsLoaded(List<Contact> contacts) {
        this.contacts = contacts;
        for (DataSetObserver observer : observers)
            observer.onChanged();
    }

    public void clear() {
        this.contacts = null;
        for (DataSetObserver observer : observers)
            observer.onChanged();
    }

    public void loadContacts(Context context, RemoteSearchController remoteContactsRepository, long accountId, List<EmailContact> existingContacts) {
        EmailContactsLoadTask task = loaderRef.get();
        if (null != task)
            task.cancel(false /* do not bother interrupting the task if running */);

        task = new EmailContactsLoadTask(context, remoteContactsRepository, accountId, this, existingContacts);

        loaderRef = new WeakReference<>(task);
        task.execute();
    }

    @Override
    public int getCount() {
        return null != contacts ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null != contacts ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and hasStableIds is false, so an id does not follow a contact
        // across list swaps.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = tagView.getContext();
        // Assumes contacts is non-null, which holds whenever getCount is positive.
        Contact contact = contacts.get(position);

        Tag tag = new EmailSuggestionTag();
        Tag.TagStyle baseStyle = tagView.getBaseTagDimensions();
        // The style's deletable flag is taken from the text view's dark theme, so suggestion tags
        // match that theme.
        baseStyle.deletable = tagView.getDarkTheme();

        tag.init(context, contact, null, Integer.MAX_VALUE, baseStyle);

        String suggestionFormat = tagView.getA11yTagSuggestionFormat();
        ImageView tagImage = new ImageView(context);
        tagImage.setImageDrawable(tag.createDrawable());
        // Storing the contact as the view tag lets onClick recover it without looking up a
        // position.
        tagImage.setTag(contact);
        // A non-empty accessibility format wraps the display name. For example, format "Suggestion
        // %s" with name N gives "Suggestion N". A null or empty format uses the bare name.
        if (null != suggestionFormat && !suggestionFormat.isEmpty())
            tagImage.setContentDescription(String.format(suggestionFormat, contact.getDisplayName()));
        else
            tagImage.setContentDescription(contact.getDisplayName());
        tagImage.setOnClickListener(this);

        return tagImage;
    }

    @Override
    public int getViewTypeCount() {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return null == contacts || contacts.isEmpty();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Only views carrying a Contact tag are added; clicks on any other view are ignored.
        if (tag instanceof Contact)
            tagView.addTag(tag);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are kept in a HashSet, so an observer registered twice is notified only once.
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
}
