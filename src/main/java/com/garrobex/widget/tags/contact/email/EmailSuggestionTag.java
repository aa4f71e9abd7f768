package com.garrobex.widget.tags.contact.email;

import android.view.View;

/**
 * A suggested contact in the related tags strip: drawn as a contact tag, it opens no expanded view.
 */
public class EmailSuggestionTag extends EmailContactTag {

    @Override
    public View getView() {
        return null;
    }
}
