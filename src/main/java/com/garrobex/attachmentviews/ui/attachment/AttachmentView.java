package com.garrobex.attachmentviews.ui.attachment;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.attachment.AttachmentService;
import app.log.Logger;
import com.garrobex.message.service.MessageAttachmentValue;
import resources.Ids;
import resources.Layouts;
import resources.Styleables;

import java.util.List;

/**
 * A header bar with a count and size summary above an AttachmentListView. Settings made before the
 * inner list is found are buffered in fields and applied in onFinishInflate. The view listens to
 * list changes to keep the summary and visibility current.
 */
public class AttachmentView extends LinearLayout implements AttachmentChangeListener {

    /**
     * Listens for view state changes and can optionally respond to them
     *
     */
    public interface OnViewStateChangeListener {
        void onStateChanged(final ViewState aState);
    }

    /**
     * Holds the service instance.
     */
    private AttachmentService service;

    /**
     * Holds a list of entries that may generate a summary.
     */
    private List<MessageAttachmentValue> attachments;

    /**
     * Represents the possible states for the header bar above the attachment list.
     */
    public enum ViewState {
        CLOSE,
        COLLAPSE,
        EXPAND
    };

    /**
     * Refers to the list view that will hold the attachments.
     */
    private AttachmentListView listView;

    /**
     * Refers to the holding view for the list view.
     */
    private View listContainer;

    /**
     * Refers to the header bar holding the summary.
     */
    private LinearLayout headerLayout;

    /**
     * Refers to the main summary text view.
     */
    private TextView summaryTitle;

    /**
     * Refers to the summary text view.
     */
    private TextView summarySubtitle;

    /**
     * Refers to the expansion arrow.
     */
    private View expandIndicator;
    /**
     * Refers to the hide attachment arrow.
     */
    private View collapseIndicator;
    
    private LinearLayout downloadAllButton;

    /**
     * Holds the editable attribute, indicating if this view may be edited by the user.
     */
    private boolean editable;

    /**
     * Provides the number of attachments that is desired in the view prior to indicating that
     * the list should be scrollable in the placeholder.
     */
    private int maxRows;

    /**
     * Holds the current open/close state for the attachment view.
     */
    private ViewState state = ViewState.CLOSE;

    /**
     * Holds the controller for performing processing that may require framework access.
     */
    private AttachmentController attachmentController;

    /**
     * Provides the desired attachment scale for image thumbnails.
     */
    private int imageScale = 0;

    /**
     * Callback method to call after the view as changed states.
     */
    private OnViewStateChangeListener stateListener;

