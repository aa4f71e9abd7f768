package app.web;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * <p>Fragment that hosts a CustomWebView.</p>
 *
 */

public class BrowserFragment extends Fragment {

    /**
     * <p>This is the WebView associated with this fragment</p>
     *
     */
    protected CustomWebView webView;

    /**
     * <p>Whether the WebView had focus when the instance state was saved</p>
     *
     */
    protected boolean hadFocus;

    /**
     * <p>This method returns the WebView instance associated with this Fragment.</p>
     *
     * @return The webView instance
     */
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view can be created again for the same fragment, so any previous WebView is
        // destroyed before it is replaced.
        if (webView != null) {
            webView.destroy();
        }
        webView = new CustomWebView(this.getActivity());
        return webView;
    }

    @Override
    public void onDestroy() {
        // The WebView is null if no view was ever created. Clearing the field stops a later call
        // from destroying it twice.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // There is no null check, so a view must have been created before pause or resume. Pause
        // runs after super and resume before it, so the two mirror each other.
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The focus flag is read after super has saved its own state.
        hadFocus = webView.hasFocus();
        if (hadFocus) {
            /*
            Keep the focus state of the web content.
             */
            webView.saveFocusState();
        }
    }
}
