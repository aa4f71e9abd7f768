package com.garrobex.emailviews.ui;

import android.app.Fragment;
import android.content.Context;

import com.garrobex.emailviews.ui.browse.MessageHeaderView;

/**
 * Common API for hosts of external image attachment views.
 *
 * The implementer provides the shared ExternalImageCache.
 *
 */
public interface ExternalImageHost {
    /**
     * May return null; the presenter checks for it before use.
     */
    ExternalImageCache getCache();
    Context getContext();
    void refresh();
    Fragment getFragment();
    MessageHeaderView getMessageHeader(long msgId);
}
