/*
 * Wraps an AttachmentListView in a container with a summary header showing count and total size, a
 * divider, trailing space and a Download All row. The visibility of these parts follows a
 * three-value ViewState together with the attachment count. The constructor inflates the
 * container, finds its children and reads editable and maxRows. onFinishInflate pushes those
 * values into the list and registers this view for its change callbacks, each of which runs
 * updateSummary and so setState. State changes are reported to one OnViewStateChangeListener.
 */
package com.garrobex.common.ui.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.common.ui.R;
import com.garrobex.common.utils.Logger;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessagingService;

import java.util.List;

/**
 * Attachment list with a summary header. It listens to its own list, so count, size and visibility
 * follow changes. The inner list is looked up in the constructor, so setters hand their values
 * straight to it.
 */
public class AttachmentView extends LinearLayout implements AttachmentChangeListener {

    private static final String LOG_TAG = AttachmentView.class.getSimpleName();
    private AttachmentListView attachmentListView;
    private List<MessageAttachmentValue> attachments;
    private LinearLayout summaryHeader;
    private TextView countText;
    private TextView sizeText;
    private View listContainer;
    private View emptySpace;
    private View upperDivider;
    private MessagingService messagingService;
    private boolean editable;
    private int maxRows;
    private int imageScale = 0;
    private AttachmentController attachmentController;
    /**
     * Starts CLOSE; updateSummary reapplies whatever state is current, so a count change alone
     * never switches state.
     */
    private ViewState state = ViewState.CLOSE;
    private LinearLayout downloadAllLayout;
    private OnViewStateChangeListener viewStateChangeListener;

