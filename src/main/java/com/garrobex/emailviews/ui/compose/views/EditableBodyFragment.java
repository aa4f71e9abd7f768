package com.garrobex.emailviews.ui.compose.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.web.BrowserFragment;

public class EditableBodyFragment extends BrowserFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The retained fragment reuses its web view on recreation. When the activity is finishing,
        // the existing view, possibly null, is returned.
        if (!getActivity().isFinishing()) {
            if (webView == null) {
                webView = new EmailWebView(getActivity());
            }
            if (savedInstanceState != null && hadFocus) {
                webView.requestFocus();
            }
        }
        return webView;
    }

    @Override
    public void onDetach() {
        // Removes the retained web view from the old hierarchy so the next onCreateView can attach
        // it again, if it still has a parent.
        if (webView != null && webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        super.onDetach();
    }

}
