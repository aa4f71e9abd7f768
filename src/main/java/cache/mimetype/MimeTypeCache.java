/*
 * Keeps an in-memory table of MIME types for each account id and query mode, filled from cursor
 * rows delivered through its CursorWatcher base. createLoaderArgs builds the content query over
 * the account MIME type URI with a three-column projection. onInitialLoad replays every row of the
 * first cursor through onRowAdded, and later onRowAdded and onRowRemoved callbacks keep the table
 * current. Readers ask for sendable (mode 2) or viewable (mode 1) types per account. Registered
 * CacheObservers are notified through a MimeTypeObservable, and per-row add notices are held back
 * during the initial load.
 */
package cache.mimetype;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.garrobex.common.content.query.ContentQuery;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import contract.EmailContract;
import app.log.Logger;
import app.query.CursorWatcher;
import app.query.NullableLoaderManager;
import data.query.ContentQueryBuilder;
import provider.AccountRegistryUris;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

public class MimeTypeCache extends CursorWatcher implements MimeTypeSource {
   /**
    * Column order matters: the row callbacks read index 0 as account id, 1 as MIME type and 2 as
    * query mode.
    */
   public static final String[] PROJECTION = new String[]{"account_id", "mime_type", "query_mode"};
   private static final String[] PROJECTION_COLUMNS = MimeTypeCache.PROJECTION;
   /**
    * Row key is account id, column key is query mode, and the value is an insertion-ordered set of
    * types; every mutation locks this table.
    */
   private final Table<Long, Integer, LinkedHashSet<String>> mimeTypes = HashBasedTable.create();
   private final MimeTypeObservable observable = new MimeTypeObservable();
   /**
    * True only while onInitialLoad replays the first cursor, so that batch produces one loaded
    * notice instead of one added notice per row.
    */
   private boolean loading = false;

   public MimeTypeCache(Context context, NullableLoaderManager loaderManager) {
      super(6, context, loaderManager, PROJECTION_COLUMNS);
   }

   public Collection<String> getSendableMimeTypes(long accountId) {
      // Mode 2 holds sendable types; an account with none gets a fresh empty list rather than
      // null.
      Collection<String> types = this.mimeTypes.get(accountId, 2);
      return (types == null) ? new ArrayList<String>() : types;
   }

   public Collection<String> getViewableMimeTypes(long accountId) {
      Collection<String> types = this.mimeTypes.get(accountId, 1);
      return (types == null) ? new ArrayList<String>() : types;
   }

   @Override
   protected void onRowAdded(Cursor cursor) {
      // Reads by index, relying on the PROJECTION order rather than column names.
      long accountId = cursor.getLong(0);
      int queryType = cursor.getInt(2);
      String mimeType = cursor.getString(1);
      // Holding the lock makes the get, create and put sequence atomic, so two rows for a new
      // account and mode cannot each create their own set.
      synchronized (this.mimeTypes) {
         LinkedHashSet<String> types = this.mimeTypes.get(accountId, queryType);
         // Duplicate rows collapse because the value is a set: two rows (5, "image/png", 2) leave
         // one entry.
         if (types != null) {
            types.add(mimeType);
         } else {
            types = new LinkedHashSet<String>();
            types.add(mimeType);
            this.mimeTypes.put(accountId, queryType, types);
         }
      }
      if (!this.loading) {
         this.observable.notifyTypeAdded();
      }
   }

   @Override
   protected void onRowUpdated(Cursor cursor) {
   }

   @Override
   protected Bundle createLoaderArgs() {
      Bundle args = new Bundle();
      ContentQueryBuilder builder = new ContentQueryBuilder();
      // Queries the account MIME type content URI rewritten to the account registry authority,
      // using the same projection the row callbacks index into.
      builder.setProjection(PROJECTION).setUri(AccountRegistryUris.withAccountRegistryAuthority(EmailContract.AccountMimeType.CONTENT_URI));
      ContentQuery query = builder.build();
      args.putParcelable("query", query);
      Logger.debug("MimeTypeCache", "MimeType Query: " + query.toString());
      return args;
   }

   @Override
   protected boolean onInitialLoad(int id, Cursor newCursor) {
      Logger.debug("MimeTypeCache", "MimeTypeCache loadFullCursor");
      synchronized (this.mimeTypes) {
         this.loading = true;
         // The do-while handles the current row before moveToNext, so it relies on the cursor
         // already being on its first row; the count check keeps an empty cursor from being read
         // at all.
         if (newCursor.getCount() > 0) {
            do {
               onRowAdded(newCursor);
            } while (newCursor.moveToNext());
         }
         this.loading = false;
      }
      // Fires once after the whole batch and outside the lock, even when the cursor was empty.
      this.observable.notifyLoaded();
      return true;
   }

   @Override
   protected void onRowRemoved(Cursor cursor) {
      long accountId = cursor.getLong(0);
      int queryType = cursor.getInt(2);
      String mimeType = cursor.getString(1);
      synchronized (this.mimeTypes) {
         LinkedHashSet<String> types = this.mimeTypes.get(accountId, queryType);
         // Notifies whenever the account and mode pair exists, even if that type was not in the
         // set; an emptied set stays in the table.
         if (types != null) {
            types.remove(mimeType);
            this.observable.notifyTypeRemoved();
            return;
         }
         // An unknown account and mode pair is only logged, and no observer is notified.
         Logger.warn("MimeTypeCache", "Remove Unknown type acct:%d mode:%d type:%s", accountId, queryType, mimeType);
      }
   }

   public void addObserver(CacheObserver observer) {
      this.observable.registerObserver(observer);
   }
}
