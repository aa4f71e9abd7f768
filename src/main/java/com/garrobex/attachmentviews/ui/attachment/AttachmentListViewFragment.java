package com.garrobex.attachmentviews.ui.attachment;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.message.service.MessageAttachmentValue;
import resources.Ids;
import resources.Styleables;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a {@link android.app.Fragment} to present a list of attachments. This wraps
 * the views and attachment list adapter so that they are created in the fragment lifecycle.
 */
public class AttachmentListViewFragment extends Fragment {

    /**
     * Refers to the internal attachment list view that is managed in this fragment.
     */
    private AttachmentListView listView;

    /**
     * Holds the editable attribute, indicating if this view may be edited by the user.
     */
    private boolean editable;

    /**
     * Provides the number of attachments that is desired in the view prior to indicating that
     * the list should be scrollable in the placeholder.
     */
    private int maxRows = 3;

    /**
     * Provides the attachments to be present in the view.
     */
    private List<MessageAttachmentValue> attachmentEntries;

    /**
     * Provides the desired attachment scale for image thumbnails.
     */
    private int imageScale = 0;

    /**
     * Xml attributes used to inflate associated attachment fragment view. When they are
     * present, the editable and row settings are taken from them instead of being applied
     * to the list view when the view is created. These attributes are captured in the
     * {@link #onInflate(android.app.Activity, android.util.AttributeSet, android.os.Bundle)}
     * call.
     */
    AttributeSet attributes;

    /**
     * Retrieves the attachment list view instance that is managed by this fragment.
     *
     * @return the list view instance provisioned for this fragment.
     */
    public AttachmentListView getAttachmentListView() {
        return listView;
    }

    /**
     * Runs after setArguments and onInflate, so saved values override both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            editable = savedInstanceState.getBoolean("Editable");
            // Uses the same keys as onSaveInstanceState and setArguments. A missing MaxRows falls
            // back to 3, the others to false, null and 0.
            maxRows = savedInstanceState.getInt("MaxRows", 3);
            attachmentEntries = savedInstanceState
                    .getParcelableArrayList("AttachmentEntries");
            imageScale = savedInstanceState.getInt("ImageAttachmentScale");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflation attributes are passed through so AttachmentView can read editable and max
        // rows itself.
        final View view = new AttachmentView(getActivity(), attributes);

        listView = (AttachmentListView) view.findViewById(Ids.attachment_list);
        // Only a fragment without XML attributes pushes its fields into the list view. An inflated
        // fragment relies on the views reading the same attributes, and its inflater calls the
        // view's onFinishInflate; a fragment added in code calls it here.
        if (attributes == null) {
            ((AttachmentView) view).onFinishInflate();
            listView.setEditable(editable);
            listView.setRows(maxRows);
        }
        if (attachmentEntries != null && attachmentEntries.size() > 0) {

            ((AttachmentView)view).setAttachments(attachmentEntries);
            ((AttachmentView)view).setImageScale(imageScale);
        }
        ((AttachmentView)view).setState(AttachmentView.ViewState.EXPAND);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView has already assigned listView, so it is non-null here.
        listView.releaseResources();
    }

    @Override
    public void onInflate(Activity activity, AttributeSet aAttributes, Bundle savedInstanceState) {
        super.onInflate(activity, aAttributes, savedInstanceState);

        // Kept so that onCreateView can pass them to AttachmentView and skip applying fields.
        attributes = aAttributes;

        final TypedArray a = activity.obtainStyledAttributes(aAttributes, Styleables.attachment_view_attrs);
        try {
            editable = a.getBoolean(Styleables.attachment_view_editable, false);
            maxRows = a.getInteger(Styleables.attachment_view_max_rows, 3); // default to 3
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("Editable", editable);
        outState.putInt("MaxRows", maxRows);

        List<MessageAttachmentValue> attachments =
                listView != null ? listView.getAttachments() : attachmentEntries;
        int scale = listView != null ? listView.getImageScale() : imageScale;

        // Entries and scale are saved only for a non-empty list. An empty list restores with
        // attachmentEntries null and scale 0.
        if (attachments != null && attachments.size() > 0) {
            outState.putParcelableArrayList("AttachmentEntries",
                    (ArrayList<? extends Parcelable>) attachments);
            outState.putInt("ImageAttachmentScale", scale);
        }
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);

        // Same keys and defaults as the saved-state bundle in onCreate.
        if (arguments != null) {
            editable = arguments.getBoolean("Editable");
            maxRows = arguments.getInt("MaxRows", 3);
            attachmentEntries = arguments.getParcelableArrayList("AttachmentEntries");
            imageScale = arguments.getInt("ImageAttachmentScale");
        }
    }
}
