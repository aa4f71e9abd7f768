/*
 * The owner side: besides single changes, it receives a sentry's accumulated ChangeList.
 */
package app.sentry;

public interface OwnerListener extends ChangeListener{
    void notifyChanges(ChangeList changes);
}
