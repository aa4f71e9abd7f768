/*
 * Specializes the contact tag for email recipients. Each getter checks the tag's data. When the
 * data is an EmailContact, the getter derives the delete icon, text color or accessibility text
 * from its status or formatted address; for other data it defers to ContactTag. RemoteSearchData
 * entries get the same deletable-or-default icon choice as ordinary email contacts. getView
 * expands an EmailContact into an EmailExpandedContactView, which is read-only while the tag is
 * selected. getFeatures limits remote lookups to the EMAIL query type.
 */
package com.garrobex.widget.tags.contact.email;

import android.view.View;

import com.garrobex.widget.tags.Colors;
import com.garrobex.widget.tags.DrawableIds;
import com.garrobex.widget.tags.TagStateIds;
import com.garrobex.widget.tags.contact.ContactTag;
import com.garrobex.widget.tags.contact.remotesearch.RemoteSearchData;

import java.util.EnumSet;

import app.contacts.RemoteQuery;

public class EmailContactTag extends ContactTag {

    private final static int[] attributes = new int[] { TagStateIds.STATE_PRIMARY };

    public EmailContactTag() {
    }

    @Override
    public int getDeleteIconRes() {
        final Object data = getData();

        if (data instanceof EmailContact) {
            // Statuses 3 and 2 return their own icons before the deletable check, so they win even
            // when the tag cannot be deleted. Any other status falls through to the
            // deletable-or-default choice.
            switch (((EmailContact) data).getStatus()) {
            case 3:
                return DrawableIds.invalidAddressIcon;
            case 2:
                return DrawableIds.unsupportedAddressIcon;
            default:
                break;
            }

            return isDeleteable() ? DrawableIds.deletableIcon : DrawableIds.defaultIcon;
        }
        
        if (data instanceof RemoteSearchData) {
            return isDeleteable() ? DrawableIds.deletableIcon : DrawableIds.defaultIcon;
        }

        return super.getDeleteIconRes();
    }

    @Override
    public View getView() {
        final Object data = getData();

        if (data instanceof EmailContact) {
            // A new expanded view is built on every call, with this tag passed in as its owner.
            // EmailExpandedContactView reads isDeleteable() from that tag to pick its theme.
            final EmailExpandedContactView contactView = new EmailExpandedContactView(getContext(), null, this);

            // A selected tag shows its expanded contact read-only.
            contactView.setReadOnly(isSelected());
            contactView.setContact((EmailContact) data);

            return contactView;
        }

        return super.getView();
    }

    @Override
    protected EnumSet<RemoteQuery.RemoteQueryType> getFeatures() {
        return EnumSet.of(RemoteQuery.RemoteQueryType.EMAIL);
    }

    @Override
    protected String getContentDescription() {
        Object data = getData();

        if (data instanceof EmailContact) {
            return ((EmailContact) data).getFormattedAddress();
        }

        return super.getContentDescription();
    }

    @Override
    public int getTextColorRes() {
        final Object data = getData();

        if (data instanceof EmailContact) {
            // Uses the same status split as getDeleteIconRes: status 3 gives white text, status 2
            // the unsupported foreground and any other status the normal tag text color. Data that
            // is not an EmailContact uses the superclass color.
            switch (((EmailContact) data).getStatus()) {
            case 3:
                return android.R.color.white;
            case 2:
                return Colors.unsupportedAddressForeground;
            default:
                return Colors.tag_text;
            }
        }

        return super.getTextColorRes();
    }
}
