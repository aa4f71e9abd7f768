package ui.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.Toast;

import app.log.Logger;

import app.res2.StringIds;

/**
 * Customized WebView implementation that handles long click events on hyperlinks. Clicking and
 * holding on links in the WebView will display a popup menu letting the user choose actions to
 * perform on the link that was clicked.
 */
public class LongClickWebView extends WebView {

    /**
     * May be null. Each dialog copies this reference when it is shown, so a later change does not
     * reach dialogs already open.
     */
    private LinkMenuCallback contextMenuCallback;

    /**
     * Creates the LongClickWebView using the base WebView constructor.
     *
     * @param context context of the application
     * @param attrs   attributes assigned to the view
     */
    public LongClickWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a DialogFragment and displays a context menu using the data passed in by the
     * parameters.
     *
     * @param type  hit test type returned from the WebView
     * @param data  link data returned from the WebView hit test result
     * @param fm    fragment manager to use when loading the link fragment into the view
     */
    private void showLinkMenu(int type, String data, FragmentManager fm) {

        // A new fragment is created for every long click; the hit type and link travel with it.
        LinkMenuDialogFragment dialog = new LinkMenuDialogFragment();
        dialog.setLinkData(type, data);
        dialog.setCallback(contextMenuCallback);
        dialog.show(fm, "LongClickWebViewDialog");
    }

    /**
     * Displays a context menu to the user when an image or link is clicked for a long period of
     * time.
     *
     * @param fm    Activity's associated FragmentManager
     *
     * @return True if the menu was displayed
     */
    public boolean showHitTestMenu(FragmentManager fm) {

        // Describes whatever was under the most recent touch in this WebView.
        WebView.HitTestResult hr = getHitTestResult();

        int type = hr.getType();

        if ((type == HitTestResult.SRC_ANCHOR_TYPE) ||
            (type == HitTestResult.EMAIL_TYPE) ||
            (type == HitTestResult.PHONE_TYPE)) {

            // Grab the hyperlink and display the context menu so the user can
            // perform the desired action on the data specified
            showLinkMenu(type, hr.getExtra(), fm);
            return true;
        } else if ((type == WebView.HitTestResult.IMAGE_TYPE) || (type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {

            // Only images referenced by content id or web address get a menu
            String hitTestData = hr.getExtra();
            // Other image sources, such as "data:" URIs, get no menu and fall through to return
            // false.
            if (hitTestData.startsWith("cid:") || hitTestData.startsWith("http")) {
                showLinkMenu(type, hitTestData, fm);
                return true;
            }
        }

        // False for every other hit type, so the caller's own long-press handling can continue.
        return false;
    }

    /**
     * Sets the callback that will be called when a link is selected from the menu.
     *
     * @param wlc callback to set
     */
    public void setContextMenuCallback(LinkMenuCallback wlc) {
        contextMenuCallback = wlc;
    }

    /**
     * Simple callback interface that communicates with the owner of this view and notifies them
     * that an item was selected from the menu.
     */
    public interface LinkMenuCallback {
        /**
         * Called when a link is selected from the context menu.
         *
         * @param link link to perform an action on
         */
        void onLinkSelected(String link);
    }

    /**
     * Displays the hyperlink that was long clicked in a context menu using the data passed in. Use
     * the setLinkData method before adding this fragment into a view. The link data is saved with
     * the fragment's instance state.
     */
    public static class LinkMenuDialogFragment extends DialogFragment {
        /**
         * Holds the link data itself. It is both the dialog title and the value every action works
         * on.
         */
        private String title; // Title text of the dialog
        private int type;     // Type of content in the dialog, must be one of the hit test results
        /**
         * Not saved with the instance state, so after the fragment is recreated it stays null
         * until setCallback runs again; invokeCallback then does nothing.
         */
        private LinkMenuCallback callback; // Callback to call when menu item is selected

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);

            // These keys must match the ones read back in onCreateDialog.
            savedInstanceState.putString("LinkMenuDialogFragmentTitle", title);
            savedInstanceState.putInt("LinkMenuDialogFragmentType", type);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Resources r = getResources();
            if (r == null) { return null; }

            String[] items = null;

            // Restored values replace whatever setLinkData set, so the link survives recreation.
            if (savedInstanceState != null) {
                title = savedInstanceState.getString("LinkMenuDialogFragmentTitle");
                type = savedInstanceState.getInt("LinkMenuDialogFragmentType");
            }

            // The order of items fixes the indices seen in onClick: 0 opens, sends or calls; 1
            // copies; 2 shares. Only hyperlinks have a third item.
            switch (type) {
                case HitTestResult.SRC_ANCHOR_TYPE:
                    // Hyperlink
                    items = new String[] { r.getString(StringIds.open_link),
                            r.getString(StringIds.copy_link),
                            r.getString(StringIds.share_link) };
                    break;

                case HitTestResult.EMAIL_TYPE:
                    // Link to an email address
                    items = new String[] { r.getString(StringIds.send_email),
                            r.getString(StringIds.copy) };
                    break;

                case HitTestResult.PHONE_TYPE:
                    // Link to a phone number
                    items = new String[]{ r.getString(StringIds.call_number),
                            r.getString(StringIds.copy) };
                    break;

                // Images get only one item, so the copy and share branches never run for them.
                case HitTestResult.IMAGE_TYPE:
                case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    // Image or hyperlinked image
                    items = new String[] { r.getString(StringIds.open_image) };
                    break;

                // An unrecognized type produces no dialog.
                default:
                    return null;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // This is a final alias so the listener can read the share label. labels[2] exists
            // only for hyperlinks, the only type with a third item.
            final String[] labels = items;
            builder.setTitle(title)
                    .setItems(items, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Activity activity = getActivity();
                            // The click can arrive after the fragment is detached; then nothing
                            // happens.
                            if (activity == null) { return; }

                            switch (which) {
                            case 0:
                                // Open the link
                                switch (type) {
                                case HitTestResult.SRC_ANCHOR_TYPE:
                                    openUrl(title);
                                    break;
                                case WebView.HitTestResult.IMAGE_TYPE:
                                case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                                    // Images are handed to the owner's callback instead of being
                                    // opened through an intent.
                                    invokeCallback(title);
                                    break;
                                case HitTestResult.PHONE_TYPE:
                                    dialPhone(title);
                                    break;
                                case HitTestResult.EMAIL_TYPE:
                                    composeEmail(title, null, null, null);
                                    break;
                                }
                                break;
                            case 1:
                                // Copy the hyperlink to the clipboard
                                ClipboardManager clipboard =
                                        (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                String linkType;

                                switch (type) {
                                case WebView.HitTestResult.PHONE_TYPE:
                                    linkType = "phone";
                                    break;
                                case WebView.HitTestResult.EMAIL_TYPE:
                                    linkType = "email";
                                    break;
                                case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                                    linkType = "hyperlink";
                                    break;
                                // Types with no copy item end here without touching the clipboard.
                                default:
                                    return;
                                }

                                // The type word becomes the clip label; the link text is the
                                // content.
                                clipboard.setPrimaryClip(ClipData.newPlainText(linkType, title));

                                break;
                            case 2:
                                // Share the hyperlink using a share intent
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                // The share item's label is used both as the subject and as the
                                // chooser title.
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, labels[2]);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                                openIntent(Intent.createChooser(shareIntent, labels[2]));
                                break;
                            }
                        }
                    });

            return builder.create();
        }

