/*
 * Requests a restart, with a force switch read through isForce; toString prints only the tag,
 * without the switch.
 */
package app.notifications.action;

public class Restart extends BaseNotificationAction {
    private boolean force;

    public Restart(boolean force) {
        super("Restart");

        this.force = force;
    }

    public boolean isForce() {
        return force;
    }

    @Override
    public String toString() {
        return String.format("%s", getTag());
    }
}
