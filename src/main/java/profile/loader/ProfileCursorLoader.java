/*
 * Loads a cursor in the background, either from the local content resolver or, for another
 * profile, through ProfileManager. Each result is wrapped in a ProfileCursor and hooked to a
 * force-load observer. The Builder collects the query arguments and profile, and the protected
 * constructor resolves a null profile to the current one. queryResolver and cancelLoadInBackground
 * share a CancellationSignal under the loader's own lock, so a running resolver query can be
 * aborted. When a notification uri is set, an empty placeholder cursor carries the observer for
 * the duration of each load.
 */
package profile.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import com.google.common.base.Preconditions;
import app.log.Logger;
import app.profile2.ProfileCursor;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

public class ProfileCursorLoader
  extends CursorLoader
{
  /**
   * Non-null only while queryResolver's resolver call runs, and read or written only under this
   * lock.
   */
  private CancellationSignal cancellationSignal;
  /**
   * Zero-column placeholder cursor. It is used only to hold the notification uri and observer
   * registration during a load.
   */
  private Cursor emptyCursor;
  private final Context context;
  /**
   * Registered on every cursor returned by a load, so a content change on that cursor forces a
   * reload.
   */
  private final Loader<Cursor>.ForceLoadContentObserver observer;
  private ProfileValue profileValue = null;
  private Uri notificationUri = null;
  /**
   * When true and cross-profile access is enabled, every start reloads instead of using the base
   * start behavior.
   */
  private boolean useProfile = false;
  
  public ProfileCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    super(context, uri, projection, selection, selectionArgs, sortOrder);
    this.context = context;
    this.observer = new Loader.ForceLoadContentObserver();
    this.emptyCursor = new ProfileCursor(context, new MatrixCursor(new String[0]));
  }
  
  /**
   * The cancel check runs before the query only. No signal is passed to ProfileManager, so a
   * cancel arriving during this query does not interrupt it.
   */
  private Cursor queryProfile(ProfileValue profileValue)
  {
    synchronized (this)
    {
      if (isLoadInBackgroundCanceled()) {
        throw new OperationCanceledException();
      }
    }
    Cursor cursor = ProfileManager.queryProfile(this.context, profileValue, getUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
    if (cursor != null)
    {
      cursor = new ProfileCursor(this.context, cursor, profileValue);
      cursor.registerContentObserver(this.observer);
    }
    return cursor;
  }
  
  /**
   * The cancel check and the creation of the signal happen under one lock. A concurrent cancel
   * therefore either makes this throw or reaches the new signal.
   */
  private Cursor queryResolver()
  {
    Context appContext = getContext();
    Cursor cursor;
    synchronized (this)
    {
      if (isLoadInBackgroundCanceled()) {
        throw new OperationCanceledException();
      }
      this.cancellationSignal = new CancellationSignal();
      cursor = null;
    }
    try
    {
      try
      {
        cursor = appContext.getContentResolver().query(getUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder(), this.cancellationSignal);
        if (cursor != null)
        {
          cursor = new ProfileCursor(appContext, cursor);
          cursor.registerContentObserver(this.observer);
        }
        return cursor;
      }
      catch (Exception e)
      {
        Logger.error("CursorLoader", e.getMessage());
        // Closes the cursor if wrapping or registering fails after the query returned, so it is
        // not leaked before the rethrow.
        if ((cursor != null) && (!cursor.isClosed())) {
          cursor.close();
        }
        throw e;
      }
    }
    finally
    {
      synchronized (this)
      {
        // Clearing the signal stops a later cancelLoadInBackground from cancelling a query that
        // has already finished.
        this.cancellationSignal = null;
      }
    }
  }
  
  /**
   * Runs the base cancellation first, then cancels any resolver query that is in flight.
   */
  public void cancelLoadInBackground()
  {
    super.cancelLoadInBackground();
    synchronized (this)
    {
      if (this.cancellationSignal != null) {
        this.cancellationSignal.cancel();
      }
    }
  }
  
  public void onCanceled(Cursor cursor)
  {
    Logger.info("CursorLoader", "CursorLoader.onCanceled() invoked: cursor is %s", new Object[] { cursor == null ? "NULL" : "not null" });
    super.onCanceled(cursor);
  }
  
  protected void onStartLoading()
  {
    // Calling onContentChanged instead of super skips redelivery of a cached cursor, so a fresh
    // load is forced.
    if ((this.useProfile) && (ProfileManager.isCrossProfileEnabled(this.context))) {
      onContentChanged();
    } else {
      super.onStartLoading();
    }
  }
  
  /**
   * Uses the resolver when the profile is the current one, and ProfileManager otherwise. A
   * SecurityException yields a null result rather than an error.
   */
  public Cursor loadInBackground()
  {
    Cursor cursor;
    try
    {
      try
      {
        // Listen on the notification uri while the load runs
        if (this.notificationUri != null) {
          this.emptyCursor.registerContentObserver(this.observer);
        }
        if (ProfileManager.isCurrentProfile(this.context, this.profileValue)) {
          cursor = queryResolver();
        } else {
          cursor = queryProfile(this.profileValue);
        }
      }
      catch (SecurityException e)
      {
        Logger.error("CursorLoader", e.getMessage());
        cursor = null;
      }
    }
    catch (Throwable t)
    {
      // Removes the observer from the placeholder on any other failure, so it is not left
      // registered before the rethrow.
      if (this.notificationUri != null) {
        this.emptyCursor.unregisterContentObserver(this.observer);
      }
      throw t;
    }
    if (cursor != null) {
      // Calls getCount so the cursor's rows are read here on the background thread and not later
      // on the caller's thread.
      cursor.getCount();
    }
    if (this.notificationUri != null) {
      this.emptyCursor.unregisterContentObserver(this.observer);
    }
    return cursor;
  }
  
  /**
   * Fields are set after the public constructor runs, so the placeholder cursor already exists
   * when the notification uri is attached.
   */
  protected ProfileCursorLoader(Builder<?> builder)
  {
    this(builder.context, builder.uri, builder.projection, builder.selection, builder.selectionArgs, builder.sortOrder);
    this.notificationUri = builder.notificationUri;
    if (this.notificationUri != null) {
      // Lets the observer registered on the placeholder during a load fire on changes to this uri.
      this.emptyCursor.setNotificationUri(builder.context.getContentResolver(), this.notificationUri);
    }
    this.profileValue = builder.profileValue;
    if (this.profileValue == null) {
      // A null profile becomes the current profile, which makes loadInBackground take the
      // queryResolver path.
      this.profileValue = ProfileManager.getCurrentProfile(getContext());
    }
    // Unified providers reload on start when cross-profile access is enabled
    this.useProfile = builder.uri.getAuthority().startsWith("com.garrobex.unified.");
  }
  
  /**
   * Self-typed generic, so that subclass builders' setters return the subclass type through an
   * unchecked cast.
   */
  public static class Builder<T extends Builder>
  {
    private final Context context;
    private Uri notificationUri = null;
    private ProfileValue profileValue = null;
    private String[] projection = null;
    private String selection = null;
    private String[] selectionArgs = null;
    private String sortOrder = null;
    private Uri uri = null;
    
    public Builder(Context context, Uri uri)
    {
      this.context = context;
      // A null context or uri throws NullPointerException with the given message, so no builder
      // exists without both.
      Preconditions.checkNotNull(context, "Context is null");
      this.uri = uri;
      Preconditions.checkNotNull(uri, "Uri is null");
    }
    
    public ProfileCursorLoader build()
    {
      // Each call builds a new, independent loader from the builder's current values.
      return new ProfileCursorLoader(this);
    }
    
    /**
     * Leaving the value null means the current profile is resolved when the loader is built.
     */
    public T setProfileValue(ProfileValue profileValue)
    {
      this.profileValue = profileValue;
      return (T) this;
    }
    
    public T setProjection(String[] projection)
    {
      this.projection = projection;
      return (T) this;
    }
    
    public T setSelection(String selection)
    {
      this.selection = selection;
      return (T) this;
    }
    
    public T setSelectionArgs(String[] selectionArgs)
    {
      this.selectionArgs = selectionArgs;
      return (T) this;
    }
    
    public T setSortOrder(String sortOrder)
    {
      this.sortOrder = sortOrder;
      return (T) this;
    }
  }
}