        /**
         * Sets the callback for the activity that owns this dialog fragment.
         *
         * @param callback callback to notify when a link was opened
         */
        public void setCallback(LinkMenuCallback callback) {
            this.callback = callback;
        }

        /**
         * Sets the hyperlink that this context menu will use for its operations.
         *
         * @param type  type of hit test result clicked
         * @param data  hyperlink data
         */
        public void setLinkData(int type, String data) {
            this.type = type;
            title = data;
        }

        private void dialPhone(String phoneNumber) {
            // fromParts builds "tel:" plus the number as the opaque part, so characters in the
            // number are encoded rather than parsed.
            openIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
        }

        private void composeEmail(CharSequence address,
                                 CharSequence subject,
                                 CharSequence text,
                                 CharSequence emailCC) {
            // A null address leaves a bare "mailto:" with no recipient.
            String dest = "mailto:";

            if (address == null) {
                dest = dest + "";
            } else {
                dest = dest + address;
            }

            // SENDTO with a mailto URI targets only apps that handle that scheme.
            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(dest));
            if (emailCC != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[] { emailCC.toString() });
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            openIntent(intent);
        }

        private void invokeCallback(String data) {
            if (callback != null) {
                callback.onLinkSelected(data);
            }
        }

        private void openIntent(Intent intent) {
            try {
                // If no installed app handles the intent, the error is logged and a short toast is
                // shown instead of crashing.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.error("LinkMenuDialogFragment", "openIntent: " + e.getMessage());
                Toast.makeText(getActivity(), getResources().getString(StringIds.no_app_available), Toast.LENGTH_SHORT).show();
            }
        }

        private void openUrl(String url) {
            String resolvedUrl = url;

            // Check to see if the scheme is missing in the link
            if (!resolvedUrl.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
                resolvedUrl = "http://" + resolvedUrl;
            }

            Uri uri = Uri.parse(resolvedUrl);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            openIntent(intent);
        }
    }
}
