/*
 * Keeps decoded images of message attachments in a fragment that survives configuration changes,
 * keyed by uri, with a per-message list of uris in first-added order. Entries can be added without
 * a bitmap as placeholders and replaced later; cacheAndNotify also tells the one registered
 * listener. It also tracks background workers so that onDestroy can cancel them. The maps and the
 * worker list exist only between onCreate and onDestroy; outside that window additions are ignored
 * and lookups give null or zero.
 */
package com.garrobex.emailviews.ui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LongSparseArray;

import app.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ExternalImageCache extends Fragment {

    public interface CacheListener {
        void onImageCached(long id, String uri, CachedImage image);
    }

    public class CachedImage {
        public Bitmap bitmap;
        public String name;
        public CachedImage(Bitmap bitmap, String name){
            this.bitmap=bitmap;
            this.name=name;
        }
    }

    private List<Releasable> workers;

    private LinkedHashMap<String, CachedImage> cache;
    private LongSparseArray<ArrayList<String>> namesByMessage;

    private CacheListener listener;

    /**
     * Only workers that are AsyncTasks are cancelled, if not finished, and released; the others
     * are just dropped from the list. Nulling the list makes later addWorker calls do nothing.
     */
    private void releaseWorkers() {
        for (Releasable w:workers)
        {
            if (w instanceof AsyncTask)
            {
                AsyncTask t=(AsyncTask)w;
                if (t.getStatus()!= AsyncTask.Status.FINISHED) {
                    t.cancel(true);
                }
                w.release();
            }
        }
        workers.clear();
        workers=null;
    }

    public static ExternalImageCache newInstance() {
        ExternalImageCache fragment = new ExternalImageCache();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    public ExternalImageCache() {
        // Required empty public constructor
    }

    public void addWorker(final Releasable worker) {
        if (workers != null)  {
            workers.add(worker);
        }
    }

    /**
     * A uri added again replaces its image but keeps its place in the map, and it appears only
     * once in the message's list. Returns null before onCreate or after onDestroy.
     */
    public CachedImage addToCache(long id, String uri, Bitmap bmap, String fileName) {
        if (cache != null && namesByMessage != null) {
            if (namesByMessage.get(id) == null) {
                namesByMessage.put(id, new ArrayList<String>());
            }
            ArrayList<String> images = namesByMessage.get(id);
            CachedImage image = new CachedImage(bmap, fileName);
            cache.put(uri, image);
            Logger.debug("ExternalImgAttachCache",
                    "addToCache: name:%s uri:%s height:%d",
                    fileName, uri, bmap != null ? bmap.getHeight() : 0);
            if (!images.contains(uri)) {
                images.add(uri);
            }
            return image;
        }
        return null;
    }

    public ArrayList<String> getAttachmentNames(long id) {
        // The list holds uris rather than file names; it is null when nothing was added for the
        // id.
        return namesByMessage.get(id);
    }

    public CachedImage getCachedImage(String uri) {
        // An entry added as a placeholder comes back with a null bitmap.
        return cache == null || !cache.containsKey(uri) ? null : cache.get(uri);
    }

    public int getCount(long id) {
        ArrayList<String> images = namesByMessage == null ? null : namesByMessage.get(id);
        return images == null ? 0 : images.size();
    }

    public boolean isCached(String uri) {
        return cache != null && cache.containsKey(uri);
    }

    public void cacheAndNotify(long id, String uri, Bitmap bmap, String fileName) {
        CachedImage image = addToCache(id, uri, bmap, fileName);
        // The listener is told only when the image was stored.
        if (image != null) {
            if (listener != null) {
                listener.onImageCached(id, uri, image);
            }
        }
    }

    public void removeWorker(final Releasable worker) {
        // The worker is released even when the list is already gone.
        worker.release();
        if (workers == null) {
            Logger.debug("ExternalImgAttachCache", "removeAsyncWorker: mWorkerTasks is null");
        } else {
            workers.remove(worker);
        }
    }

    public void setListener(CacheListener listener) {
        this.listener = listener;
    }


    // ---------------------------------------------------------------------------------------------
    // Fragment lifecycle implementation
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workers = new ArrayList<Releasable>();
        cache = new LinkedHashMap<String, CachedImage>();
        namesByMessage = new LongSparseArray<ArrayList<String>>();

        // Retaining the instance keeps the maps and workers across activity recreation, such as a
        // rotation, instead of rebuilding them.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Workers are stopped before the maps are cleared.
        releaseWorkers();

        cache.clear();
        cache = null;

        namesByMessage.clear();
        namesByMessage = null;
    }
}
