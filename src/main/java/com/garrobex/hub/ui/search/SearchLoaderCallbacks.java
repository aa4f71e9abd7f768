package com.garrobex.hub.ui.search;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.search.SearchableInfo;

/**
 * Loader callbacks that hand the loaded searchables to the registered listeners.
 */
public class SearchLoaderCallbacks implements LoaderManager.LoaderCallbacks<SearchableInfo> {

    /**
     * Listens on the completion of loading the searchables.
     */
    public interface SearchResultListener {
        /**
         * A call back made with the loaded searchables
         * @param searchableInfo The info retrieved by the loader
         */
        void onSearchablesLoaded(SearchableInfo searchableInfo);
    }

    /**
     * Notified in the order added; a listener added twice is called twice.
     */
    private final List<SearchResultListener> listeners = new ArrayList<>();

    private Context context;

    public SearchLoaderCallbacks(Context context) {
        this.context = context;
    }

    private void notifyListeners(SearchableInfo searchableInfo) {
        for (SearchResultListener item : listeners) {
            item.onSearchablesLoaded(searchableInfo);
        }
    }

    /**
     * data may be null when no searchables could be loaded.
     */
    @Override
    public void onLoadFinished(Loader<SearchableInfo> loader, SearchableInfo data) {
        notifyListeners(data);
    }

    @Override
    public void onLoaderReset(Loader<SearchableInfo> loader) {
        // nothing to do here
    }

    public void addListener (SearchResultListener listener) {
        listeners.add(listener);
    }

    /**
     * id and args are ignored; every loader created here is a SearchablesLoader.
     */
    @Override
    public Loader<SearchableInfo> onCreateLoader(int id, Bundle args) {
        return new SearchablesLoader(context);
    }
}
