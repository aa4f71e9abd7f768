/*
 * Keeps a data-item listener attached to the items held in the list. Every override of ArrayList's
 * add, set, clear and remove operations calls attach on items going in and detach on items coming
 * out, around the superclass call. With a null listener attach and detach do nothing, so the list
 * then behaves as a plain ArrayList.
 */
package app.contacts;

import com.garrobex.widget.tags.contact.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactList<E extends Contact.ContactDataItem> extends ArrayList<E> {
    private final Contact.ContactDataItem.DataItemListener listener;

    public ContactList(final Contact.ContactDataItem.DataItemListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean addAll(final Collection<? extends E> collection) {
        boolean result = super.addAll(collection);

        for (final E item : collection) {
            attach(item);
        }

        return result;
    }

    @Override
    public void clear() {
        // Detaching has to happen before super.clear(), because the list is empty afterwards and
        // there would be nothing left to iterate.
        for (final E item : this) {
            detach(item);
        }
        super.clear();
    }

    @Override
    public void add(final int index, final E object) {
        // The superclass call runs first, so an out-of-range index throws before any listener is
        // attached.
        super.add(index, object);
        attach(object);
    }

    @Override
    public boolean add(final E object) {
        boolean result = super.add(object);
        attach(object);
        return result;
    }

    @Override
    public E remove(final int index) {
        final Contact.ContactDataItem item = super.remove(index);
        detach(item);
        return (E) item;
    }

    @Override
    public E set(final int index, final E object) {
        // If the same object is set at its own index, it is detached and then attached again, so
        // it ends with the listener registered.
        final Contact.ContactDataItem item = super.set(index, object);
        detach(item);
        attach(object);
        return (E) item;
    }

    void attach(final Contact.ContactDataItem item) {
        if (listener != null && item != null) {
            item.addListener(listener);
        }
    }

    void detach(final Contact.ContactDataItem item) {
        if (listener != null && item != null) {
            item.removeListener(listener);
        }
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        // Detaching uses the same collection.contains test that ArrayList.removeAll applies, so
        // only items about to be removed lose the listener.
        for (final E item : this) {
            if (collection.contains(item)) {
                detach(item);
            }
        }
        return super.removeAll(collection);
    }

    @Override
    protected void removeRange(final int start, final int end) {
        // subList is a view of this list, so its items are copied before removeRange shifts the
        // elements the view refers to.
        final List<Contact.ContactDataItem> items = new ArrayList<>(subList(start, end));
        super.removeRange(start, end);

        for (final Contact.ContactDataItem item : items) {
            detach(item);
        }
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        for (final E item : this) {
            if (!collection.contains(item)) {
                detach(item);
            }
        }
        return super.retainAll(collection);
    }

    @Override
    public boolean remove(final Object object) {
        final int index = indexOf(object);
        if (index >= 0) {
            // The element is fetched before removal, so the instance actually removed (the first
            // equal one, found by indexOf) is the one detached.
            final Contact.ContactDataItem item = get(index);
            final boolean result = super.remove(object);
            if (result) {
                detach(item);
            }
            return result;
        }
        return false;
    }

    @Override
    public boolean addAll(final int index, final Collection<? extends E> collection) {
        boolean result = super.addAll(index, collection);

        for (final E item : collection) {
            attach(item);
        }

        return result;
    }
}
