/*
 * Recognises links to online meeting services by host name and prepares intents so that a
 * browsable handler can open them. The host sets are filled once in the static block. An exact
 * host must equal an entry in HOSTS, while a wildcard entry matches any host ending with the text
 * after its "*".
 */
package app.intent2;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashSet;

public class MeetingLinkUtils {
    private static final HashSet<String> HOSTS = new HashSet<>();
    private static final HashSet<String> WILDCARD_HOSTS = new HashSet<>();

    public static boolean isMeetingHost(Uri uri) {
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return false;
        } else if (HOSTS.contains(host)) {
            return true;
        } else {
            for (String wildcard : WILDCARD_HOSTS) {
                // Drop the leading '*' so "*.example" matches any subdomain suffix
                if (host.endsWith(wildcard.substring(1))) {
                    return true;
                }
            }

            return false;
        }
    }

    public static void makeBrowsable(Intent intent) {
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.addCategory("android.intent.category.DEFAULT");
        // Passing null as the type keeps the existing data URI but clears any MIME type, so
        // handlers are matched on the URI alone.
        intent.setDataAndType(intent.getData(), null);
    }

    static {
        HOSTS.add("zoom.us");
        HOSTS.add("zoom.com");
        HOSTS.add("meetzoom.net");
        WILDCARD_HOSTS.add("*.zoom.com");
        WILDCARD_HOSTS.add("*.zoom.us");
        WILDCARD_HOSTS.add("*.meetzoom.net");
        HOSTS.add("teams.skype.com");
        HOSTS.add("teams.microsoft.com");
        HOSTS.add("devspaces.skype.com");
        HOSTS.add("ppespaces.skype.com");
        HOSTS.add("gov.teams.microsoft.us");
        HOSTS.add("dod.teams.microsoft.us");
        HOSTS.add("teams.live.com");
        WILDCARD_HOSTS.add("*.webex.com");
        HOSTS.add("global.gotomeeting.com");
        HOSTS.add("www.gotomeet.me");
        HOSTS.add("gotomeet.me");
        HOSTS.add("global.gotowebinar.com");
        HOSTS.add("globalstage.gotowebinar.com");
        HOSTS.add("webinar.com");
        HOSTS.add("attendee.gotowebinar.com");
        HOSTS.add("register.gotowebinar.com");
    }
}
