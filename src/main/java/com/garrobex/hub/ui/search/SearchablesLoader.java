/*
 * Loads the searchables for the message MIME type in the background, keeping the first result in a
 * static cache shared by all loader instances. When the cache is filled, onStartLoading returns it
 * without a new load.
 */
package com.garrobex.hub.ui.search;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.search.SearchableInfo;
import app.search.SearchableRegistry;
import app.log.Logger;

public class SearchablesLoader extends AsyncTaskLoader<SearchableInfo> {
    /**
     * Static, so the value outlives each loader and is reused by later ones.
     */
    private static SearchableInfo cachedSearchables;
    private static final String MESSAGE_SEARCHABLES = "message.searchables";

    public SearchablesLoader(Context context) {
        super(context);
    }

    @Override
    public SearchableInfo loadInBackground() {
        try {
            SearchableRegistry perspectiveRegistry = new SearchableRegistry(getContext());

            // Register the message searchables of the infrastructure package with the registry.
            perspectiveRegistry.register("com.garrobex.infrastructure", MESSAGE_SEARCHABLES);

            // Read the searchables for the message mime type from the registry.
            List<SearchableInfo> searchableList = new ArrayList<>();
            searchableList.addAll(perspectiveRegistry.getSearchables(Arrays.asList("universalsearch/vnd.bb.message")));

            // An empty result leaves the cache as it was.
            if (searchableList.size() > 0) {

                cachedSearchables = searchableList.get(0);
            }
        } catch (Exception e) {
            // After an error the method still returns the previous cached value, which may be
            // null.
            Logger.error("searchables", "Error loading the searchables from xml file.", e);
        }
        return cachedSearchables;
    }

    @Override
    protected void onStartLoading() {
        // A filled cache is delivered at once and forceLoad is not called.
        if (cachedSearchables != null) {
            deliverResult(cachedSearchables);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels any load still in progress.
        cancelLoad();
    }
}
