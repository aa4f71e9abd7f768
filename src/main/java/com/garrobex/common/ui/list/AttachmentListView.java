/*
 * A list of message attachments backed by an AttachmentAdapter that this view creates on first
 * need and that most methods delegate to. Calls that add attachments, set the image scale or
 * register change listeners create the adapter first. Most other calls return null, zero or false,
 * or do nothing, while no adapter exists. A touch listener lets the list scroll inside a scrolling
 * parent once it holds more attachments than maxRows. Selections go to one AttachmentListener, and
 * the controller's pending save URI is carried across recreation through SavedState.
 */
package com.garrobex.common.ui.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garrobex.common.ui.R;
import com.garrobex.common.ui.util.AttachmentSizeFormatter;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessagingService;

import java.util.List;

public class AttachmentListView extends ListView {

    /**
     * Used for maxRows when the layout gives no maxRows attribute; the fragment and the container
     * view fall back to the same value.
     */
    public static final int DEFAULT_MAX_ROWS = 3;
    private AttachmentAdapter attachmentAdapter;
    /**
     * Kept only for getService; nothing in this class reads it.
     */
    private MessagingService messagingService = null;
    /**
     * Row limit from the maxRows attribute or from setRows; only the touch listener reads it, on
     * each event, so a change applies to the next gesture.
     */
    private int maxRows;
    private boolean editable;
    private AttachmentController attachmentController;
    /**
     * Y of the last DOWN, or of the MOVE that last checked direction, used to tell which way the
     * finger is going.
     */
    private float lastTouchY;
    /**
     * Set once a MOVE finds the list able to scroll; later MOVEs skip the direction check until UP
     * clears it.
     */
    private boolean scrolling;
    private AttachmentListener listener;

    public AttachmentListView(Context context) {
        this(context, null);
    }

