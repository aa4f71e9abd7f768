/*
 * Holds one shared ComponentName constant naming an account refresh receiver class in another
 * package.
 */
package app.device;

import android.content.ComponentName;

public interface AccountRefreshConstants {
    final static ComponentName accountRefreshReceiver = new ComponentName(
            "com.garrobex.infrastructure", "com.garrobex.bbsis.receiver.AccountRefreshReceiver");
}
