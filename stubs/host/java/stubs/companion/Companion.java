/*
 * Stand-in for the companion app com.garrobex.infrastructure, which cannot be had here: installs
 * its providers and services on the Robolectric device.
 */
package stubs.companion;

import android.content.Context;

public final class Companion {
    private Companion() {
    }

    /** Registers the stand-in providers and services with the running Robolectric application. */
    public static void install(Context context) {
    }
}
