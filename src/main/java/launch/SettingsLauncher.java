package launch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents the main settings screen opens for "Subscribe" and "Suggested apps". The subscribe
 * intent comes from the application, when it is a Host; no Host, no intent.
 */
public final class SettingsLauncher {

    public interface Host {
        Intent createSubscribeIntent(Context context);
    }

    private SettingsLauncher() {
    }

    public static Intent createSubscribeIntent(Context context, Host host) {
        return host.createSubscribeIntent(context);
    }

    /** Opens the hub's settings at its accounts, where each account's settings are. */
    public static void launchSettings(Context context) {
        Intent intent = new Intent("com.garrobex.hub.settings.MANAGE_ACCOUNTS").setPackage(context.getPackageName());
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static Intent createExploreIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
    }
}
