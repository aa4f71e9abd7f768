/*
 * Extends HtmlWebViewClient so that, once interception is enabled, a resource the base class did
 * not answer with status 200 or 202 can be replaced by an image. cid URIs are served from the
 * inline attachment adapter and other URIs from the image resolver. A resource neither source can
 * serve is marked handled with status 200 only in strict mode; otherwise the base response is
 * returned unchanged. Requests whose URL occurs in allowedUrl skip the base interception and load
 * normally.
 */
package app.compose2;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.log.LogTag;
import app.log.Logger;
import app.web.HtmlWebViewClient;

import com.garrobex.emailviews.ui.InlineAttachmentAdapter;

import java.io.InputStream;

import keyboard.image.ImageKeyboardHandler;

public class AttachmentWebViewClient extends HtmlWebViewClient {

	private static final String TAG = LogTag.getTag();
	private ImageKeyboardHandler imageResolver;
	private InlineAttachmentAdapter inlineAdapter;
	private String allowedUrl;

	private boolean interceptActive = false;
	private boolean blockUnresolved = false;

	private boolean isAllowedUrl(Uri uri) {
		return allowedUrl != null && !allowedUrl.isEmpty() && allowedUrl.indexOf(uri.toString()) != -1;
	}

	@Override
	protected WebResourceResponse interceptResource(Uri uri) {
		// The base response must be non-null, since its status code is read next.
		WebResourceResponse response = super.interceptResource(uri);
		if (interceptActive && !(response.getStatusCode() == 200 || response.getStatusCode() == 202)) {

			// cid URIs are served from the inline attachments
			if (uri.getScheme().equals("cid")) {
				Logger.debug(TAG, "intercept a cid image tag, cid is " + uri.toString());
				InputStream imageStream = null;
				if (inlineAdapter != null) {
					// The full cid URI string is the lookup key.
					imageStream = inlineAdapter.openInlineStream(uri.toString());
				} else {
					Logger.error(TAG, "inline attachment adapter is not set, fails to fetch data.");
				}

				if (imageStream != null) {
					response = new WebResourceResponse("image/*", "utf-8", imageStream);
					response.setStatusCodeAndReasonPhrase(200, "substituted");
				} else {
					// Without a stream, the resource is still marked 200 unsafe_handled, so
					// nothing is loaded for it.
					response.setStatusCodeAndReasonPhrase(200, "unsafe_handled");
				}
			} else if (imageResolver != null && imageResolver.hasImage(uri)) {
				InputStream imageStream = imageResolver.openImageStream(uri);
				if (imageStream != null) {
					response = new WebResourceResponse("image/*", "utf-8", imageStream);
					response.setStatusCodeAndReasonPhrase(200, "substituted");
				} else {
					response.setStatusCodeAndReasonPhrase(200, "unsafe_handled");
				}
			} else if (blockUnresolved) {
				// if unresolved and in strict mode, mark the resource as handled
				response.setStatusCodeAndReasonPhrase(200, "unsafe_handled");
			}
		}
		return response;
	}

	/**
	 * Enables strict mode: resources that failed to load and could not be
	 * resolved are marked as handled instead of being returned unchanged.
	 */
	public void enableStrictMode() {
		blockUnresolved = true;
	}

	public void enableInterception() {
		interceptActive = true;
	}

	public void setImageResolver(ImageKeyboardHandler imageResolver) {
		this.imageResolver = imageResolver;
	}

	/**
	 * Inline Attachment Adapter, provide method openInlineStream() to retrieve inline image stream
	 * @param inlineAdapter
	 */
	public void setInlineAdapter(InlineAttachmentAdapter inlineAdapter) {
		this.inlineAdapter = inlineAdapter;
	}

	public void setAllowedUrl(String allowedUrl) {
		this.allowedUrl = allowedUrl;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		if (isAllowedUrl(request.getUrl())) {
			// Returning null tells WebView to load the request itself.
			return null;
		}

		return super.shouldInterceptRequest(view, request);
	}
}
