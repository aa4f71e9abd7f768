package com.garrobex.emailviews.ui.browse;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.attachmentviews.ui.attachment.AttachmentController;
import com.garrobex.attachmentviews.ui.attachment.AttachmentListView;
import com.garrobex.emailviews.Address;
import com.garrobex.message.service.CategoryValue;

import app.attachment.AttachmentService;
import app.conversation.AccountHolder;
import app.conversation.ConversationMessage;
import app.resources.IdsMain;
import app.resources.PhotoSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Header of one message: sender, subject and date, with the message's attachment list.
 */
public class MessageHeaderView extends LinearLayout {

    /** What a header asks of its host: the messaging service and the cached inline images. */
    public interface MessageHeaderCallbacks {
        AttachmentService getMessagingService();
        HashMap<Integer, Bitmap> getCachedImages();
    }

    /** Callbacks of the conversation view: a message expanded or collapsed, its state, its banner. */
    public interface HeaderCallbacks extends MessageHeaderCallbacks {
        void setMessageExpanded(ConversationViewAdapter.MessageItem item, MessageHeaderView view, int newSpacerHeight);
        void setMessageStateFlag(ConversationViewAdapter.MessageItem item, int flag, boolean set);
        void onHeaderSpacerChanged(ConversationViewAdapter.MessageItem item, int newSpacerHeight);
        void showBannerView();
        void hideBannerView(boolean enabled);
        void onExternalImagesAllowed();
    }

    /** Shared by every header: whether the details and recipients are shown. */
    public static boolean detailsExpanded;
    public static boolean recipientsExpanded;
    public static boolean sDetailsExpanded;
    public static boolean sAttachmentsExpanded;

    public boolean signatureCollapsed = true;

    private TextView senderView;
    private TextView subjectView;
    private TextView dateView;
    private AttachmentListView attachmentListView;

    private ConversationViewAdapter.MessageItem item;
    private AccountHolder accountHolder;
    private AttachmentController attachmentController;
    private Map<String, Address> addressMap;
    private PhotoSource contactInfoSource;
    private Object callbacks;
    private boolean expandable = true;
    private boolean viewOnlyMode;
    private boolean imageShown;
    private int attachmentViewState = -1;
    private long lastAttachmentIdClicked = -1L;
    private List<CategoryValue> categories;

    public MessageHeaderView(Context context) {
        this(context, null);
    }

    public MessageHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        senderView = findViewById(IdsMain.SENDER);
        subjectView = findViewById(IdsMain.SUBJECT);
        dateView = findViewById(IdsMain.DATE);
        attachmentListView = findViewById(IdsMain.attachment_list);
        // a tap on the header opens a collapsed message and collapses an open one
        setOnClickListener(v -> toggleExpansion());
    }

    public void initialize(AccountHolder accountHolder, AttachmentController attachmentController,
            Map<String, Address> addressMap) {
        this.accountHolder = accountHolder;
        this.attachmentController = attachmentController;
        attachmentListView.setAttachmentController(attachmentController);
        this.addressMap = addressMap;
    }

    public void setCallbacks(MessageHeaderCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setContactInfoSource(PhotoSource contactInfoSource) {
        this.contactInfoSource = contactInfoSource;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setViewOnlyMode(boolean viewOnlyMode) {
        this.viewOnlyMode = viewOnlyMode;
    }

    public void setAttachmentListCallbacks(AttachmentListView.AttachmentListCallback callback) {
        if (attachmentListView != null) {
            attachmentListView.setCallBack(callback);
        }
    }

    public AttachmentListView getAttachmentListView() {
        return attachmentListView;
    }

    public void bind(ConversationViewAdapter.MessageItem item, boolean hideFade) {
        this.item = item;
        imageShown = item.isCollapsed();
        refresh();
        // The message's attachments (inline ones filtered out) in the header's list.
        if (attachmentListView != null && item.getMessage() != null) {
            attachmentListView.clearAttachments();
            attachmentListView.setAttachments(item.getMessage().getAttachments());
            attachmentListView.setService(((MessageHeaderCallbacks) callbacks).getMessagingService());
        }
    }

    /** Shows the bound message's sender, subject and date again. */
    public void refresh() {
        if (item == null || item.getMessage() == null) {
            return;
        }
        final ConversationMessage message = item.getMessage();
        setText(senderView, TextUtils.isEmpty(message.sender) ? message.senderAddress : message.sender);
        setText(subjectView, message.subject);
        setText(dateView, item.getDisplayDate());
        updateRecipients();
    }

    /** Shows the sender's address under its display name when the address map knows it. */
    public void updateRecipients() {
        if (item == null || item.getMessage() == null || senderView == null || addressMap == null) {
            return;
        }
        final ConversationMessage message = item.getMessage();
        final Address address = message.senderAddress == null ? null : addressMap.get(message.senderAddress);
        if (address != null && TextUtils.isEmpty(message.sender)) {
            senderView.setText(address.getAddress());
        }
    }

    private static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public boolean isExpanded() {
        return item != null && !item.isCollapsed();
    }

    /** Collapses an expanded message or expands a collapsed one (when it can be expanded). */
    public void toggleExpansion() {
        if (item == null || !expandable) {
            return;
        }
        item.setCollapsed(isExpanded());
        if (callbacks instanceof HeaderCallbacks) {
            ((HeaderCallbacks) callbacks).setMessageExpanded(item, this, getHeight());
        }
    }

    public void setCategories(List<CategoryValue> categories) {
        this.categories = categories;
    }

    public boolean isImageShown() {
        return imageShown;
    }

    public int getAttachmentViewState() {
        return attachmentViewState;
    }

    public void setAttachmentViewState(int attachmentViewState) {
        this.attachmentViewState = attachmentViewState;
    }

    public long getLastAttachmentIdClicked() {
        return lastAttachmentIdClicked;
    }

    public void setLastAttachmentIdClicked(long lastAttachmentIdClicked) {
        this.lastAttachmentIdClicked = lastAttachmentIdClicked;
    }

    /** Clears what was shown for the previous message. */
    public void reset() {
        item = null;
        setText(senderView, null);
        setText(subjectView, null);
        setText(dateView, null);
    }

    public void unbind() {
        item = null;
    }

    /** Lets go of the item only when it is the one this view shows. */
    public void unbind(ConversationViewAdapter.MessageItem item) {
        if (this.item == item) {
            unbind();
        }
    }
}
