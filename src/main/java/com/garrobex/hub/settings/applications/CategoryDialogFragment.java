package com.garrobex.hub.settings.applications;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.garrobex.hub.R;

/**
 * Asks for the category under which a picked app is added as a generic account; the chosen
 * index goes to the companion with the package (InstalledAppsAdapter.addGenericPackage).
 */
public class CategoryDialogFragment extends DialogFragment {

    static CategoryDialogFragment newInstance(final String label, final String packageName) {
        final Bundle args = new Bundle();
        args.putString("label", label);
        args.putString("package_name", packageName);
        final CategoryDialogFragment fragment = new CategoryDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("label"))
                .setItems(R.array.installed_app_categories, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        InstalledAppsAdapter.addGenericPackage(getActivity(), args.getString("package_name"), which);
                        getActivity().finish();
                    }
                })
                .create();
    }
}
