/*
 * Shows one of three loading messages in an inflated child layout: loading with a spinner, no
 * connection, or taking too long. setState first cancels any pending over-time switch, then
 * applies the chosen state. Entering Loading schedules a switch to the over-time message 6000 ms
 * later. The three-argument constructor finds the message text and progress bar, which every state
 * method then uses.
 */
package com.garrobex.emailviews.ui.browse;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.resources.StringIds;

public class LoadingProgressBar extends LinearLayout {

    private View loadingView;
    private ProgressBar progressBar;
    private TextView messageText;
    private Handler handler;
    /**
     * The scheduled switch to the over-time message, kept so the next setState can cancel it with
     * removeCallbacks.
     */
    private Runnable overTimeRunnable;

    public enum LoadingState {
        NoInternet,
        Loading,
        OverTime
    }

    public LoadingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Each call makes a new Handler on the calling thread's looper. If setState is not called
     * again within 6000 ms, the text becomes the over-time message and the spinner is hidden.
     */
    private void showLoading() {
        String loadingString = getResources().getString(StringIds.loading);
        messageText.setText(loadingString);
        progressBar.setVisibility(VISIBLE);
        handler = new Handler();
        overTimeRunnable = new Runnable() {
            @Override
            public void run() {
                showOverTime();
            }
        };
        handler.postDelayed(overTimeRunnable, 6000);
    }

    private void showNoInternet() {
        String noInternetString = getResources().getString(StringIds.noInternetConnection);
        messageText.setText(noInternetString);
        progressBar.setVisibility(GONE);
    }

    /**
     * Also runs from the delayed Runnable, after the state may have moved on, so it checks the
     * views before using them.
     */
    private void showOverTime() {
        if (progressBar != null && messageText != null) {
            messageText.setText(getResources().getString(StringIds.loadingOverTime));
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * Cancelling first keeps an older timer from overriding a newer state. For example, Loading at
     * 0 ms then NoInternet at 2000 ms stays on the no-connection text instead of flipping to
     * over-time at 6000 ms.
     */
    public void setState(LoadingState state) {
        if (handler != null) {
            handler.removeCallbacks(overTimeRunnable);
        }
        loadingView.setVisibility(VISIBLE);
        switch (state) {
            case NoInternet:
                showNoInternet();
                break;
            case Loading:
                showLoading();
                break;
            case OverTime:
                showOverTime();
                break;
            default:
                showLoading();
        }
    }

    public LoadingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflated with attachToRoot false and then added explicitly, so loadingView is the
        // inflated child itself and the lookups below search inside it.
        loadingView = LayoutInflater.from(context).inflate(LayoutIds.loadingProgressBar, this, false);
        addView(loadingView);
        messageText = (TextView) loadingView.findViewById(IdsMain.loadingText);
        progressBar = (ProgressBar) loadingView.findViewById(IdsMain.loadingProgress);
    }
}
