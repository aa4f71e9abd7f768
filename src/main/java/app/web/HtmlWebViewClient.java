package app.web;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view client that offers each resource request to {@link #interceptResource(Uri)}. A
 * response with status 200 answers the request; any other status leaves the resource to the
 * web view's own loading.
 */
public class HtmlWebViewClient extends WebViewClient {

    /**
     * The base serves nothing: it answers 404 "not_handled" with no data, which subclasses may
     * replace with a 200 response of their own.
     */
    protected WebResourceResponse interceptResource(Uri uri) {
        WebResourceResponse response = new WebResourceResponse(null, null, null);
        response.setStatusCodeAndReasonPhrase(404, "not_handled");
        return response;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = interceptResource(request.getUrl());
        return response != null && response.getStatusCode() == 200 ? response : null;
    }
}