    /**
     * Creates a new view for displaying attachments.
     *
     * @param context the context to view attachments within
     * @param attrs   the initial settings
     */
    public AttachmentView(final Context context, final AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Creates a new view for displaying attachments.
     *
     * @param context  the context to view attachments within
     * @param attrs    the initial settings
     * @param defStyle the styling for the attachments
     */
    public AttachmentView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Inflated with attachToRoot false and then added explicitly, so listContainer is the
        // inflated root, not this view.
        listContainer = LayoutInflater.from(context).inflate(Layouts.attachment_view, this, false);
        addView(listContainer);

        headerLayout = (LinearLayout)findViewById(Ids.attachment_header);
        summaryTitle = (TextView)headerLayout.findViewById(Ids.attachment_summary_title);
        summarySubtitle = (TextView)headerLayout.findViewById(Ids.attachment_summary_subtitle);
        expandIndicator = findViewById(Ids.expand_indicator);
        collapseIndicator = findViewById(Ids.collapse_indicator);

        headerLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header toggles: a hidden list expands and a visible list collapses.
                setState(listView.getVisibility() == View.GONE ? ViewState.EXPAND : ViewState.COLLAPSE);
            }
        });

        downloadAllButton = (LinearLayout) listContainer.findViewById(Ids.download_all);
        downloadAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the list view's current entries.
                List<MessageAttachmentValue> list = listView.getAttachments();

                for (MessageAttachmentValue aValue : list) {
                    // Only entries whose state is 0 or 1 are refreshed; all others are logged and left
                    // alone.
                    switch(aValue.state) {
                        case 0:
                        case 1:
                            Logger.debug("AttachmentView", "Download All: downloading %s", aValue.name);

                            ((AttachmentListAdapter)listView.getAdapter()).refreshAttachment(aValue);
                            break;

                        default:
                            Logger.debug("AttachmentView", "Download All: %s is already downloaded", aValue.name);
                    }
                }
            }
        });
        
        final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.attachment_view_attrs);

        try {
            editable = a.getBoolean(Styleables.attachment_view_editable, false);
            maxRows = a.getInteger(Styleables.attachment_view_max_rows, 3); // default to 3
        } finally {
            a.recycle();
        }

        // An editable view never shows the download-all button. Otherwise setState decides later
        // whether it stays visible.
        if (editable) {
            downloadAllButton.setVisibility(View.GONE);
        }else {
            downloadAllButton.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Updates the header text view to reflect the current attachment summary.
     *
     * Note that this should be run after the attachments have been set, i.e. after they have been
     * added using the present setter methods.
     */
    private void updateSummary() {
        // The summary text changes only for two or more attachments. With a single attachment
        // setState hides the header, so the old text is not shown.
        if (listView.getAttachmentCount() > 1) {
            String[] info = listView.getAttachmentSummaryInfo();
            summaryTitle.setText(info[0]);
            summarySubtitle.setText(info[1]);
        }

        // Re-applies the current state so visibility follows the new count. The state listener is
        // not called, since the state itself is unchanged.
        setState(state);
    }

    /**
     * Updates the internal info like the summary whenever an attachment is added.
     *
     * @param attachmentValue the value for the attachment that was added
     */
    @Override
    public void onAttachmentAdded(final MessageAttachmentValue attachmentValue) {
        updateSummary();
    }

    @Override
    public void onAttachmentUpdated(MessageAttachmentValue messageAttachmentValue) {

    }

    @Override
    public void onAttachmentsChanged() {
        updateSummary();
    }

    /**
     * Updates the internal info like the summary whenever an attachment is removed.
     *
     * @param attachmentValue the value for the attachment removed
     */
    @Override
    public void onAttachmentRemoved(final MessageAttachmentValue attachmentValue) {
        updateSummary();
    }

    /**
     * Retrieves the attachment list view created as part of the complex view.
     *
     * @return a stored reference of the attachment list view saved in this view
     */
    public AttachmentListView getAttachmentListView() {
        return listView;
    }

    /**
     * Returns the current state for the view
     *
     * @return the current view state
     */
    public ViewState getState() {
        return state;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inner list exists only after the children have inflated. Values buffered before this
        // point are pushed into it now.
        listView = (AttachmentListView) findViewById(Ids.attachment_list);
        listView.setEditable(editable);
        listView.setRows(maxRows);
        // Registering the listener also creates the adapter through ensureAdapter, so setService
        // below has an adapter to forward to.
        listView.setAttachmentListener(this);

        if (service != null) {
            listView.setService(service);
        }

        listView.setImageScale(imageScale);

        if (attachments != null && attachments.size() > 0) {
            listContainer.setVisibility(View.VISIBLE);

            listView.setAttachments(attachments);

            updateSummary();
        }

        if (attachmentController != null) {
            listView.setAttachmentController(attachmentController);
        }
    }

    /**
     * Sets the controller that enables the view to process messaging events.
     *
     * @param controller the controller to use
     */
    public void setAttachmentController(final AttachmentController controller) {
        // After inflation the controller goes straight to the list, and this field is left
        // unchanged.
        if (listView != null) {
            listView.setAttachmentController(controller);
        } else {
            attachmentController = controller;
        }
    }

    /**
     * Sets the header bar as collapsable or not.
     *
     * @param isCollapsable indicates if the list should be collapsed
     */
    public void setHeaderExpandable(final boolean isCollapsable) {
        headerLayout.setClickable(isCollapsable);
    }


    public void setImageScale(final int scale) {
        if (listView != null) {
            listView.setImageScale(scale);
        } else {
            imageScale = scale;
        }
    }

    /**
     * Saves a list of attachments to be shown in the view
     *
     * @param entries the entries to add
     */
    public void setAttachments(final List<MessageAttachmentValue> entries) {
        // After inflation the entries go to the list and the summary is refreshed at once. Before
        // it they are buffered for onFinishInflate.
        if (listView != null) {
            listView.setAttachments(entries);

            updateSummary();
        } else {
            this.attachments = entries;
        }
    }

    /**
     * Sets the messaging service to be used for all attachment operations.
     *
     * @param service the messaging service handling attachment operations
     */
    public void setMessagingService(final AttachmentService service) {
        if (listView != null) {
            listView.setService(service);
        } else {
            this.service = service;
        }
    }

    /**
     * Sets the callback that will respond to state changes.
     *
     * @param aListener the callback to notify
     */
    public void setOnViewStateChangeListener(final OnViewStateChangeListener aListener) {
        stateListener = aListener;
    }


    /**
     * The new state is stored even before the list exists and applied on the next call. The
     * listener fires only when the state actually differs.
     */
    public void setState(final ViewState viewState) {
        ViewState originalState = getState();
        state = viewState;
        if (listView == null) {
            return;
        }

        int attachmentCount = listView.getAttachmentCount();

        if (viewState == ViewState.CLOSE) {
            listContainer.setVisibility(GONE);
        }else if (viewState == ViewState.COLLAPSE) {
            // In COLLAPSE, a single attachment shows its row without a header, while two or more
            // show only the header. For example, count 1 gives header GONE and list VISIBLE; count
            // 3 gives header VISIBLE and list GONE.
            listContainer.setVisibility(attachmentCount > 0 ? VISIBLE:GONE);

            headerLayout.setVisibility(attachmentCount > 1 ? VISIBLE : GONE);
            listView.setVisibility(attachmentCount == 1 ? VISIBLE : GONE);
            collapseIndicator.setVisibility(attachmentCount == 1? VISIBLE : GONE);
            expandIndicator.setVisibility(GONE);
            downloadAllButton.setVisibility(GONE);
        } else if (viewState == ViewState.EXPAND) {
            boolean isNonSystemAttachment = false;
            listContainer.setVisibility(attachmentCount > 0 ? VISIBLE : GONE);
            headerLayout.setVisibility(attachmentCount > 1 ? VISIBLE : GONE);
            listView.setVisibility(attachmentCount > 0 ? VISIBLE : GONE);
            collapseIndicator.setVisibility(VISIBLE);
            expandIndicator.setVisibility(attachmentCount > 1 ? VISIBLE : GONE);
            List<MessageAttachmentValue> list = listView.getAttachments();
            // Stops at the first entry whose state is 0; one such entry is enough to offer download
            // all.
            for (MessageAttachmentValue aValue : list) {
                if (aValue.state == 0) {
                    isNonSystemAttachment = true;
                    break;
                }
            }

            // Visible only when the view is not editable, there is more than one attachment and
            // the loop found an entry with m equal to 0.
            downloadAllButton.setVisibility(editable != true && attachmentCount > 1 && isNonSystemAttachment ? VISIBLE : GONE);
        }

        if (originalState != getState() && stateListener != null) {
            stateListener.onStateChanged(getState());
        }
    }
}
