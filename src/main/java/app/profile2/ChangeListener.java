/*
 * Declares a callback that receives an integer entry id and untyped parameters.
 */
package app.profile2;

public interface ChangeListener {
    void onChange(int entryId, Object params);
}
