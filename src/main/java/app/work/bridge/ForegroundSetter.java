/*
 * Declares one call that takes a context, a work UUID and NotificationDetails, and returns a
 * WorkFuture<Void>.
 */
package app.work.bridge;

import android.content.Context;

import concurrent.WorkFuture;

import java.util.UUID;

public interface ForegroundSetter {
    WorkFuture<Void> setForeground(
            Context context,
            UUID id,
            NotificationDetails info);
}
