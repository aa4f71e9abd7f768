/*
 * Connects one alert's views to its listeners. Clickable views are registered in slots; onClick
 * maps the clicked view to its slot's event, sends it to the alert's listeners plus an optional
 * extra listener, and for the dismiss slot asks the dismiss listener to dismiss the alert.
 * AlertContainer uses it as that dismiss listener and calls dispatchShown and dispatchRemoved when
 * it swaps views.
 */
package com.garrobex.widget.alertview;

import android.view.View;

import java.util.List;

final class AlertRouter implements View.OnClickListener {
  private final Alert alert;
  private final AlertDismissListener dismissListener;
  private final View[] slotViews;
  private AlertListener extraListener;
  /**
   * Shared array of constants; slotViews is indexed by the same ordinals.
   */
  private static final ViewSlot[] slots = ViewSlot.values();

  AlertRouter(Alert alert, AlertDismissListener dismissListener) {
    this.alert = alert;
    this.dismissListener = dismissListener;
    this.slotViews = new View[slots.length];
  }

  private void dispatchEvent(AlertListener.AlertEvent event) {
    // Listeners are copied into a new array for each dispatch, so a listener may add or remove
    // listeners without disturbing the loop.
    AlertListener[] listeners = getListeners();
    for (AlertListener l : listeners) {
      l.onAlertEvent(alert, event);
    }
  }

  private AlertListener[] getListeners() {
    List<AlertListener> explicitListeners = alert.getListeners();
    int len = explicitListeners.size();
    if (this.extraListener != null) {
      ++len;
    }
    // Two explicit listeners plus an extra one give an array of three: toArray fills indexes 0 and
    // 1 because the array is large enough, and the extra listener goes to index 2.
    AlertListener[] allListeners = new AlertListener[len];
    explicitListeners.toArray(allListeners);
    if (this.extraListener != null) {
      allListeners[len - 1] = this.extraListener;
    }
    return allListeners;
  }

  private void handleEvent(View v, AlertListener.AlertEvent event) {
    // handleEvent runs before dispatchEvent in onClick, so a tap on a finished countdown button
    // delivers BUTTON_TIMEOUT before BUTTON_NEUTRAL.
    if (event == AlertListener.AlertEvent.BUTTON_NEUTRAL &&
        v instanceof CountdownButton &&
        ((CountdownButton) v).isFinished()
        ) {
      this.dispatchEvent(AlertListener.AlertEvent.BUTTON_TIMEOUT);
    }
    // A tap on the alert's layout cancels its countdown before the TAP event is sent.
    if (event == AlertListener.AlertEvent.TAP && v instanceof AlertLayout) {
      ((AlertLayout) v).cancelCountdown();
    }
  }

  private void setSlotView(ViewSlot slot, View view) {
    View oldView = slotViews[slot.ordinal()];
    if (oldView != null) {
      // The replaced view is detached so its clicks no longer reach this router.
      oldView.setOnClickListener(null);
    }
    slotViews[slot.ordinal()] = view;
    if (view != null) {
      view.setOnClickListener(this);
    }
  }

  void dispatchRemoved(AlertListener.RemovalReason reason) {
    AlertListener[] listeners = this.getListeners();
    for (AlertListener listener : listeners) {
      listener.onAlertRemoved(alert, reason);
    }
  }

  void dispatchShown() {
    AlertListener[] listeners = this.getListeners();
    for (AlertListener listener : listeners) {
      listener.onAlertShown(alert);
    }
  }

  void dismissAlert() {
    if (dismissListener != null) {
      dismissListener.onAlertDismissed(alert);
    }
  }

  @Override
  public void onClick(View v) {
    // No break: a view stored in several slots fires each slot's event in ordinal order.
    for (int i = 0; i < slotViews.length; i++) {
      View slotView = slotViews[i];
      if (slotView != null && slotView.equals(v)) {
        ViewSlot slot = slots[i];
        AlertListener.AlertEvent event = slot.getEvent();
        handleEvent(v, event);
        dispatchEvent(event);
        // Only BUTTON_DISMISS dismisses; it reports the same event as BUTTON_NEUTRAL.
        if (slot.isDismissSlot()) {
          dismissAlert();
        }
      }
    }
  }

  void setContainer(View view) {
    this.setSlotView(ViewSlot.CONTAINER, view);
  }

  void setExtraListener(AlertListener extraListener) {
    this.extraListener = extraListener;
  }

  void setIcon(View view) {
    this.setSlotView(ViewSlot.ICON, view);
  }

  void setNegativeButton(View view) {
    this.setSlotView(ViewSlot.BUTTON_NEGATIVE, view);
  }

  void setNeutralButton(View view, boolean dismisses) {
    // The flag chooses between two slots that send the same event but differ in whether the alert
    // is dismissed.
    this.setSlotView(dismisses ? ViewSlot.BUTTON_DISMISS : ViewSlot.BUTTON_NEUTRAL, view);
  }

  void setPositiveButton(View view) {
    this.setSlotView(ViewSlot.BUTTON_POSITIVE, view);
  }

  interface AlertDismissListener {
    void onAlertDismissed(Alert alert);
  }

  private enum ViewSlot {
    ICON(AlertListener.AlertEvent.ICON, false),
    BUTTON_POSITIVE(AlertListener.AlertEvent.BUTTON_POSITIVE, false),
    BUTTON_NEGATIVE(AlertListener.AlertEvent.BUTTON_NEGATIVE, false),
    BUTTON_NEUTRAL(AlertListener.AlertEvent.BUTTON_NEUTRAL, false),
    BUTTON_DISMISS(AlertListener.AlertEvent.BUTTON_NEUTRAL, true),
    CONTAINER(AlertListener.AlertEvent.TAP, false),;

    private final AlertListener.AlertEvent event;
    private final boolean dismisses;

    ViewSlot(AlertListener.AlertEvent event, boolean dismisses) {
      this.event = event;
      this.dismisses = dismisses;
    }

    boolean isDismissSlot() {
      return dismisses;
    }

    AlertListener.AlertEvent getEvent() {
      return event;
    }
  }
}
