/*
 * Acts as a photo source backed by a loader: addKeys collects the keys to fetch, onCreateLoader
 * builds an ItemLoader over that key set, and onLoadFinished stores the loaded map and notifies
 * every registered observer so they can read it through getPhoto.
 */
package com.garrobex.emailviews.ui;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;

import com.google.common.collect.ImmutableMap;

import java.util.HashSet;
import java.util.Set;

import app.resources.ItemLoader;
import app.resources.PhotoResult;
import app.resources.PhotoSource;

public class ProviderLoaderCallbacks implements PhotoSource, LoaderManager.LoaderCallbacks<ImmutableMap<String, PhotoResult>> {
    private DataSetObservable observable;
    private Context context;
    private Set<String> keys = new HashSet<>();
    private ImmutableMap<String, PhotoResult> items;

    public ProviderLoaderCallbacks(Context context) {
        observable = new DataSetObservable();
        this.context = context;
    }

    @Override
    public PhotoResult getPhoto(String key) {
        // Returns null until the first load finishes, and for any key missing from the latest map.
        return items == null ? null : items.get(key);
    }

    @Override
    public void unregisterObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    @Override
    public void registerObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public Loader<ImmutableMap<String, PhotoResult>> onCreateLoader(int i, Bundle bundle) {
        return new ItemLoader(context, keys);
    }

    @Override
    public void onLoadFinished(Loader<ImmutableMap<String, PhotoResult>> loader,
                               ImmutableMap<String, PhotoResult> data) {
        items = data;
        observable.notifyChanged();
    }

    @Override
    public void onLoaderReset(Loader<ImmutableMap<String, PhotoResult>> loader) {

    }

    public boolean addKeys(Set<String> newKeys) {
        // Returns true only if at least one key was new; it does not itself start or restart a
        // load.
        return keys.addAll(newKeys);
    }
}
