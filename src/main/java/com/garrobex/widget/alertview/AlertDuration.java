package com.garrobex.widget.alertview;

/**
 * Lists allowed Alert durations in milliseconds
 */
public enum AlertDuration {
  /**
   * LONG is 3.5 seconds and SHORT is 2 seconds.
   */
  LONG(3500L),
  SHORT(2000L);

  private final long millis;

  AlertDuration(long millis) {
    this.millis = millis;
  }

  public long getMillis() {
    return this.millis;
  }
}
