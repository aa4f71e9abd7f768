/*
 * Feeds a list view with launch targets built from the HubAccounts model, optionally widened with
 * every activity the package manager resolves for the intent and then narrowed by a ListFilter.
 * The target list is built lazily on the first getCount or getItem call, and is rebuilt whenever
 * the model reports a change or a new filter is set while a list already exists. Each rebuild ends
 * with notifyDataSetChanged so that attached views redraw. Rows are inflated once and then reused
 * through a holder that caches their child views.
 */
package com.garrobex.widget.smartintentchooser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.launcher.LauncherItem;
import app.launcher.ListFilter;
import com.garrobex.hub.R.id;
import com.garrobex.hub.R.layout;

import java.util.ArrayList;
import java.util.List;

class ChooserAdapter extends BaseAdapter {
    private HubAccounts model;
    private Context context;
    private Intent intent;
    private ListFilter filter;
    private List<LauncherItem> targets;
    private boolean hardKeyboardShown;
    /**
     * Holds a drawable resource id, not a color value; zero means the divider keeps the background
     * from its layout.
     */
    private int iconBackgroundColor = 0;

    public ChooserAdapter(Context context, Intent intent, HubAccounts model, int bgColorResId) {
        this.context = context;
        this.intent = intent;
        this.model = model;

        // Any model change discards the targets and rebuilds them at once, even if the list was
        // never loaded.
        model.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloadTargets();
            }
        });

        iconBackgroundColor = bgColorResId;
        // Read once at construction, so package names appear only if a hardware keyboard was
        // exposed when this adapter was created.
        hardKeyboardShown = (context.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
    }

    private void ensureLoaded() {
        if (targets == null) {
            reloadTargets();
        }
    }

    private void reloadTargets() {
        // Cleared first so that, if building throws, the next ensureLoaded call tries again
        // instead of serving the old list.
        targets = null;

        TargetListBuilder builder = new TargetListBuilder(model, intent);
        builder.addModelTargets();

        // if filtering, also add supported applications...
        if (filter != null && filter.isFiltering()) {
            // Resolvable activities are added only while the filter reports that it is filtering,
            // so an idle filter or no filter shows model targets alone.
            PackageManager pm = context.getPackageManager();

            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo item : list) {
                builder.addResolveTarget(item);
            }
        }

        targets = builder.getTargets();

        // if there is a filter, apply it
        if (filter != null) {
            // A null result from the filter becomes an empty list, so getCount and getItem never
            // dereference null.
            targets = filter.filter(targets, intent);
            if (targets == null) {
                targets = new ArrayList<LauncherItem>(0);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Launches the target with the adapter's intent before returning it, and for a ContactTarget
     * that launch does nothing; a position outside the list throws from List.get.
     */
    public LauncherItem getTarget(int position) {
        LauncherItem target = (LauncherItem)getItem(position);
        target.launch(context, intent);
        return target;
    }

    /**
     * Returns the live list, which is null before the first load and is replaced, not modified, on
     * each reload.
     */
    List<LauncherItem> getTargets() {
        return targets;
    }

    public void setFilter(ListFilter filter) {
        this.filter = filter;

        // With nothing loaded yet, the new filter is applied on the next lazy load.
        if (targets != null) {
            reloadTargets();
        }
    }

    @Override
    public int getCount() {
        ensureLoaded();
        return targets.size();
    }

    @Override
    public Object getItem(int position) {
        ensureLoaded();
        return targets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not follow an item across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means a fresh row; otherwise the recycled row's cached holder is
        // reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout.chooser_item, parent, false);

            holder = new ViewHolder();
            holder.titleView = (TextView)convertView.findViewById(android.R.id.text1);
            holder.subtitleView = (TextView)convertView.findViewById(android.R.id.text2);
            holder.iconView = (ImageView)convertView.findViewById(android.R.id.icon);
            holder.infoView = (TextView)convertView.findViewById(id.info);
            holder.dividerView = convertView.findViewById(id.divider);

            if (iconBackgroundColor != 0) {
                holder.dividerView.setBackground(ContextCompat.getDrawable(context, iconBackgroundColor));
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        LauncherItem item = (LauncherItem) getItem(position);

        CharSequence title = item.getTitle(context);
        CharSequence description = item.getDescription(context);

        holder.titleView.setText(title);
        holder.titleView.setVisibility((TextUtils.isEmpty(title)) ? View.GONE : View.VISIBLE);

        holder.subtitleView.setText(description);
        // Hidden when empty or equal to the title; for example, a ContactTarget with no name
        // returns its label for both, so only one line shows.
        holder.subtitleView.setVisibility(
                (TextUtils.isEmpty(description) || TextUtils.equals(title, description)) ? View.GONE : View.VISIBLE);

        holder.iconView.setImageDrawable(item.getIconForState(context, false));
        // The first row's divider is INVISIBLE rather than GONE, so it still takes up its space
        // and all rows keep the same layout.
        holder.dividerView.setVisibility((position == 0) ? View.INVISIBLE : View.VISIBLE);
        if (item.getPackageName() != null && hardKeyboardShown) {
            holder.infoView.setText(item.getPackageName());
        } else {
            // Cleared explicitly because a recycled row may still show the previous item's package
            // name.
            holder.infoView.setText("");
        }

        return convertView;
    }

    private static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ImageView iconView;
        public TextView infoView;
        public View dividerView;
    }
}
