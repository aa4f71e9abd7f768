/*
 * Keeps one MessageValue in a fragment that is retained across configuration changes. A reference
 * stored with setMessage can therefore be read back with getMessage after the activity is
 * recreated.
 */
package com.garrobex.emailviews.ui.compose.controllers;

import android.app.Fragment;
import android.os.Bundle;

import com.garrobex.message.service.MessageValue;

public class RetainedMessageFragment extends Fragment {

    private MessageValue message;

    MessageValue getMessage() {
        return message;
    }

    void setMessage(MessageValue message) {
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }
}
