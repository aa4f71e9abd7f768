/*
 * Lists a contact's email addresses with their type labels and reports the tapped row's position
 * to the host activity. The three arrays arrive as arguments and are read by index, so row i pairs
 * address i with type i and label i. The host activity must implement EmailSelectionListener,
 * which is checked in onAttach.
 */
package com.garrobex.hub.calllog;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrobex.hub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment to show a picker for contact email addresses.
 */
public class EmailChoiceFragment extends ListFragment {

    public interface EmailSelectionListener {
        void onEmailSelected(int position);
    }

    /**
     * Parallel to mapViewIds: each key's value is bound to the view whose id sits at the same
     * index.
     */
    private static final String[] mapKeys = new String[]{
            "iconID", "emailAddress", "typeLabel"};

    private static final int[] mapViewIds = new int[]{
            R.id.iconImage, android.R.id.text1, android.R.id.text2};

    private EmailSelectionListener listener;

    public EmailChoiceFragment() {
        // Required empty public constructor
    }

    /**
     * The arrays go into the arguments bundle, so a fragment the framework recreates gets the same
     * data.
     */
    public static EmailChoiceFragment newInstance(String[] emailAddresses, int[] emailTypes, String[] customLabels) {
        EmailChoiceFragment fragment = new EmailChoiceFragment();
        Bundle args = new Bundle();
        args.putStringArray("emailAddresses", emailAddresses);
        args.putIntArray("emailTypes", emailTypes);
        args.putStringArray("customLabels", customLabels);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that doesn't implement the listener fails here at attach rather than on the first
        // tap.
        try {
            listener = (EmailSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String emailAddresses[] = null;
        int emailTypes[] = null;
        String customLabels[] = null;

        if (getArguments() != null) {
            emailAddresses = getArguments().getStringArray("emailAddresses");
            emailTypes = getArguments().getIntArray("emailTypes");
            customLabels = getArguments().getStringArray("customLabels");
        }

        ArrayList<Map<String, Object>> mapDataList;

        // All three arrays must be present and the same length; otherwise the list is empty. For
        // example, 2 addresses with 1 type show no rows.
        if (emailAddresses != null && emailTypes != null && customLabels != null && emailTypes.length == emailAddresses.length && customLabels.length == emailAddresses.length) {
            mapDataList = new ArrayList<>(emailAddresses.length);
            int index = 0;
            for (String emailAddress : emailAddresses) {
                int emailType = emailTypes[index];
                String emailLabel = customLabels[index];
                // Gives the platform's label for the type, or the custom label when the type is
                // the custom one.
                CharSequence emailTypeLabel = ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), emailType, emailLabel);
                Map<String, Object> mapData = new HashMap<>();
                mapData.put("iconID", R.drawable.calllog_ic_action_new_event);
                mapData.put("emailAddress", emailAddress);
                mapData.put("typeLabel", emailTypeLabel.toString());
                mapDataList.add(mapData);
                index++;
            }

        } else {
            mapDataList = new ArrayList<>();
        }

        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), mapDataList, R.layout.calllog_standard_list_item,
                mapKeys, mapViewIds);
        setListAdapter(simpleAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment can't call into its old activity; onListItemClick checks
        // it for null.
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (listener != null) {
            listener.onEmailSelected(position);
        }
    }
}
