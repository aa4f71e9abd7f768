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

/**
 * CursorLoader that queries through the local content resolver for the current profile, or through
 * ProfileManager for another one. Results are wrapped in ProfileCursor with a content observer
 * attached.
 */
public class ProfileCursorLoader
  extends CursorLoader
{
  private CancellationSignal cancellationSignal;
  private Cursor emptyCursor;
  private final Context context;
  private final Loader<Cursor>.ForceLoadContentObserver observer;
  private ProfileValue profileValue = null;
  private Uri uri = null;
  private boolean useProfile = false;
  
  public ProfileCursorLoader(Context paramContext, Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2)
  {
    super(paramContext, paramUri, paramArrayOfString1, paramString1, paramArrayOfString2, paramString2);
    this.context = paramContext;
    this.observer = new Loader.ForceLoadContentObserver();
    // A placeholder cursor with no columns. It only carries the notification uri, so the observer
    // can watch that uri while a load runs.
    this.emptyCursor = new ProfileCursor(paramContext, new MatrixCursor(new String[0]));
  }
  
  /**
   * Cancellation is checked only before the cross-profile query starts; no signal is passed, so a
   * running query is not interrupted. This returns null when no cursor comes back.
   */
  private Cursor queryProfile(ProfileValue paramProfileValue)
  {
    synchronized (this)
    {
      if (isLoadInBackgroundCanceled()) {
        throw new OperationCanceledException();
      }
    }
    Cursor localCursor = ProfileManager.queryProfile(this.context, paramProfileValue, getUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
    if (localCursor != null)
    {
      localCursor = new ProfileCursor(this.context, localCursor, paramProfileValue);
      localCursor.registerContentObserver(this.observer);
    }
    return localCursor;
  }
  
  private Cursor queryResolver()
  {
    Context localContext = getContext();
    Cursor localCursor;
    // The signal is created under the same lock cancelLoadInBackground takes. A cancel that
    // arrives mid-query therefore reaches the resolver.
    synchronized (this)
    {
      if (isLoadInBackgroundCanceled()) {
        throw new OperationCanceledException();
      }
      this.cancellationSignal = new CancellationSignal();
      localCursor = null;
    }
    try
    {
      try
      {
        localCursor = localContext.getContentResolver().query(getUri(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder(), this.cancellationSignal);
        if (localCursor != null)
        {
          localCursor = new ProfileCursor(localContext, localCursor);
          localCursor.registerContentObserver(this.observer);
        }
        return localCursor;
      }
      catch (Exception localException)
      {
        Logger.error("CursorLoader", localException.getMessage());
        // This is non-null only if wrapping or registering the observer failed after the query
        // returned.
        if ((localCursor != null) && (!localCursor.isClosed())) {
          localCursor.close();
        }
        throw localException;
      }
    }
    finally
    {
      // Cleared so that a later cancel does not act on the signal of a finished query.
      synchronized (this)
      {
        this.cancellationSignal = null;
      }
    }
  }
  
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
  
  public void onCanceled(Cursor paramCursor)
  {
    Logger.info("CursorLoader", "CursorLoader.onCanceled() invoked: cursor is %s", new Object[] { paramCursor == null ? "NULL" : "not null" });
    super.onCanceled(paramCursor);
  }
  
  protected void onStartLoading()
  {
    // Forces a fresh load on every start instead of delivering a cached cursor.
    if ((this.useProfile) && (ProfileManager.isCrossProfileEnabled(this.context))) {
      onContentChanged();
    } else {
      super.onStartLoading();
    }
  }
  
  public Cursor loadInBackground()
  {
    Cursor localCursor;
    try
    {
      try
      {
        // Listen on the notification uri while the load runs
        if (this.uri != null) {
          this.emptyCursor.registerContentObserver(this.observer);
        }
        if (ProfileManager.isCurrentProfile(this.context, this.profileValue)) {
          localCursor = queryResolver();
        } else {
          localCursor = queryProfile(this.profileValue);
        }
      }
      catch (SecurityException localSecurityException)
      {
        // A missing permission yields a null result rather than a failed load.
        Logger.error("CursorLoader", localSecurityException.getMessage());
        localCursor = null;
      }
    }
    catch (Throwable localThrowable)
    {
      // Unregister on failure too, or the observer stays attached to the placeholder.
      if (this.uri != null) {
        this.emptyCursor.unregisterContentObserver(this.observer);
      }
      throw localThrowable;
    }
    if (localCursor != null) {
      // Reading the count makes the cursor do its work here on the background thread, not later on
      // the caller's thread.
      localCursor.getCount();
    }
    if (this.uri != null) {
      this.emptyCursor.unregisterContentObserver(this.observer);
    }
    return localCursor;
  }
  
  protected ProfileCursorLoader(Builder<?> paramBuilder)
  {
    this(paramBuilder.context, paramBuilder.uri, paramBuilder.projection, paramBuilder.selection, paramBuilder.selectionArgs, paramBuilder.sortOrder);
    this.uri = paramBuilder.notificationUri;
    if (this.uri != null) {
      this.emptyCursor.setNotificationUri(paramBuilder.context.getContentResolver(), this.uri);
    }
    this.profileValue = paramBuilder.profileValue;
    // Without an explicit profile the current one is used, so loads go through the local resolver.
    if (this.profileValue == null) {
      this.profileValue = ProfileManager.getCurrentProfile(getContext());
    }
    // Unified providers reload on start when cross-profile access is enabled
    this.useProfile = paramBuilder.uri.getAuthority().startsWith("com.garrobex.unified.");
  }
  
  /**
   * Self-typed so that setters on a subclass builder return the subclass for chaining. The casts
   * to T are unchecked.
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
    
    public Builder(Context paramContext, Uri paramUri)
    {
      this.context = paramContext;
      // Context and uri must be non-null. Failing here stops build from creating a loader that
      // cannot query.
      Preconditions.checkNotNull(paramContext, "Context is null");
      this.uri = paramUri;
      Preconditions.checkNotNull(paramUri, "Uri is null");
    }
    
    public ProfileCursorLoader build()
    {
      return new ProfileCursorLoader(this);
    }
    
    public T setProfileValue(ProfileValue paramProfileValue)
    {
      this.profileValue = paramProfileValue;
      return (T) this;
    }
    
    public T setProjection(String[] paramArrayOfString)
    {
      this.projection = paramArrayOfString;
      return (T) this;
    }
    
    public T setSelection(String paramString)
    {
      this.selection = paramString;
      return (T) this;
    }
    
    public T setSelectionArgs(String[] paramArrayOfString)
    {
      this.selectionArgs = paramArrayOfString;
      return (T) this;
    }
    
    public T setSortOrder(String paramString)
    {
      this.sortOrder = paramString;
      return (T) this;
    }
  }
}
