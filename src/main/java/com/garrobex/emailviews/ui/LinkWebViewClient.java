package com.garrobex.emailviews.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.message.service.AccountValue;

import app.compose.MailtoHelper;
import app.log.LogTag;
import app.log.Logger;
import app.intent2.MeetingLinkUtils;
import app.resources.StringIds;

/**
 * WebView client that opens clicked links in other apps.
 */
public class LinkWebViewClient extends WebViewClient {
    /**
     * Note: the class does nothing with the activity until setActivity is called; until then every
     * URL goes back to the WebView unhandled.
     */
    private static final String logTag = LogTag.getTag();

    /**
     * The activity used to launch intents and show toasts.
     */
    private Activity activity;
    /**
     * The account passed on to mailto handling.
     */
    private AccountValue account;

    public LinkWebViewClient(AccountValue account) {
        this.account = account;
    }

    /**
     * Resolves "x-thread://" URLs.
     *
     * @param url input URL to resolve
     * @return null if input is an "x-thread://" URL made of two numeric IDs or without a path,
     *  an "http://" URL for any other "x-thread://" URL,
     *  or the input String if it's not an "x-thread://" URL
     */
    private static String resolveThreadUrl(String url) {
        if (url.startsWith("x-thread://")) {
            int slash = url.indexOf('/', 11);
            if (slash >= 0) {
                int i;
                boolean rewrite = false;
                for (i = 11; i < slash; i++) {
                    char ch = url.charAt(i);
                    // A segment counts as an ID when it has only digits, with an optional leading
                    // '-'.
                    if ((ch < '0' || ch > '9') && (ch != '-' || i > 11)) {
                        // Not an ID: keep everything after the scheme
                        slash = 10;
                        rewrite = true;
                        break;
                    }
                }
                // Only reached when the whole first segment was an ID; the second segment is then
                // checked the same way.
                if (i == slash) {
                    for (i = slash + 1; i < url.length(); i++) {
                        char ch = url.charAt(i);
                        if ((ch < '0' || ch > '9') && (ch != '-' || i > slash + 1)) {
                            rewrite = true;
                            break;
                        }
                    }
                }
                if (rewrite) {
                    return "http:/" + url.substring(slash);
                }
            }
            // Both segments numeric (an empty second segment counts) or no slash after the scheme:
            // the URL is swallowed.
            return null;
        }

        return url;
    }

    /**
     * Display a toast naming the app found in the error's component name.
     */
    private void showUnknownAppToast(String errorDetails) {
        String name = null;
        String componentPrefix = "cmp=";
        // The component name is expected as "cmp=<package>/<class>" inside the exception text.
        int cmpIdx = errorDetails.indexOf(componentPrefix);
        if (cmpIdx != -1) {
            int nameStart = cmpIdx + componentPrefix.length();
            int nameEnd = errorDetails.indexOf("/", nameStart);
            if (nameEnd != -1) {
                String packageName = errorDetails.substring(nameStart, nameEnd);
                // Fall back to the package name if no label is found
                name = packageName;
                PackageManager packageManager = activity.getPackageManager();
                try {
                    ApplicationInfo appInfo =
                            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    CharSequence applicationLabel = packageManager.getApplicationLabel(appInfo);
                    name = (String) applicationLabel;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.info(logTag, "Can't get packageName for %s", packageName);
                }
            }
        }
        // name stays null when no "cmp=" part is found; the toast is still shown.
        String string = getActivity().getString(StringIds.bad_app_toast, name);
        showToast(string);
    }

    /**
     * Display the generic failure toast.
     */
    private void showFailureToast() {
        String errorText = getActivity().getString(StringIds.open_link_failed_toast);
        showToast(errorText);
    }

    /**
     * Display a basic toast.
     *
     * @param str the string to display
     */
    private void showToast(String str) {
        Toast toast = Toast.makeText(activity, str,
                Toast.LENGTH_SHORT);
        TextView view = toast.getView() == null ? null
                : ((TextView) toast.getView().findViewById(android.R.id.message));
        if (view != null) {
            view.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    /**
     * After this, shouldOverrideUrlLoading returns false and the WebView loads links itself.
     */
    public void detach() {
        account = null;
        activity = null;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setAccount(AccountValue account) {
        this.account = account;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // If we're detached from our activity, stop processing
        Activity activity = this.activity;
        if (activity == null) {
            // false hands the URL back to the WebView to load normally.
            return false;
        }

        url = resolveThreadUrl(url);
        if (url == null) {
            // true consumes the click, so a resolved-away thread URL does nothing.
            return true;
        }
        Uri uri = Uri.parse(url);

        // mailto links are given to the mail helper before any VIEW intent is built.
        if (MailtoHelper.openMailto(activity, uri, account)) {
            return true;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Add client ID for browser handling
        intent.putExtra("com.android.browser.application_id", activity.getPackageName());
        // Open the url requested in a new browser tab
        intent.putExtra("create_new_tab", true);
        try {
            // setFlags replaces all flags set so far on this intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            if (MeetingLinkUtils.isMeetingHost(uri)) {
                MeetingLinkUtils.makeBrowsable(intent);
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            if (url.startsWith("skype:")) {
                String skype = getActivity().getString(StringIds.no_skype_app_toast);
                showToast(skype);
            }
            else if (url.startsWith("geo:")) {
                String geo = getActivity().getString(StringIds.no_maps_app_toast);
                showToast(geo);
            } else {
                showFailureToast();
            }
        } catch (SecurityException e2) {
            // The first handler could not be started; its name is shown, then the same intent is
            // retried with its package fixed to the one set below.
            Logger.error(logTag, "Can't open URL due to bad app: ", e2);
            showUnknownAppToast(e2.toString());
            try {
                intent.setPackage("com.android.chrome");
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e3) {
                showFailureToast();
            }
        }

        // Every URL that gets this far is consumed, whether or not an app opened it.
        return true;
    }
}
