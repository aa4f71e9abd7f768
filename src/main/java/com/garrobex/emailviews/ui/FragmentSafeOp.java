/*
 * Wraps an operation on a fragment as a Runnable that calls execute only while the fragment is
 * added; otherwise it logs the operation's name and returns without running it.
 */
package com.garrobex.emailviews.ui;

import android.app.Fragment;

import app.log.LogTag;
import app.log.Logger;

public abstract class FragmentSafeOp implements Runnable {

    private static final String TAG = LogTag.getTag();

    private final String opName;
    private final Fragment fragment;

    public FragmentSafeOp(String opName, Fragment fragment) {
        this.opName = opName;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!fragment.isAdded()) {
            Logger.info(TAG, "Unable to run op='%s' b/c fragment is not attached: %s", opName, fragment);
            return;
        }
        execute();
    }

    public abstract void execute();

}
