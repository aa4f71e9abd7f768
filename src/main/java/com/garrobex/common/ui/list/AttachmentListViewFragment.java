/*
 * Fragment that hosts an AttachmentView and keeps a handle on its inner AttachmentListView. The
 * editable flag and row limit can come from layout attributes in onInflate, from arguments in
 * setArguments or from saved state in onCreate, and whichever runs last wins; attachments and
 * image scale come only from the last two. onCreateView builds the view from these stored values
 * and opens it expanded, and onDestroyView frees the list's adapter resources.
 */
package com.garrobex.common.ui.list;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.common.ui.R;
import com.garrobex.message.service.MessageAttachmentValue;

import java.util.ArrayList;
import java.util.List;

public class AttachmentListViewFragment extends Fragment {

    /**
     * These keys serve both the arguments bundle and the saved-state bundle, so either kind of
     * bundle can feed setArguments or onCreate.
     */
    public static final String KEY_EDITABLE = "Editable";
    public static final String KEY_MAX_ROWS = "MaxRows";
    public static final String KEY_ATTACHMENT_ENTRIES = "AttachmentEntries";
    public static final String KEY_IMAGE_ATTACHMENT_SCALE = "ImageAttachmentScale";

    private boolean editable;
    private int maxRows = AttachmentListView.DEFAULT_MAX_ROWS;
    private AttachmentListView attachmentListView;
    private List<MessageAttachmentValue> attachments;
    private int imageScale = 0;

    /**
     * Layout attributes kept from onInflate and passed to the AttachmentView constructor; null
     * when the fragment is added in code.
     */
    AttributeSet attributes;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        attributes = attrs;
        TypedArray attr = activity
                .obtainStyledAttributes(attrs, R.styleable.AttachmentListViewAttrs);

        try {
            editable = attr.getBoolean(R.styleable.AttachmentListViewAttrs_editable, false);
            maxRows = attr.getInteger(R.styleable.AttachmentListViewAttrs_maxRows,
                    AttachmentListView.DEFAULT_MAX_ROWS);
        } finally {
            attr.recycle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_EDITABLE, editable);
        outState.putInt(KEY_MAX_ROWS, maxRows);
        // Attachments and scale are saved only when the list holds at least one; the cast requires
        // the returned list to be an ArrayList.
        List<MessageAttachmentValue> attachmentValues = attachmentListView.getAttachments();
        if (attachmentValues != null && attachmentValues.size() > 0) {
            outState.putParcelableArrayList(KEY_ATTACHMENT_ENTRIES, (ArrayList) attachmentValues);
            outState.putInt(KEY_IMAGE_ATTACHMENT_SCALE, attachmentListView.getImageScale());
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            editable = args.getBoolean(KEY_EDITABLE);
            // Missing keys give false, the default row count and a scale of 0, and leave
            // attachments null.
            maxRows = args.getInt(KEY_MAX_ROWS, AttachmentListView.DEFAULT_MAX_ROWS);
            attachments = args.getParcelableArrayList(KEY_ATTACHMENT_ENTRIES);
            imageScale = args.getInt(KEY_IMAGE_ATTACHMENT_SCALE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            editable = savedInstanceState.getBoolean(KEY_EDITABLE);
            maxRows = savedInstanceState.getInt(KEY_MAX_ROWS, AttachmentListView.DEFAULT_MAX_ROWS);
            attachments = savedInstanceState.getParcelableArrayList(KEY_ATTACHMENT_ENTRIES);
            imageScale = savedInstanceState.getInt(KEY_IMAGE_ATTACHMENT_SCALE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view reads editable and maxRows from the same attributes that onInflate read.
        AttachmentView rootView = (AttachmentView) new AttachmentView(getActivity(), attributes);
        attachmentListView = (AttachmentListView)
                rootView.findViewById(R.id.attachment_list_view);

        // Editable and row count from arguments or saved state are pushed only when there are no
        // layout attributes. A fragment from a layout has its view's onFinishInflate called by the
        // inflater; one added in code calls it here, so the view registers for the list's changes.
        if (attributes == null) {
            rootView.onFinishInflate();
            attachmentListView.setEditable(editable);
            attachmentListView.setRows(maxRows);
        }
        // A null or empty list leaves the view untouched; restored attachments go through
        // setAttachments so the summary text is updated.
        if (attachments != null && attachments.size() > 0) {
            rootView.setAttachments(attachments);
            rootView.setImageScale(imageScale);
        }
        // Applied after the attachments so visibility reflects the final count.
        rootView.setState(AttachmentView.ViewState.EXPAND);

        return rootView;
    }

    public AttachmentListView getAttachmentListView() {
        return attachmentListView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Each onCreateView builds a new view and list, so the old list's adapter is released
        // here.
        attachmentListView.releaseResources();
    }
}
