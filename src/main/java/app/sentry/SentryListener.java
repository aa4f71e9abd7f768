/*
 * The sentry side: a change listener that can also flush its recorded changes.
 */
package app.sentry;

public interface SentryListener extends ChangeListener{
    void flush();
}
