package com.garrobex.attachmentviews.ui.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.attachment.AttachmentService;
import com.garrobex.message.service.MessageAttachmentValue;
import resources.Plurals;
import resources.Styleables;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Presents the user with a list of attachments, and optionally, methods for adding more.
 */
public class AttachmentListView extends ListView {

    /**
     * Holds the attachment list adapter.
     */
    private AttachmentListAdapter adapter;
    /**
     * Y of the previous touch event. The next ACTION_MOVE compares against it to tell the scroll
     * direction. It is only updated while the list holds more than maxRows entries.
     */
    private float lastTouchY;

    /**
     * Listens for attachment-specific user actions
     */
    public interface AttachmentListCallback {
        /**
         * Called after a message part has been clicked.
         *
         * @param value the attachment that was clicked
         */
        void onAttachmentValueClicked(MessageAttachmentValue value);

        /**
         * Called after a message part has been clicked.
         *
         * @param atID the id of the attachment that was clicked
         */
        void onAttachmentIdClicked(long atID);
    }

    /**
     * Holds the user action callback.
     */
    private AttachmentListCallback callback;

    /**
     * Holds the controller for performing processing that may require framework access.
     */
    private AttachmentController attachmentController;

    /**
     * Holds the editable attribute, indicating if this view may be edited by the user.
     */
    private boolean editable;

    /**
     * Holds the number of rows that will be shown before the view scrolls
     */
    private int maxRows;

    /**
     * Indicate if we're currently scrolling the list.
     */
    private boolean isScrolling;

    /**
     * Holds the service instance.
     */
    private AttachmentService service = null;

    /**
     * Cleared by ensureAdapter, so any add, set, URI add, listener registration or clear resets a
     * pending send-and-close indication.
     */
    private AtomicBoolean sendClickedAndCloseScreen = new AtomicBoolean(false);

    /**
     * Creates a new view for displaying attachments.
     *
     * @param context the context to view attachments within
     * @param attrs   the initial settings
     */
    public AttachmentListView(final Context context, final AttributeSet attrs) {
        // Passes 0 as defStyle, so no default style attribute is looked up.
        this(context, attrs, 0);
    }

    /**
     * Creates a new resizable view for displaying attachments.
     *
     * @param context the context to view attachments within
     * @param attrs   the initial settings
     * @param defStyle the styling for the attachments
     */
    public AttachmentListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Reads the same editable and max-rows attributes that AttachmentView and the fragment
        // read. A missing max-rows value falls back to 3.
        final TypedArray a = context.obtainStyledAttributes(attrs, Styleables.attachment_view_attrs);
        try {
            editable = a.getBoolean(Styleables.attachment_view_editable, false);
            maxRows = a.getInteger(Styleables.attachment_view_max_rows, 3); // default to 3
        } finally {
            // The TypedArray must be recycled even if a read throws, hence the finally block.
            a.recycle();
        }