    public AttachmentView(Context context) {
        this(context, null);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated without attaching so that addView adds it explicitly; the lookups below then
        // search this container.
        listContainer = inflater.inflate(R.layout.commonui_attachment_list_view, this, false);

        addView(listContainer);
        attachmentListView = (AttachmentListView) findViewById(R.id.attachment_list_view);
        summaryHeader = (LinearLayout) findViewById(R.id.attachment_summary);
        countText = (TextView) summaryHeader.findViewById(R.id.attachment_count);
        sizeText = (TextView) summaryHeader.findViewById(R.id.attachment_size);
        emptySpace = findViewById(R.id.empty_space_after_list);
        upperDivider = findViewById(R.id.attachment_upper_divider);

        summaryHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle goes by the list's visibility, not the stored state: a hidden list
                // expands and a shown one collapses.
                setState(attachmentListView.getVisibility() == GONE ?
                        ViewState.EXPAND : ViewState.COLLAPSE);
            }
        });

        downloadAllLayout = (LinearLayout) listContainer.findViewById(
                R.id.download_all_parent_layout);
        downloadAllLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list view's attachments include every one set so far.
                List<MessageAttachmentValue> attachmentValues =
                        attachmentListView.getAttachments();
                for (MessageAttachmentValue attachmentValue : attachmentValues) {
                    // Only attachments with state 0 or 1 are sent to the adapter for download; any
                    // other state is logged and skipped.
                    if (attachmentValue.mState == 0 || attachmentValue.mState == 1) {
                        Logger.debug(LOG_TAG, "Download All: downloading %s",
                                attachmentValue.mFileName);
                        ((AttachmentAdapter) attachmentListView.getAdapter())
                                .downloadAttachment(attachmentValue);
                    } else {
                        Logger.debug(LOG_TAG, "Download All: %s is already downloaded",
                                attachmentValue.mFileName);
                    }
                }
            }
        });

        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.AttachmentListViewAttrs);

        try {
            editable = attributes.getBoolean(R.styleable.AttachmentListViewAttrs_editable, false);
            maxRows = attributes.getInteger(R.styleable.AttachmentListViewAttrs_maxRows,
                    AttachmentListView.DEFAULT_MAX_ROWS);
        } finally {
            attributes.recycle();
        }
        // An editable view starts without the Download All row; setState later recomputes the row
        // from the count.
        if (editable) {
            downloadAllLayout.setVisibility(GONE);
        } else {
            downloadAllLayout.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looks the list up again, applies the attribute values and registers this view, so list
        // changes trigger updateSummary.
        attachmentListView = (AttachmentListView)
                findViewById(R.id.attachment_list_view);
        attachmentListView.setEditable(editable);
        attachmentListView.setRows(maxRows);
        attachmentListView.addAttachmentChangeListener(this);

        // A service, attachments, scale or controller held in fields are forwarded now; null
        // fields are left alone.
        if (messagingService != null) {
            attachmentListView.setService(messagingService);
        }
        if (attachments != null && attachments.size() > 0) {
            listContainer.setVisibility(View.VISIBLE);
            attachmentListView.addAttachments(attachments);
            attachmentListView.setImageScale(imageScale);
            updateSummary();
        }
        if (attachmentController != null) {
            attachmentListView.setAttachmentController(attachmentController);
        }
    }

    public void setMessagingService(MessagingService messagingService) {
        if (attachmentListView != null) {
            attachmentListView.setService(messagingService);
        } else {
            this.messagingService = messagingService;
        }
    }

    public void setAttachments(List<MessageAttachmentValue> attachments) {
        if (attachmentListView != null) {
            attachmentListView.addAttachments(attachments);
            updateSummary();
        } else {
            this.attachments = attachments;
        }
    }

    public void setImageScale(int scale) {
        if (attachmentListView != null) {
            attachmentListView.setImageScale(scale);
        } else {
            this.imageScale = scale;
        }
    }

    public boolean hasAttachments(){
        // Reads the list's attachments when the list is present, otherwise the held list.
        return (attachmentListView != null) ?
                !attachmentListView.getAttachments().isEmpty() : !attachments.isEmpty();
    }

    public void setHeaderExpandable(boolean expandable) {
        // With clicks turned off, the header no longer toggles between EXPAND and COLLAPSE.
        summaryHeader.setClickable(expandable);
    }

    private void updateSummary() {
        // Text is refreshed only for more than one attachment, matching setState, which shows the
        // header only then; setState(state) reapplies visibility for the new count.
        if (attachmentListView.getAttachmentCount() > 1) {
            String[] summaryInfo = attachmentListView.getAttachmentSummaryInfo();
            countText.setText(summaryInfo[0]);
            sizeText.setText(summaryInfo[1]);
        }
        setState(state);
    }

    public AttachmentListView getAttachmentListView() {
        return attachmentListView;
    }

    @Override
    public void onAttachmentAdded(MessageAttachmentValue attachment) {
        updateSummary();
    }

    @Override
    public void onAttachmentRemoved(MessageAttachmentValue attachment) {
        updateSummary();
    }

    @Override
    public void onAttachmentsChanged() {
        updateSummary();
    }

    public void setState(ViewState state) {
        // The new state is stored even without a list, but visibility and the listener are handled
        // only once the list exists.
        ViewState oldState = getState();

        this.state = state;
        if (attachmentListView != null) {
            int count = attachmentListView.getAttachmentCount();
            // CLOSE hides the whole container and leaves the inner views as they were.
            if (state == ViewState.CLOSE) {
                listContainer.setVisibility(View.GONE);
            } else if (state == ViewState.COLLAPSE) {
                // With one attachment the single row and the divider show without a header; with
                // three, the header shows and the list hides until a header click expands it.
                listContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                summaryHeader.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
                attachmentListView.setVisibility(count == 1 ? View.VISIBLE : View.GONE);
                upperDivider.setVisibility(count == 1 ? VISIBLE : GONE);
                emptySpace.setVisibility(View.GONE);
                downloadAllLayout.setVisibility(GONE);
            } else if (state == ViewState.EXPAND) {
                // With three attachments the header, list, divider and trailing space show, plus
                // Download All unless editable; with one, only the list and the divider.
                listContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                summaryHeader.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
                attachmentListView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                upperDivider.setVisibility(VISIBLE);
                emptySpace.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
                downloadAllLayout.setVisibility(editable || count <= 1 ? GONE : VISIBLE);
            }
            // The listener hears only real changes, so the repeated setState(state) from
            // updateSummary stays silent.
            if (oldState != getState() && viewStateChangeListener != null) {
                viewStateChangeListener.onViewStateChanged(getState());
            }
        }
    }

    public ViewState getState() {
        return state;
    }

    public void setAttachmentController(AttachmentController attachmentController) {
        if (attachmentListView != null) {
            attachmentListView.setAttachmentController(attachmentController);
        } else {
            this.attachmentController = attachmentController;
        }
    }

    public void setOnViewStateChangeListener(OnViewStateChangeListener listener) {
        this.viewStateChangeListener = listener;
    }

    public enum ViewState {
        CLOSE, COLLAPSE, EXPAND
    }

    public interface OnViewStateChangeListener {

        public void onViewStateChanged(ViewState state);
    }
}
