package app.hybrid.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HybridUriHelper {

    /**
     * Query URIs are this prefix, then the user id, '@', the encoded original URI, and the token
     * as the fragment.
     */
    private static String queryUriPrefix = "content://hybridclientcontentprovider/query?content://";

    public static Uri buildQueryUri(Uri originalUri, int secondaryUserId, int token) {

        try {
            String encodedUri = URLEncoder.encode(originalUri.toString(), "UTF-8");
            Uri parsedUri = Uri.parse(queryUriPrefix + secondaryUserId + '@' + encodedUri);
            Uri.Builder builtUri = parsedUri.buildUpon();
            builtUri.fragment(Integer.toString(token));
            return builtUri.build();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first profile that is not the calling user, or the caller itself when there is
     * none. When there are several other profiles, only the first one listed is used.
     */
    public static int getSecondaryUserId(Context context) {
        UserHandle secondaryUserId = null;
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        UserHandle myUserId = Process.myUserHandle();

        if (userManager != null) {
            for (UserHandle userId : userManager.getUserProfiles()) {
                if (!myUserId.equals(userId)) {
                    secondaryUserId = userId;
                    break;
                }
            }
        }

        // If no other profile is found, return the current user id.
        return (secondaryUserId != null ? secondaryUserId.hashCode() : myUserId.hashCode());
    }
}
