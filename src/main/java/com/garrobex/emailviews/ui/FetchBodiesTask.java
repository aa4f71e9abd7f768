package com.garrobex.emailviews.ui;

import android.content.Context;

import com.garrobex.message.service.MessageBodyValue;
import app.log.Logger;
import app.compose.LabeledFlag;
import app.compose.MessageBodyHelper;

import java.lang.ref.WeakReference;

/**
 * Asynchronous task to fetch and publish bodies in a background thread.
 */
public class FetchBodiesTask extends PriorityAsyncTask<Object, Object, Void> implements Releasable {
    /**
     * Registers with the manager when constructed; the caller chooses how to execute it.
     */
    private ConversationCacheManager cacheManager;
    private WeakReference<Context> contextRef;
    private int taskId;

    /**
     * Will register the task on construction.
     * It is up to the caller to start the task as AsyncTasks can be run serially or concurrently.
     * @param cacheManager The manager the task registers with and reports to
     * @param id The task priority
     */
    FetchBodiesTask(ConversationCacheManager cacheManager, int id) {
        if (cacheManager != null) {
            this.cacheManager = cacheManager;
            cacheManager.addWorker(this);
            contextRef = new WeakReference<Context>(this.cacheManager.getContext());
        }
        this.taskId = id;
    }

    @Override
    public void release() {
        // With the manager dropped, later progress and cancel callbacks do nothing.
        cacheManager = null;
    }

    @Override
    protected int getPriority() {
        return taskId;
    }

    /**
     * Hands a fetched body to the cacheManager.
     * @param values Object[] containing the body and its flag.
     */
    @Override
    protected void onProgressUpdate(final Object... values) {
        // Checked again on the UI thread, because the task can be cancelled or released after
        // publishing.
        if (!isCancelled()) {
            if (cacheManager != null && values.length == 2) {
                cacheManager.onBodyFetched((MessageBodyValue) values[0], (LabeledFlag) values[1]);
            }
        }
    }

    /**
     *
     * @param params Should be an array with two elements. The first is a long with the id of the message
     *               whose body is to be fetched. The second is an int representing the maximum body
     *               length to fetch. Use Integer.MAX_VALUE if there is no limit.
     * @return null
     */
    @Override
    protected Void doInBackground(Object... params) {
        Context context = contextRef.get();
        if (!isCancelled() && cacheManager != null && context != null) {
            if (params.length != 0 && params[0] != null) {
                int maxLength = Integer.MAX_VALUE; // length to fetch
                if (params.length>1 && params[1] != null) {
                    // params[1] must be an Integer and params[0] a Long, or the casts throw.
                    maxLength = (Integer)params[1];
                }
                Long id = (Long)params[0]; // message mId to fetch
                MessageBodyValue body = MessageBodyValue.loadByMessageId(context, id);
                LabeledFlag bodyLabel = MessageBodyHelper.getMessageBody(context, id, body, maxLength);
                if (body == null) { // don't send null bodies to the manager, it's a waste of time.
                    // The placeholder carries only the messageId, so the manager still gets a
                    // result for that message.
                    body = new MessageBodyValue();
                    body.messageId = id;
                    Logger.warn("FetchBodiesTask", "Received null body for msgID " + id);
                }
                publishProgress(body, bodyLabel);
            }
        }
        return null;
    }

    @Override
    protected void onCancelled(Void result) {
        if (cacheManager != null) {
            cacheManager.removeWorker(this);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (cacheManager != null) {
            cacheManager.removeWorker(this);
        }
    }

}
