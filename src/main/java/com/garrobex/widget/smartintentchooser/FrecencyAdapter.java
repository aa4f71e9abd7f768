/*
 * Backs the chooser grid with launch targets ranked from frecency data. A reload starts whenever
 * the shared HubAccounts set reports a change, and on a filter change once data is loading or
 * shown. LoadTask reads frecency entries off the main thread and builds targets through
 * TargetListBuilder up to maxItems. It hands the list back in onPostExecute, where the items list
 * and loading flag are swapped under the adapter's lock.
 */
package com.garrobex.widget.smartintentchooser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import launcher.BadgedIconView;
import launcher.LauncherDimens;
import app.launcher.LauncherItem;
import app.launcher.ListFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class FrecencyAdapter extends BaseAdapter {
    private Context context;
    private Intent intent;
    private HubAccounts hubAccounts;
    private int maxItems;
    /**
     * True from reload until applyItems stores a task result; setFilterCallback reads it to tell
     * whether a load has begun.
     */
    private boolean loading = false;
    private List<LauncherItem> items;
    private ListFilter filterCallback;

    public FrecencyAdapter(Context context, Intent intent, HubAccounts hubAccounts, int maxItems) {
        super();

        this.context = context;
        this.intent = intent;
        this.hubAccounts = hubAccounts;
        this.maxItems = maxItems;

        this.items = new ArrayList<LauncherItem>(0);

        // Loads begin only through this observer or a filter change, so the grid stays empty until
        // HubAccounts notifies a change.
        this.hubAccounts.registerObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                FrecencyAdapter.this.reload();
            }
        });
    }

    /**
     * Runs on the main thread from onPostExecute; the whole list is replaced before observers
     * redraw.
     */
    private synchronized void applyItems(List<LauncherItem> items) {
        setItems(items);
        loading = false;
        notifyDataSetChanged();
    }

    private synchronized List<LauncherItem> getItems() {
        return items;
    }

    private synchronized void setItems(List<LauncherItem> items) {
        this.items = items;
    }

    private synchronized void reload() {
        loading = true;
        // Each call starts a new task and none is cancelled, so the task whose onPostExecute runs
        // last decides the shown list.
        new LoadTask().execute();
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemView itemView = (convertView instanceof ItemView) ? (ItemView)convertView : null;

        if (itemView == null) {
            itemView = new ItemView(parent.getContext());
        }

        itemView.bind((LauncherItem)getItem(position), getCount());

        return itemView;
    }

    public LauncherItem prepareItem(int position) {
        LauncherItem item = (LauncherItem)getItem(position);

        // Runs the item's own launch step with the adapter's context and intent before returning
        // it; AccountTypeItem's launch has an empty body.
        item.launch(context, intent);

        return item;
    }

    public synchronized void setFilterCallback(ListFilter callback) {
        this.filterCallback = callback;
        // With no data shown and no load pending, the callback is only stored and takes effect at
        // the next load.
        if (loading || getCount() > 0) {
            reload();
        }
    }

    private static class ItemView extends BadgedIconView {
        private LauncherItem item;

        public ItemView(Context context) {
            super(context);
        }

        public void bind(LauncherItem item, int itemCount) {
            this.item = item;

            Context context = getContext();
            Resources resources = context.getResources();

            int orientation = resources.getConfiguration().orientation;
            boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
            // Few items get the large layout with a description
            boolean isLabeled = (isPortrait && (itemCount <= 2))
                || (!isPortrait && (itemCount <= 3));

            // Example: two items in portrait, or three in landscape, get the large icon, large
            // margin and subtitle; three items in portrait get the small layout.
            int iconSize = getContext().getResources().getDimensionPixelSize(isLabeled ? LauncherDimens.largeIconSize
                : LauncherDimens.smallIconSize);
            int labelWidth = getContext().getResources().getDimensionPixelSize(LauncherDimens.labelWidth);
            int bottomMargin = getContext().getResources().getDimensionPixelSize(isLabeled ? LauncherDimens.largeBottomMargin
                : LauncherDimens.smallBottomMargin);

            setBottomMargin(bottomMargin);
            setTitleText(item.getTitle(context), iconSize);
            if (isLabeled) {
                setSubtitleText(item.getDescription(context), labelWidth);
            }
            // isLabeled is passed as the pressed argument, so large tiles ask for the
            // pressed-state image.
            setImageDrawable(item.getIconForState(context, isLabeled));
            setEmblemImageDrawable(item.getIcon(context));
            // The emblem location is 2 when the default locale lays out left to right and 1
            // otherwise.
            setEmblemLocation(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR ?
                2 : 1);
            setBackgroundColor(item.getBadgeCount(context));
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, List<LauncherItem>> {

        @Override
        protected List<LauncherItem> doInBackground(Void... params) {
            System.currentTimeMillis();

            Log.d("SmartIntentChooser", "starting FrecencyAdapter.DoLoadAsync task");
            try {
                FrecencyData data = new FrecencyData(context, intent);
                TargetListBuilder builder = new TargetListBuilder(hubAccounts, intent);
                // The filtering state is read once per load and passed to every addContactTarget
                // call.
                boolean isUserFiltering = (filterCallback != null && filterCallback.isFiltering());
                List<FrecencyData.FrecencyEntry> entries = data.getEntries();
                for (FrecencyData.FrecencyEntry entry : entries) {
                    builder.addContactTarget(context, entry, isUserFiltering);

                    // Checked after each entry, so the loop stops at the first entry after which
                    // the list holds at least maxItems; with maxItems of zero one entry is still
                    // processed.
                    if (builder.getTargets().size() >= maxItems) {
                        break;
                    }
                }

                return builder.getTargets();
            } catch (Exception ex) {
                Log.e("SmartIntentChooser", "Exception loading frecency data in background: " + ex);
                // Returning an empty list makes applyItems clear the grid rather than keep the old
                // targets.
                return new ArrayList<LauncherItem>(0);
            }
        }

        @Override
        protected void onPostExecute(List<LauncherItem> items) {
            applyItems(items);
        }
    }
}
