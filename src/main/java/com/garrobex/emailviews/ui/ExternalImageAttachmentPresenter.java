/*
 * Shows a message's image attachments as thumbnails in a grid, sharing decoded images through the
 * ExternalImageCache that its host provides. bindViews finds the container and the grid, sizes the
 * columns from the screen, and attaches one adapter over the cache. processAttachment then puts a
 * placeholder in the cache for each new image and starts a background scaling task sized to the
 * column width. renderImage makes the container visible, refreshes the adapter and rebinds the
 * visible cell of the new image. bindViews must run first, since processing with a zero column
 * width only logs a warning.
 */
package com.garrobex.emailviews.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.garrobex.attachmentviews.ui.attachment.AttachmentListView;
import com.garrobex.attachmentviews.ui.attachment.AttachmentUtils;
import com.garrobex.emailviews.ui.browse.ExternalImageAttachmentGridView;
import com.garrobex.message.service.MessageAttachmentValue;
import app.log.Logger;
import app.conversation.AttachmentImageAdapter;
import app.conversation.ConversationMessage;
import app.resources.IdsMain;

import java.util.ArrayList;

/**
 * Shows the image attachments of a message in a grid, using the cache of its host.
 */

public class ExternalImageAttachmentPresenter implements AttachmentListView.AttachmentListCallback {
    private final ExternalImageHost mHost;
    /**
     * Zero until updateGridLayout sees a portrait or landscape orientation; processAttachment
     * starts no load while it is zero.
     */
    private int mColumnWidth; // size in pixels of thumbnails in grid
    // Adapter over the cached images, created in setupAdapter().
    private AttachmentImageAdapter mAdapter = null;

    // UI Components
    private LinearLayout mContainer;
    private GridView mGridView;

    /**
     * Holds the message id of the last image processed, not an attachment id; renderImage uses it
     * to look up that message's uri list.
     */
    private long mLastAttachmentId = -1;

    public ExternalImageAttachmentPresenter(ExternalImageHost host) {
        super();
        this.mHost = host;
    }

    /**
     * Accepts whatever AttachmentUtils.isImage accepts, plus the listed image types. A null type
     * is never an image.
     */
    @SuppressWarnings("deprecation")
    private boolean isImageMimeType(String mimeType) {
        return mimeType != null && (AttachmentUtils.isImage(mimeType) ||
                mimeType.equals("image/gif") ||
                mimeType.equals("image/x-ms-bmp") ||
                mimeType.equals("image/vnd.wap.wbmp") ||
                mimeType.equals("image/webp") ||
                mimeType.equals("image/wbmp"));
    }