        // The value 1 is ListView's CHOICE_MODE_SINGLE, so at most one row is checked at a time.
        final int CHOICE_MODE_SINGLE = 1;
        this.setChoiceMode(CHOICE_MODE_SINGLE);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide keyboard on touch
                Context viewContext = getContext();
                // The keyboard is hidden through the activity's focused window. With a
                // non-Activity context this step is skipped and only scrolling is handled.
                if (viewContext instanceof Activity) {
                    Activity activity = (Activity) viewContext;
                    InputMethodManager inputManager =
                            (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    View currentFocus = activity.getCurrentFocus();
                    if (inputManager != null && currentFocus != null) {
                        inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }

                // Only a list with more entries than maxRows scrolls inside its parent, so only
                // then does it compete with the parent for the gesture.
                if (adapter != null && adapter.getAttachments().size() > maxRows) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchY = event.getY();
                            // Claims the gesture on press, so the parent cannot intercept before
                            // the first move has been classified.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // isScrolling latches: once true, later moves are not re-evaluated
                            // until ACTION_UP resets it.
                            if (!isScrolling) {
                                float currentY = event.getY();
                                // A smaller Y means the finger moved up, which scrolls the content
                                // down. For example, lastTouchY 200 and currentY 180 give
                                // direction 1.
                                boolean isScrollingDown = currentY < lastTouchY;
                                lastTouchY = currentY;

                                // If the list can still scroll that way it keeps the gesture. At
                                // the end of its content it hands the gesture back, so the outer
                                // container scrolls instead.
                                isScrolling = canScrollList(isScrollingDown ? 1 : -1);
                                v.getParent().requestDisallowInterceptTouchEvent(isScrolling);
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            isScrolling = false;
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                } else {
                    // With maxRows or fewer entries, the parent is always free to intercept.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Forwards the event to the list's own handling, so normal scrolling and row
                // clicks still work. Returning true marks the event as consumed.
                v.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Adds an attachment URI, i.e. a file, to the view.
     *
     * @param uri the URI to attach, i.e. (content://...)
     */
    public void addAttachment(final Uri uri) {
        ensureAdapter();
        adapter.addFromUri(uri);
    }

    /**
     * Retrieves the attachment controller, if set.
     *
     * @return a controller for attachment processing
     */
    public AttachmentController getAttachmentController() {
        return attachmentController;
    }

    /**
     * Retrieves the number of attachments shown in the view.
     *
     * @return the number of attachments
     */
    public int getAttachmentCount() {
        // 0 until the first mutating call, since the adapter is created lazily.
        return adapter != null ? adapter.getCount() : 0;
    }

    /**
     * Builds the header summary: the attachment count text and the formatted total size.
     *
     * @return the count text followed by the size text
     */
    public String[] getAttachmentSummaryInfo() {

        // The count is passed twice: once to pick the plural form and once as the format argument.
        return new String[] {
            getResources().getQuantityString(Plurals.attachment_count, getAttachmentCount(), getAttachmentCount()),
            AttachmentUtils.formatSize(getContext(), adapter != null ? adapter.getTotalSize() : 0)
        };

    }


    /**
     * Retrieves the attachments currently shown in the view.
     *
     * @return a list of attachments
     */
    public List<MessageAttachmentValue> getAttachments() {
        // Returns null, not an empty list, before an adapter exists, so callers must check for
        // null.
        return adapter == null ? null : adapter.getAttachments();
    }

    /**
     * Retrieves the desired image scale for all images previewed.
     *
     * @return an integer value for the attachment scale size
     */
    public int getImageScale() {
        // 0 before an adapter exists.
        return adapter == null ? 0 : adapter.sizeIndex;
    }

    /**
     * Retrieves the number of rows to be shown in the view.
     *
     * @return the number of rows (when measured) before the view becomes scrollable
     */
    public int getMaxRows() {
        return maxRows;
    }

    /**
     * Retrieves the flag that indicates if the user chose send and close the viewer.
     *
     * @return true when the send-and-close flag is set
     */
    public boolean getSendClickedAndCloseScreen() {
        return sendClickedAndCloseScreen.get();
    }

    /**
     * Returns the messaging service to be used for all attachment operations.
     *
     * @return the messaging service handling attachment operations
     */
    public AttachmentService getService() {
        return service;
    }

    /**
     * Adds a previously attached file to the view.
     *
     * @param attachments the list of value entries to be shown
     */
    public void setAttachments(final List<MessageAttachmentValue> attachments) {
        ensureAdapter();
        adapter.addPreloadedAttachments(attachments);
    }

    /**
     * Adds a collection of Uris representing attachments, i.e. files or data items.
     *
     * @param uris the list of uri's to attach.
     */
    public void addAttachmentUris(final List<Uri> uris) {
        ensureAdapter();
        adapter.addUris(uris);
    }

    /**
     * Adds a listener to handle the attachment view changes.
     *
     * @param listener the listener to notify of attachment changes
     */
    public void setAttachmentListener(final AttachmentChangeListener listener) {
        ensureAdapter();
        adapter.addListener(listener);
    }

    /**
     * Returns the adapter's value for the attachment at the given position.
     *
     * @param position the position in the adapter for the desired attachment
     * @return the adapter's value, or 0 when there is no adapter.
     */
    public int getAttachmentStatus(final int position) {
        if (adapter == null) {
            return 0;
        }
        return adapter.getTotalSizeAt(position);
    }

    /**
     * Cancels the adapter's pending size tasks.
     */
    public void refreshAttachments() {
        if (adapter != null) {
            adapter.cancelSizeTasks();
        }
    }

    /**
     * Removes all attachments shown in the view.
     */
    public void clearAttachments() {
        ensureAdapter();
        adapter.clearAttachments();
    }

    /**
     * Clears the adapter's selection, if an adapter is set.
     */
    public void refreshDisplay() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    /**
     * Replaces ListView's measured height with the adapter's, but only when the adapter is an
     * AttachmentListAdapter.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof AttachmentListAdapter) {
            setMeasuredDimension(getMeasuredWidth(), ((AttachmentListAdapter) adapter)
                    .measureHeight(widthSpec, heightSpec));
        }
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The cast assumes the state was produced by this class's onSaveInstanceState.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // If no controller is attached at restore time, the saved URI is dropped. The controller
        // must therefore be set before state restoration to receive it.
        if (attachmentController != null) {
            attachmentController.setAttachmentUri(savedState.attachmentUri);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable parcelable = super.onSaveInstanceState();
        final SavedState state = new SavedState(parcelable);
        // Without a controller, null is saved. Parcel.writeString accepts null, and readString
        // returns it as null.
        state.attachmentUri = attachmentController != null ? attachmentController.getAttachmentUri() : null;
        return state;
    }


    /**
     * Reloads the thumbnails for the attachments.
     */
    public void refreshLayout() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * @return true when the view may be edited by the user.
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Removes a particular attachment entry.
     *
     * @param attachment the entry to discard
     */
    public void removeAttachment(final MessageAttachmentValue attachment) {
        // Before any attachment has been added there is nothing to remove, so the call does
        // nothing.
        if (adapter == null) {
            return;
        }
        adapter.sendToController(attachment);
    }

    /**
     * Informs the caller that user intent while clicking an attachment.
     *
     * @param id the attachment in focus
     */
    public void notifyAttachmentClicked(final long id) {
        if (callback != null) {
            callback.onAttachmentIdClicked(id);
        }
    }

    /**
     * Sets the controller that enables the view to process messaging events.
     *
     * @param controller the controller to use
     */
    public void setAttachmentController(final AttachmentController controller) {
        attachmentController = controller;
    }

    /**
     * Sets the callback that will respond to user actions.
     *
     * @param callback the callback to notify
     */
    public void setCallBack(final AttachmentListCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets whether this view may be edited by the user.
     *
     * @param editable indicates if the view may be edited
     */
    void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Defines the desired scale for image previews.
     *
     * @param scale an integer index for the desired preview scale
     */
    public void setImageScale(final int scale) {

        // A scale set before an adapter exists is discarded here. AttachmentView keeps its own
        // copy until the list is ready.
        if (adapter == null) {
            return;
        }

        adapter.setSizeIndex(scale);
    }

    /**
     * Provides a way to inform the view of a previously selected attachment.
     *
     * @param id the id of the attachment that was previously selected
     */
    public void setLastAttachmentIdClicked(final long id) {
        if (adapter != null) {
            adapter.setSelectedAttachmentId(id);
        }
    }

    /**
     * When measured, controls how many entries should be displayed before making the view
     * scrollable.
     *
     * @param rows the determine the view height prior to scrolling.
     */
    void setRows(final int rows) {
        this.maxRows = rows;
    }

    /**
     * Sets the indicator that the user chose to send and close the screen. Adding or clearing
     * attachments resets it.
     *
     * @param canSend the new value of the indicator
     */
    public void setSendClickedAndCloseScreen(final boolean canSend) {
        sendClickedAndCloseScreen.set(canSend);
    }

    /**
     * Sets the messaging service to be used for all attachment operations.
     *
     * @param service the messaging service handling attachment operations
     */
    public void setService(final AttachmentService service) {
        this.service = service;
        if (adapter != null) {
            adapter.forwardEvent(service);
        }
    }

    /**
     * Informs the caller that user intent while clicking an attachment.
     *
     * @param value the attachment entry in focus
     */
    public void notifyAttachmentValueClicked(final MessageAttachmentValue value) {
        if (callback != null) {
            callback.onAttachmentValueClicked(value);
        }
    }

    /**
     * Attempts to show a particular entry in a pre-loaded attachment list.
     */
    public void setAttachmentFilter(final String aUri) {
        if (adapter != null) {
            adapter.viewAttachmentByUri(aUri);
        }
    }

    /**
     * Resets the adapter's controller, if an adapter is set.
     */
    public void releaseResources() {
        if (adapter != null) {
            adapter.resetController();
        }
    }

    /**
     * Indicates whether at least one entry uses a large image.
     *
     * @return the indication that at least one entry uses a large photo.
     */
    public boolean hasPendingChanges() {
        return adapter == null ? false : adapter.hasLargeImage();
    }

    /**
     * Refreshes the size labels of the attachments, if an adapter is set.
     */
    public void clearSelectedAttachments() {
        if (adapter == null) {
            return;
        }
        adapter.refreshSizeLabels();
    }

    /**
     * Ensures that the adapter is ready prior to using it. If the adapter has not been set, it will
     * be set.
     */
    private void ensureAdapter() {
        // Every path that changes the list or its listeners clears the send-and-close flag first.
        if (getSendClickedAndCloseScreen()) {
            setSendClickedAndCloseScreen(false);
        }

        if (adapter == null) {
            // Created on the first mutating call. setAdapter below accepts it because it is an
            // AttachmentListAdapter.
            adapter = new AttachmentListAdapter(this);
            setAdapter(adapter);
            if (service != null) {
                adapter.forwardEvent(service);
            }
        }
    }

    /**
     * Sets the adapter, accepting only an {@link AttachmentListAdapter}; any other adapter is ignored.
     *
     * @param aAdapter the adapter to use.
     */
    @Override
    public void setAdapter(ListAdapter aAdapter) {
        // Other adapter types are ignored silently, so getAdapter() only ever yields an
        // AttachmentListAdapter or null.
        if (aAdapter instanceof AttachmentListAdapter) {
            super.setAdapter(aAdapter);
        }
    }

    /**
     * Holds ListView's own saved state plus the controller's attachment URI.
     */
    static class SavedState extends BaseSavedState {
        private String attachmentUri;

        /**
         * Required by Parcelable so the framework can rebuild SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public String toString() {
            return "AttachmentListView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " mAttachmentUriForSave=" + attachmentUri
                    + "}";
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The write order must match SavedState(Parcel): parent fields first, then the URI
            // string.
            out.writeString(attachmentUri);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            attachmentUri = in.readString();
        }
    }
}
