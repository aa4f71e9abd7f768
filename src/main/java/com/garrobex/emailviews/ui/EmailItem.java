package com.garrobex.emailviews.ui;

import app.conversation.AccountHolder;
import app.resources.PhotoSource;
import com.garrobex.emailviews.Address;

import java.util.Map;

/**
 * An item shown by the email views.
 */
public interface EmailItem extends ExternalImageHost {

    /**
     * Return the {@link LinkWebViewClient} associated with this item.
     *
     * @return {@link LinkWebViewClient}.
     */
    LinkWebViewClient getMailbox();

    /**
     * Return the display name associated with this item.
     *
     * @return display name.
     */
    String getDisplayName();

    /**
     * Get the address map for this item.
     *
     * @return map containing addresses for this item.
     */
    Map<String, Address> getAddresses();

    /**
     * Retrieve the entity associated with this email item.
     *
     * @return entity.
     */
    PhotoSource getEntity();

    /**
     * Refresh this item.
     */
    void refreshMenu();

    /**
     * Return the attachments of this item.
     */
    AccountHolder getAttachments();

    /**
     * Return the selected state of this item.
     *
     * @return true if the item is selected.
     */
    public boolean isSelected();

}