    /**
     * Stops at the first shown attachment with an image type; a null message gives false.
     */
    public boolean hasExternalImages(ConversationMessage message) {
        if (message != null) {
            for (MessageAttachmentValue message_attachment : message.getShownAttachments()) {
                if (isImageMimeType(message_attachment.mimeType)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onAttachmentValueClicked(MessageAttachmentValue attachment) {
        // Nothing is processed once the host is gone or its fragment has no activity.
        if (mHost == null || mHost.getFragment().getActivity() == null) {
            return;
        }
        Logger.debug("ExternalImgAttachVC",
                "onAttachmentDownloaded calling processExternalAttachment %d %s", attachment.messageId, attachment.uri);
        processAttachment(attachment);
    }

    @Override
    public void onAttachmentIdClicked(long attachmentId) {
        // not implemented
    }

    public void renderImage(ExternalImageCache.CachedImage newImage, String newImageName) {
        renderImageAttachment(newImage);
        ExternalImageCache cache = mHost.getCache();
        if (cache == null || mAdapter == null || mGridView == null) {
            return;
        }
        final ArrayList<String> images = cache.getAttachmentNames(mLastAttachmentId);
        if (images == null) {
            return;
        }
        // The child index is the list position minus the first visible position: position 5, with
        // position 4 at the top, rebinds child 1. A cell scrolled out of view gives null and is
        // left to the adapter refresh above.
        int index = images.indexOf(newImageName);
        View v = mGridView.getChildAt(index - mGridView.getFirstVisiblePosition());
        if (v != null) {
            mAdapter.bindThumbnail(v, index);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // public methods
    // ---------------------------------------------------------------------------------------------
    public ExternalImageHost getHost() {
        return mHost;
    }

    public Context getContext() {
        // Null when there is no host or fragment, or when the fragment is not attached to an
        // activity.
        return mHost != null && mHost.getFragment() != null ? mHost.getFragment().getActivity() : null;
    }

    public int getColumnWidth() {
        return mColumnWidth;
    }

    public long getLastAttachmentId() {
        return mLastAttachmentId;
    }

    public void bindViews(View base) {
        mContainer = (LinearLayout)base.findViewById(IdsMain.external_images_container);
        // The column width is computed before the adapter is set up, so the adapter and later
        // loads see the size.
        mGridView = (ExternalImageAttachmentGridView)base.findViewById(IdsMain.external_images_grid);
        updateGridLayout();
        setupAdapter();
    }

    /**
     * Only attachments whose state field is 3 and whose type is an image are loaded. A uri already
     * in the cache is skipped, so repeated calls for the same message start no duplicate task.
     */
    public void processAttachment(MessageAttachmentValue attachment) {
        if (attachment != null &&
                attachment.state == 3 &&
                isImageMimeType(attachment.mimeType)) {
            ExternalImageCache cache = mHost.getCache();
            mLastAttachmentId = attachment.messageId;
            if (cache != null && !cache.isCached(attachment.uri)) {
                // A width of 0 means updateGridLayout has not set a size yet. The uri is then not
                // cached, so a later call can still load it.
                if (mColumnWidth != 0) {
                    Logger.debug("ExternalImgAttachVC", "processExternalAttachment.addToCache");
                    // The entry with no bitmap marks the uri as cached right away, so another call
                    // for it starts no second task.
                    cache.addToCache(attachment.messageId, attachment.uri, null, attachment.name);
                    ScaledImageLoadTask externalImageTask =
                            new ScaledImageLoadTask(attachment.messageId, attachment.name, mColumnWidth, getContext(), cache);
                    // The thread pool executor lets several thumbnails decode in parallel instead
                    // of on the serial default executor.
                    externalImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{attachment.uri});
                } else {
                    Logger.warn("ExternalImgAttachVC",
                            "Unable to render image, container not initialized.");
                }
            }
        }
    }

    public void renderImageAttachment(ExternalImageCache.CachedImage image) {
        Logger.debug("ExternalImgAttachVC",
                "renderImageAttachment (i.e. setting Visibility)");
        if (getContext() != null) {
            // Does nothing while detached; otherwise it shows a hidden container and refreshes the
            // whole adapter.
            if (mContainer.getVisibility() != View.VISIBLE) {
                mContainer.setVisibility(View.VISIBLE);
            }
            mAdapter.refresh();
        }
    }

    public boolean updateGridLayout() {
        if (mGridView == null || mHost == null) {
            return false;
        }
        boolean needsUpdate = false;
        int numCols = 0;
        int currentNumCol = mGridView.getNumColumns();
        int currentColWidth = mGridView.getColumnWidth();
        // Only portrait and landscape set a layout; any other orientation leaves the columns and
        // width as they were and returns false.
        final int orientation = mHost.getFragment().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numCols = 4;
            final DisplayMetrics metrics = mHost.getFragment().getResources().getDisplayMetrics();
            // The fixed pixel margin is subtracted before integer division: a 1920 pixel wide
            // landscape screen gives (1920 - 21) / 4 = 474.
            mColumnWidth = (metrics.widthPixels - 21) / numCols;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            numCols = 2;
            final DisplayMetrics metrics = mHost.getFragment().getResources().getDisplayMetrics();
            // A 1080 pixel wide portrait screen gives (1080 - 11) / 2 = 534, with the half pixel
            // dropped.
            mColumnWidth = (metrics.widthPixels - 11) / numCols;
        }
        if (numCols != 0) {
            // The grid is changed, and true returned, only when the column count or width differs
            // from what the grid already has.
            if (currentNumCol != numCols || currentColWidth != mColumnWidth) {
                needsUpdate = true;
                mGridView.setColumnWidth(mColumnWidth);
                mGridView.setNumColumns(numCols);
            }
        }
        return needsUpdate;
    }

    public void setupAdapter() {
        ExternalImageCache cache = mHost.getCache();
        // The adapter is created once, and only when the host has a cache and the grid is bound,
        // so later calls keep the same adapter.
        if (cache != null && mGridView != null && mAdapter == null) {
            mAdapter = new AttachmentImageAdapter(cache, this);
            mGridView.setAdapter(mAdapter);
        }
    }

    public void showExternalAttachments(ConversationMessage message) {
        Logger.debug("ExternalImgAttachVC",
                "showExternalAttachments, mId = %d", message.id);
        // The message must not be null, because its id is logged first; processAttachment filters
        // out non-image attachments itself, so this check only avoids the loop.
        if (hasExternalImages(message)) {
            for (MessageAttachmentValue message_attachment : message.getShownAttachments()) {
                processAttachment(message_attachment);
            }
        }
    }
}
