/*
 * A MessageBodyController that reuses its parent's view but hides the action drawer and the left
 * and right navigation arrows, and reports no attachment service.
 */
package com.garrobex.emailviews.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.attachment.AttachmentService;
import app.resources.IdsMain;

/**
 * {@link MessageBodyController} that hides the action drawer and the navigation arrows and
 * has no messaging service.
 */
public class PlainEmailViewHelper extends MessageBodyController {
    public PlainEmailViewHelper(EmailItem fragment, ExternalImageAttachmentPresenter controller,
            boolean showPicturesClicked) {
        super(fragment, controller, showPicturesClicked);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The parent's createView runs first; actionDrawer and headerView are read only after it
        // returns.
        View v = super.createView(inflater, container, savedInstanceState);

        // Disable actiondrawer
        actionDrawer.setVisibility(View.GONE);

        // bodyContainer is reassigned to the navigation container found in the header. The arrows
        // are made invisible rather than gone, so they keep their space in the layout.
        bodyContainer = (LinearLayout) headerView.findViewById(IdsMain.navigation_container);
        ImageView left = (ImageView) bodyContainer.findViewById(IdsMain.navigation_left);
        ImageView right = (ImageView) bodyContainer.findViewById(IdsMain.navigation_right);
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.INVISIBLE);
        return v;
    }

    @Override
    public AttachmentService getMessagingService() {
        // Returns null on every call, so callers must handle having no attachment service.
        return null;
    }

}
