/*
 * Shows image attachments, each a pair of URI string and profile id, as thumbnails in a horizontal
 * list. Binding looks the URI up in the shared LruCache. On a miss it shows a placeholder and
 * starts a ThumbnailLoadTask on the thread pool, which stores the decoded bitmap under the same
 * URI and calls notifyDataSetChanged. The next bind then finds the bitmap in the cache.
 * getAttachment lets the tap listener map a position back to its pair.
 */
package com.garrobex.common.ui.list.templates.extensions.inlinegraphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.res2.DrawableResources;
import app.res2.IdResources;
import app.res2.LayoutResources;

import java.util.ArrayList;

/**
 * Adapter for use in {@link InlineGraphicsView}. This allows you to add a horizontal recycler view.
 * This view is nested within a listview.
 */
public class InlineGraphicsAdapter extends RecyclerView.Adapter<InlineGraphicsAdapter.GraphicsViewHolder> {
    /**
     * Pair.first is the content URI string and also the cache key; Pair.second is the profile id
     * the file is opened under.
     */
    private ArrayList<Pair<String, Long>> attachments;
    private LruCache<String, Bitmap> cache;
    private Context context;

    public InlineGraphicsAdapter(Context context, ArrayList<Pair<String, Long>> attachments,
                                 LruCache<String, Bitmap> cache) {
        this.attachments = attachments;
        this.cache = cache;
        this.context = context;
    }

    public Pair<String, Long> getAttachment(int position) {
        // Positions at or past the end return null instead of throwing; for example, position 3 on
        // three items gives null.
        if (position <= attachments.size() - 1) {
            return attachments.get(position);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(GraphicsViewHolder holder, int position) {
        Bitmap bitmap = cache.get(attachments.get(position).first);
        if (bitmap != null) {
            holder.thumbnail.setImageBitmap(bitmap);
        } else {
            holder.thumbnail.setImageResource(DrawableResources.imagePlaceholder);
            Pair<String, Long> attachment = attachments.get(position);
            // The profile id also travels as a string because the task's parameters are strings;
            // the task parses it back with Long.parseLong.
            new ThumbnailLoadTask(context, this, attachment.first, attachment.second, cache)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attachment.first, String.valueOf(attachment.second));
        }
    }

    @Override
    public GraphicsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The item is inflated without a parent, so its root gets no layout params from viewGroup;
        // the layout manager supplies default ones.
        View categoryViewWrapper = LayoutInflater.from(viewGroup.getContext())
                .inflate(LayoutResources.inlineGraphicItem, null);
        return new GraphicsViewHolder(categoryViewWrapper);
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    public static class GraphicsViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;

        public GraphicsViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(IdResources.thumbnail);
        }
    }
}
