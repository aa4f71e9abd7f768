/*
 * Checks whether the local ID's expiry time has passed and, if so, tells LocalAppSetIdClient that
 * the ID expired.
 */
package appset;

import time.Clock;

final class TimeoutRunnable implements Runnable {

    TimeoutRunnable(LocalAppSetIdClient owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final long timeout = this.owner.getExpiryTimeMillis();
        // -1 means no expiry time is set
        if (-1L != timeout && Clock.getInstance().now() > timeout) {
            // A time equal to the expiry does not count; the clock must be strictly past it.
            LocalAppSetIdClient.onIdExpired(LocalAppSetIdClient.getContext(this.owner));
        }
    }

    final LocalAppSetIdClient owner;
}
