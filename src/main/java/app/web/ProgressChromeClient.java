package app.web;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Web Chrome client that forwards page load progress to the hosting CustomWebView.
 */

public class ProgressChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Only a CustomWebView host receives progress. Other WebViews are ignored.
        if (view instanceof CustomWebView) {
            CustomWebView custInstance = (CustomWebView) view;
            custInstance.onLoadProgress(newProgress);
        }
    }

    @Override
    public void onRequestFocus(WebView view) {
        /*
        Focus requests are ignored.
         */
    }
}
