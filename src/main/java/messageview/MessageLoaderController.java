/*
 * Runs a LoaderManager loader that queries the decoded-info provider for one message's row by id
 * and passes the first row's decode info to a MessageLoadListener. restartLoader destroys any
 * loader under the id and starts it again with fresh callbacks. Those callbacks build the query
 * from the stored message and use the listener's context. cancelLoader only destroys the loader.
 */
package messageview;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.cursor.CursorLoaderBase;
import app.cursor.CursorResult;
import app.provider2.DecodedInfoContract;
import app.viewmodel.SecureEmailDecodeInfo;
import app.viewmodel.SecureEmailDecodeInfoWrapper;

import com.garrobex.message.service.MessageValue;

/**
 * Helps controlling the loading of the message
 */
public class MessageLoaderController {

    private final LoaderManager loaderManager;
    private final MessageLoadListener listener;
    private final MessageValue message;

    public MessageLoaderController(MessageValue message, LoaderManager loaderManager, MessageLoadListener listener) {
        this.loaderManager = loaderManager;
        this.listener = listener;
        this.message = message;
    }

    public void cancelLoader(final int loadId) {
        loaderManager.destroyLoader(loadId);
    }

    public void restartLoader(final int loaderId) {
        //restart the message loader
        loaderManager.destroyLoader(loaderId);
        // Destroying first makes initLoader create a new loader instead of reusing an existing one
        // with that id, so the query runs again.
        loaderManager.initLoader(loaderId, null, new MessageLoaderCallbacks());

    }

    /**
     * Class to manage the loading of a secure message
     */
    private static final class MessageLoader extends CursorLoaderBase<SecureEmailDecodeInfo> {

        @Override
        protected CursorResult<SecureEmailDecodeInfo> createResult(final Cursor cursor) {
            return new SecureEmailDecodeInfoWrapper(cursor);
        }

        private MessageLoader(final Context context,
                              final Uri uri,
                              final String[] projection,
                              final String selection,
                              final String[] selectionArgs,
                              final String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder,
                    SecureEmailDecodeInfo.CURSOR_CREATOR);
        }

    }

    /**
     * Class to manage the message loading callbacks
     */
    private final class MessageLoaderCallbacks implements LoaderManager.LoaderCallbacks<CursorResult<SecureEmailDecodeInfo>> {
        //saved message since cursor result is not persistent
        //this will be set to null when the loader is reset
        private SecureEmailDecodeInfoWrapper cachedMessage = null;

        @Override
        public void onLoadFinished(final Loader<CursorResult<SecureEmailDecodeInfo>> loader,
                                   final CursorResult<SecureEmailDecodeInfo> data) {
            // LoaderManager can deliver the same result object again; this identity check keeps
            // the listener from being told twice about one result.
            if (cachedMessage != data) {
                cachedMessage = (SecureEmailDecodeInfoWrapper) data;
                // Move the cursor to the first record.
                if (cachedMessage.moveToFirst()) {
                    // Nothing is delivered when the cursor is empty, so the listener hears only
                    // once a decoded row exists.
                    listener.onMessageLoaded(cachedMessage.getDecodeInfo());
                }
            }
        }

        @Override
        public Loader<CursorResult<SecureEmailDecodeInfo>> onCreateLoader(final int id, final Bundle args) {
            // Binds the message id as text to the placeholder, so id 42 selects rows with
            // message_id 42; no sort order is given.
            return new MessageLoader(
                    listener.getBaseContext(),
                    DecodedInfoContract.CONTENT_URI,
                    DecodedInfoContract.PROJECTION,
                    "message_id=?",
                    new String[]{Long.toString(message.id)},
                    null);
        }

        @Override
        public void onLoaderReset(Loader<CursorResult<SecureEmailDecodeInfo>> loader) {
            // Clearing the reference lets a later result, even the same object, reach the listener
            // again.
            cachedMessage = null;
        }
    }
}
