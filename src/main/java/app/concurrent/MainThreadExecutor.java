/*
 * Extends Executor with isMainThread, a yes-or-no query that implementations answer.
 */
package app.concurrent;

import java.util.concurrent.Executor;

public interface MainThreadExecutor extends Executor {
    boolean isMainThread();
}
