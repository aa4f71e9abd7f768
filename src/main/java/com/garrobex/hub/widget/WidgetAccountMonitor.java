/*
 * Turns two kinds of system events into per-account callbacks for registered AccountListeners. A
 * FileObserver on the app's shared_prefs directory maps finished writes or deletions of numbered
 * files to onAccountChanged. A ContentObserver on the account URI in every profile known at
 * construction maps "insert" and "delete" operations to onAccountAdded and onAccountRemoved.
 * Listeners are added with addListener, and startMonitoring and stopMonitoring are meant to be
 * called as a pair.
 */
package com.garrobex.hub.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.FileObserver;
import android.os.Handler;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.Logger;
import provider.AccountContract;

/**
 * Account Change monitor.
 */
public class WidgetAccountMonitor {

  private static final String LOG_TAG = "WidgetAccountMonitor";

  private final Context context;
  /**
   * A set, so adding the same listener twice still delivers each event once. It is read from
   * FileObserver callbacks on that observer's own thread and from ContentObserver callbacks on the
   * main thread.
   */
  private final HashSet<AccountListener> accountListeners = new HashSet<>();
  private final ContentObserver profileObserver;
  private final FileObserver dataDirObserver;
  private final ProfileValue[] profileValues;

  public WidgetAccountMonitor(Context context) {
    Preconditions.checkNotNull(context);
    this.context = context;
    // Content change callbacks for ProfileContentObserver are delivered on the main looper through
    // this handler.
    final Handler handler = new Handler(context.getMainLooper());
    File sharedPrefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
    dataDirObserver = new AccountDirObserver(sharedPrefsDir);
    // Profiles are captured once here; a profile that appears later is not observed by this
    // monitor.
    profileValues = ProfileManager.getAllProfiles(context);
    profileObserver = new ProfileContentObserver(handler);
  }

  /**
   * Listener receiving Account Change events and passes those along.
   */
  public interface AccountListener {
    /**
     * notifies of account changed.
     *
     * @param accountId account that changed
     */
    public void onAccountChanged(final long accountId);

    /**
     * notifies of account added.
     *
     * @param accountId account that was added
     */
    public void onAccountAdded(final long accountId);

    /**
     * notifies of account removed.
     *
     * @param accountId account that was deleted
     */
    public void onAccountRemoved(final long accountId);
  }

  private class AccountDirObserver extends FileObserver {
    /**
     * Takes the first run of digits, with an optional fraction, so "acct_42.xml" yields 42. A file
     * name with no digits, or whose first number has a fraction, yields null and is ignored.
     */
    private final Pattern idPattern = Pattern.compile("\\d+(?:\\.\\d+)?");
    private Long parseAccountId(String path) {
      // find() scans the whole name, so the number may appear anywhere in it, not only at the
      // start.
      final Matcher idMatcher = idPattern.matcher(path);
      if (idMatcher.find()) {
        try {
          return Long.valueOf(idMatcher.group());
        } catch (NumberFormatException e) {
          return null;
        }
      } else {
        return null;
      }
    }

    AccountDirObserver(File file) {
      super(file.getAbsolutePath());
    }

    @Override
    public void onEvent(int event, String path) {
      // Only finished writes and deletions count. The event is tested by mask because the int can
      // carry several flag bits at once.
      if ((event & FileObserver.CLOSE_WRITE) == FileObserver.CLOSE_WRITE ||
          (event & FileObserver.DELETE) == FileObserver.DELETE) {
        if (path != null && path.contains(".bak")) {
          Logger.info(LOG_TAG, "Ignore change on .bak file");
          // Ignore backup account files changes
          return;
        }
        // Any file in shared_prefs with a number in its name is treated as an account. For
        // example, writing "acct_42.xml" notifies listeners that account 42 changed, and deleting
        // it is also reported as a change, not a removal.
        final Long accountId = parseAccountId(path);
        if (accountId != null) {
          Logger.info(LOG_TAG, "Trigger an account change notification from file observer for %d", accountId);
          notifyAccountChanged(accountId);
        }
      }
    }
  }

  private class ProfileContentObserver extends ContentObserver {
    ProfileContentObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
      // The operation comes from the notified URI's "operation" query parameter and the id from
      // its last path segment. For example, a last segment of 7 with operation=delete leads to
      // onAccountRemoved(7), while any other operation, including updates, is ignored.
      final String pimOperation = uri.getQueryParameter("operation");
      try {
        if ("insert".equals(pimOperation)) {
          Long accountId = Long.valueOf((uri.getLastPathSegment()));
          notifyAccountAdded(accountId);
        } else if ("delete".equals(pimOperation)) {
          Long accountId = Long.valueOf((uri.getLastPathSegment()));
          notifyAccountRemoved(accountId);
        }
      } catch (NumberFormatException e) {
        // ignore uris without a numeric account id
      }
    }
  }

  private void notifyAccountAdded(final long accountId) {
    Logger.debug(LOG_TAG, "notifyAccountAdded: account %d", accountId);
    for (AccountListener listener : accountListeners) {
      listener.onAccountAdded(accountId);
    }
  }

  private void notifyAccountChanged(final long accountId) {
    Logger.debug(LOG_TAG, "notifyAccountChanged: account %d", accountId);
    for (AccountListener listener : accountListeners) {
      listener.onAccountChanged(accountId);
    }
  }

  private void notifyAccountRemoved(final long accountId) {
    Logger.debug(LOG_TAG, "notifyAccountRemoved: account %d", accountId);
    for (AccountListener listener : accountListeners) {
      listener.onAccountRemoved(accountId);
    }
  }

  private void registerProfileObservers(boolean register) {
    // Registration runs under this process's identity rather than a binder caller's, and the
    // finally block restores the caller even if registering throws. A SecurityException ends the
    // loop, so profiles after the failing one are skipped, and it is only logged.
    final long previousId = Binder.clearCallingIdentity();
    try {
      for (ProfileValue profile : profileValues) {
        if (register) {
          // The true flag also delivers changes on descendant URIs, which is how per-account URIs
          // reach ProfileContentObserver.
          ProfileManager.registerContentObserver(context, profile.serialNumber,
              AccountContract.AccountColumns.ACCOUNT_URI, true, profileObserver);
        } else {
          ProfileManager.unregisterContentObserver(context, profile.serialNumber,
              profileObserver);
        }
      }
    } catch (SecurityException e) {
      Logger.warn(LOG_TAG, e, "Error %s profile content observer", (register ? "registering" : "unregistering"));
    } finally {
      Binder.restoreCallingIdentity(previousId);
    }
  }

  /**
   * Adds a listener for Account changes.
   *
   * @param listener to add
   */
  public void addListener(final AccountListener listener) {
    Preconditions.checkNotNull(listener);
    accountListeners.add(listener);
  }

  /**
   * Starts Monitoring
   */
  public void startMonitoring() {
    // File watching starts before profile registration, and stopMonitoring undoes them in the
    // reverse order.
    dataDirObserver.startWatching();
    registerProfileObservers(true);
  }

  /**
   * Stops Monitoring
   */
  public void stopMonitoring() {
    registerProfileObservers(false);
    dataDirObserver.stopWatching();
  }
}
