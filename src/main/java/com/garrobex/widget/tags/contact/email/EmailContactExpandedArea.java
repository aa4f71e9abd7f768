package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garrobex.widget.tags.Tag;
import com.garrobex.widget.tags.TagDetailView;
import com.garrobex.widget.tags.TagModel;
import com.garrobex.widget.tags.contact.Contact;

/**
 * The expanded card of an email tag: the contact's name with a delete button, then each of its
 * addresses; the selected address is marked, and tapping another one selects it.
 */
public class EmailContactExpandedArea extends ListView {

    private EmailContact contact;
    private View.OnClickListener deleteListener;
    private Tag.TagDataListener itemClickedListener;
    private boolean readOnly;
    private boolean darkTheme;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return contact == null ? 0 : 1 + contact.getEmailAddresses().size();
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? contact : contact.getEmailAddresses().get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TagDetailView view = convertView instanceof TagDetailView ? (TagDetailView) convertView
                    : new TagDetailView(parent.getContext());
            if (darkTheme) {
                view.applyDarkTheme();
            } else {
                view.applyLightTheme();
            }
            if (position == 0) {
                view.setTitle(contact.getDisplayName());
                view.setDescriptionVisibility(GONE);
                view.getDeleteImageView().setVisibility(readOnly ? GONE : VISIBLE);
                view.getDeleteImageView().setOnClickListener(readOnly ? null : deleteListener);
                view.setSoftFocus(false);
                return view;
            }
            Contact.EmailAddress address = contact.getEmailAddresses().get(position - 1);
            view.setTitle(address.getData());
            CharSequence label = address.getLabelText();
            view.setDescription(label != null ? label.toString() : "");
            view.setDescriptionVisibility(label != null ? VISIBLE : GONE);
            view.getDeleteImageView().setVisibility(GONE);
            view.setSoftFocus(address == contact.getSelectedAddress());
            return view;
        }
    };

    public EmailContactExpandedArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setDivider(null);
        setDividerHeight(0);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (readOnly || position == 0 || contact == null) {
                    return;
                }
                contact.selectAddress(position - 1);
                adapter.notifyDataSetChanged();
                if (itemClickedListener != null) {
                    itemClickedListener.onDataChanged();
                }
            }
        });
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(EmailContact contact) {
        this.contact = contact;
        adapter.notifyDataSetChanged();
    }

    /**
     * Selects the address the item holds, if it is one of the contact's.
     */
    public void setItemData(TagModel.TagItem item) {
        if (contact != null && item != null) {
            int index = contact.getEmailAddresses().indexOf(item.getData());
            if (index >= 0) {
                contact.selectAddress(index);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void reset() {
        setSelection(0);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        adapter.notifyDataSetChanged();
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
        adapter.notifyDataSetChanged();
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        deleteListener = listener;
    }

    public void setOnExpandedAreaItemClicked(Tag.TagDataListener listener) {
        itemClickedListener = listener;
    }
}
