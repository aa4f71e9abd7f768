package com.garrobex.widget.alertview;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of all Alert objects.
 */
public abstract class Alert implements Parcelable {

  /**
   * Duplicates are kept, and listeners can still be added or removed after the alert is realized.
   */
  private final List<AlertListener> listeners = new ArrayList<>();
  private AlertState state = AlertState.CREATED;
  private boolean used = false;

  protected Alert() {
  }

  /**
   * Adds a listener
   *
   * @param listener A listener to add
   */
  public final void addListener(AlertListener listener) {
    listeners.add(listener);
  }

  /**
   * Throws {@link IllegalStateException} if called after this alert is realized
   */
  protected final void ensureCreated() {
    // Setters call this to refuse changes once create has run.
    if (this.state != AlertState.CREATED) {
      throw new IllegalStateException(
          "Cannot modify Alert object after is has been scheduled for use");
    }
  }

  /**
   * A transition listener to transition this view into a position, if null, the view will use the
   * default alpha transition
   *
   * @return An AlertTransitionListener or Null
   */
  protected AlertTransitionListener getTransition() {
    return null;
  }

  /**
   * Creates the view backing the UI for this Alert
   *
   * @param context a Context to inflate the view against
   * @param parent  The parent of the view (should be the AlertContainer)
   * @return A view created by the Alert
   */
  protected abstract View createView(Context context, ViewGroup parent);

  /**
   * The alert is marked realized before createView runs, so setters guarded by ensureCreated throw
   * even inside createView.
   */
  View create(Context context, ViewGroup parent, AlertRouter router, int[] styles) {
    markRealized();
    return createView(context, parent);
  }

  /**
   * Lists added listeners
   */
  final List<AlertListener> getListeners() {
    return listeners;
  }

  /**
   * Removes listener from the added listeners
   *
   * @param listener A listener to remove
   */
  public final void removeListener(AlertListener listener) {
    // Removes only the first occurrence of a listener that was added more than once.
    listeners.remove(listener);
  }

  final void markRealized() {
    this.state = AlertState.REALIZED;
  }

  final boolean isUsed() {
    return used;
  }

  /**
   * Lists the states of this alert
   */
  private enum AlertState {
    CREATED,
    REALIZED;
  }
}
