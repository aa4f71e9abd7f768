/*
 * Declares one asynchronous call that takes a context, a UUID and a b_2 value, and returns a
 * WorkFuture<Void>.
 */
package app.work.bridge;

import android.content.Context;

import androidx.work.b_2;

import concurrent.WorkFuture;

import java.util.UUID;

public interface ForegroundUpdater {
    WorkFuture<Void> setForegroundAsync(
            Context context,
            UUID id,
            b_2 info);
}
