package com.garrobex.hub.settings.applications;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.hub.R;

import java.util.ArrayList;
import java.util.SortedSet;

import app.device.AccountRefreshConstants;

public class InstalledAppsAdapter extends BaseAdapter {
    private ArrayList<AppListItem> items;
    private LayoutInflater inflater;
    private InstalledApplicationsListActivity activity;

    InstalledAppsAdapter(final InstalledApplicationsListActivity context, final SortedSet<AppListItem> items) {
        // Cache the LayoutInflater to avoid asking for a new one each time.
        inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>(items);
        activity = context;
    }

    /**
     * Add this packagename as a "generic" package.
     * @param context context to send the broadcast from
     * @param packageName package to add to list
     * @param defaultCategoryIndex the default category index for the package
     */
    static void addGenericPackage(final Activity context, final String packageName, final int defaultCategoryIndex) {
        final Intent intent = new Intent();
        intent.setComponent(AccountRefreshConstants.accountRefreshReceiver);
        intent.putExtra("EXTRA_PACKAGE_NAME", packageName);
        intent.putExtra("EXTRA_APP_CATEGORY", defaultCategoryIndex);
        intent.setAction("com.garrobex.bbsis.ACTION_ADD_GENERIC_PACKAGE");
        context.sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    // Method that shows the category selection dialog.
    private void showCategoryDialog(final String label, final String packageName) {
        CategoryDialogFragment dialog = CategoryDialogFragment.newInstance(label, packageName);
        dialog.show(activity.getSupportFragmentManager(), "categories");
    }

    @Override
    public AppListItem getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup container) {
        // First get the data item for this position.  Remember that the list items can be re-used
        // so we have to ensure that the view is fully-recycled when we use it.
        final AppListItem item = getItem(position);

        View rowView = convertView;
        ViewHolder clickHolder = null;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.installed_applications_list_item, container, false);
            // Use the view holder pattern to avoid looking up the view on each repeated use.  Caches
            // the references to avoid more complicated calculations.
            clickHolder = new ViewHolder();
            clickHolder.rowView = rowView.findViewById(R.id.list_item);
            clickHolder.icon = rowView.findViewById(R.id.app_icon);
            clickHolder.title = rowView.findViewById(R.id.title);
            clickHolder.position = position;
            clickHolder.packageName = item.packageName;
            final ViewHolder cH = clickHolder;
            clickHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    InstalledAppsAdapter.this.showCategoryDialog(cH.label, cH.packageName);
                }
            });
            rowView.setTag(clickHolder);
        } else {
            // Get the ViewHolder back to allow us to only find the view once.
            clickHolder = (ViewHolder) convertView.getTag();
        }
        if (clickHolder != null) {
            // Ensure the text and icon is setup correctly.
            if (!TextUtils.isEmpty(item.label)) {
                clickHolder.title.setText(item.label);
                clickHolder.title.setVisibility(View.VISIBLE);
            } else {
                clickHolder.title.setVisibility(View.GONE);
            }

            clickHolder.icon.setImageDrawable(item.icon);
            // It is critical that we update the position and the package name on each reuse since
            // we have no way of knowing which item this view will get reused for.
            clickHolder.position = position;
            clickHolder.packageName = item.packageName;
            clickHolder.label = item.label;
        }

        return rowView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        String packageName;
        int position;
        View rowView;
        String label;
    }
}