    public AttachmentListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray is recycled in finally, so it is released even if a lookup throws.
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.AttachmentListViewAttrs);

        try {
            editable = attributes.getBoolean(R.styleable.AttachmentListViewAttrs_editable, false);
            maxRows = attributes.getInteger(R.styleable.AttachmentListViewAttrs_maxRows,
                    DEFAULT_MAX_ROWS);
        } finally {
            attributes.recycle();
        }
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View listView, MotionEvent event) {
                // Nested scrolling applies only while the adapter holds more attachments than
                // maxRows, for example four against the default of three; otherwise the parent may
                // always intercept.
                if (attachmentAdapter != null &&
                        attachmentAdapter.getAttachments().size() > maxRows) {
                    // Perform scrolling of the inner list in the attachment view.
                    final int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            scrolling = false;
                            listView.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!scrolling) {
                                float newY = event.getY();
                                // A finger moving up, say from Y 300 to 280, pulls the content
                                // down, so canScrollList(1) asks whether the list can move further
                                // down; -1 asks the opposite.
                                boolean scrollingUp = newY < lastTouchY;

                                lastTouchY = newY;

                                scrolling = canScrollList(scrollingUp ? 1 : -1);
                                // While the list can still scroll that way, the parent is told not
                                // to steal the gesture; at either end the parent may take over and
                                // scroll itself.
                                listView.getParent().requestDisallowInterceptTouchEvent(scrolling);
                            }
                            break;
                    }
                } else {
                    listView.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning true skips the view's own touch handling, so the event is passed to
                // onTouchEvent by hand to keep normal list scrolling and row clicks.
                listView.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Package-private; the container view and the fragment call these to replace the attribute
     * values after inflation.
     */
    void setEditable(boolean editable) {
        this.editable = editable;
    }

    void setRows(int rows) {
        maxRows = rows;
    }

    public boolean isEditable() {
        return editable;
    }

    public int getMaxRows() {
        return maxRows;
    }


    public void addAttachments(List<MessageAttachmentValue> attachments) {
        ensureAdapter();
        attachmentAdapter.addAttachments(attachments);
    }

    public void addAttachmentUris(List<Uri> uris) {
        ensureAdapter();
        attachmentAdapter.addAttachmentUris(uris);
    }

    public List<MessageAttachmentValue> getAttachments(){
        // Returns null, not an empty list, until an adapter exists.
        return (attachmentAdapter == null) ? null : attachmentAdapter.getAttachments();
    }

    public int getImageScale(){
        return (attachmentAdapter == null) ? 0 : attachmentAdapter.mImageScale;
    }

    public void setImageScale(int scale){
        ensureAdapter();
        attachmentAdapter.setImageScale(scale);
    }

    public boolean hasAttachments(){
        return (attachmentAdapter == null) ? false : attachmentAdapter.hasAttachments();
    }

    public int getAttachmentStateAt(int pos) {
        // The adapter must already exist, that is, an adding or setter call must have run, since
        // there is no null check here.
        return attachmentAdapter.getAttachmentStateAt(pos);
    }

    public void clearAttachments() {
        if (attachmentAdapter != null) {
            attachmentAdapter.clearAttachments();
        }
    }

    public void addAttachmentUri(Uri uri) {
        ensureAdapter();
        attachmentAdapter.addAttachmentUri(uri);
    }

    public void refreshAttachments() {
        ensureAdapter();
        attachmentAdapter.refreshAttachments();
    }

    public void addAttachment(MessageAttachmentValue attachment) {
        ensureAdapter();
        // Hands the attachment to the adapter's downloadAttachment, not to an add method.
        attachmentAdapter.downloadAttachment(attachment);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter type is dropped without error; only AttachmentAdapter instances reach
        // the ListView.
        if (adapter instanceof AttachmentAdapter) {
            super.setAdapter(adapter);
        }
    }

    public void setService(MessagingService messagingService) {
        this.messagingService = messagingService;
    }

    public MessagingService getService() {
        return messagingService;
    }

    public int getAttachmentCount() {
        int count = 0;
        if (attachmentAdapter != null) {
            count = attachmentAdapter.getCount();
        }
        return count;
    }

    public void refreshAdapter() {
        if (attachmentAdapter != null) {
            attachmentAdapter.refresh();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call lets ListView record a measurement; when an AttachmentAdapter is set, the
        // height is then replaced by the adapter's own computation.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ListAdapter adapter = getAdapter();

        if (adapter instanceof AttachmentAdapter) {
            setMeasuredDimension(widthMeasureSpec,
                    ((AttachmentAdapter) adapter).measureHeight(widthMeasureSpec, heightMeasureSpec));
        }
    }

    /**
     * Creates the adapter once and binds it through setAdapter, which accepts it because of its
     * type; later calls reuse the same instance.
     */
    private void ensureAdapter() {
        if (attachmentAdapter == null) {
            attachmentAdapter = new AttachmentAdapter(this);
            setAdapter(attachmentAdapter);
        }
    }

    public void addAttachmentChangeListener(AttachmentChangeListener listener) {
        ensureAdapter();
        attachmentAdapter.addAttachmentChangeListener(listener);
    }

    public void removeAttachmentChangeListener(AttachmentChangeListener listener) {
        ensureAdapter();
        attachmentAdapter.removeAttachmentChangeListener(listener);
    }

    public void releaseResources() {
        if (attachmentAdapter != null) {
            attachmentAdapter.releaseResources();
        }
    }

    public String[] getAttachmentSummaryInfo() {
        ensureAdapter();
        String[] summaryInfo = new String[2];
        // Index 0 is the plural count phrase, with the count used both to pick the plural form and
        // as its format argument, so three attachments yield the plural form filled with 3; index
        // 1 is the adapter's total size formatted for display.
        summaryInfo[0] = getResources().getQuantityString(R.plurals.commonui_attachment_count,
                attachmentAdapter.getCount(), attachmentAdapter.getCount());
        summaryInfo[1] = AttachmentSizeFormatter.formatSize(getContext(),
                attachmentAdapter.getTotalSize());
        return summaryInfo;
    }

    public AttachmentController getAttachmentController() {
        return attachmentController;
    }

    public void setAttachmentController(AttachmentController attachmentController) {
        this.attachmentController = attachmentController;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Apart from the ListView's own state, only the controller's pending save URI is kept;
        // attachments themselves are not stored here.
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        savedState.attachmentUriForSave = (attachmentController != null ?
                attachmentController.getAttachmentUriForSave() : null);
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcel) {
        // The cast requires the parcel to come from onSaveInstanceState above; if no controller is
        // set yet, the restored URI is dropped.
        SavedState savedState = (SavedState) parcel;
        super.onRestoreInstanceState(savedState.getSuperState());
        if (attachmentController != null) {
            attachmentController.restoreAttachmentUriForSave(savedState.attachmentUriForSave);
        }
    }

    /**
     * These forward selections to the single listener from setCallBack; with none set they do
     * nothing.
     */
    public void notifyAttachmentSelected(MessageAttachmentValue attachment) {
        if (listener != null) {
            listener.onAttachmentSelected(attachment);
        }
    }

    public void notifyAttachmentIdSelected(long attachmentId) {
        if (listener != null) {
            listener.onAttachmentIdSelected(attachmentId);
        }
    }

    public void setLastAttachmentIdClicked (long attachmentId) {
        if (attachmentAdapter != null) {
            attachmentAdapter.setLastAttachmentIdClicked(attachmentId);
        }
    }

    public void setCallBack(AttachmentListener listener){
        this.listener = listener;
    }

    public interface AttachmentListener {

        public void onAttachmentSelected(MessageAttachmentValue attachmentItem);

        public void onAttachmentIdSelected(long attachmentId);
    }

    /**
     * Parcelable state holding the ListView's super state plus one nullable string.
     */
    static class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private String attachmentUriForSave;

        SavedState(Parcelable parcelable) {
            super(parcelable);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            // Must read in the order writeToParcel writes: super state first, then the string.
            attachmentUriForSave = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(attachmentUriForSave);
        }

        @Override
        public String toString() {
            return "AttachmentListView.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " mAttachmentUriForSave=" + attachmentUriForSave + "}";
        }
    }
}
