/*
 * Signals a settings change; it carries no data beyond its tag.
 */
package app.notifications.action;

public class SettingsChanged extends BaseNotificationAction {

    public SettingsChanged() {
        super("SettingsChanged");
    }

    @Override
    public String toString() {
        return getTag();
    }

}
