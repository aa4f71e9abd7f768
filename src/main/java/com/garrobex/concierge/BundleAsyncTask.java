/*
 * Base task that produces a Bundle. Subclasses must override doInBackground, because this version
 * throws AbstractMethodError.
 */
package com.garrobex.concierge;

import android.os.AsyncTask;
import android.os.Bundle;

class BundleAsyncTask extends AsyncTask<Void, Void, Bundle> {

    @Override
    protected Bundle doInBackground(final Void... params) {
        throw new AbstractMethodError();
    }

}
