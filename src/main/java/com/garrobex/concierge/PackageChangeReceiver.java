package com.garrobex.concierge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link BroadcastReceiver} which can be used to listen for changes to a particular package.
 *
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    /** Interface used by {@link PackageChangeReceiver} to notify listeners of any changes. */
    public interface PackageChangeListener {
        /**
         * Called when a broadcast for the target package is received.
         *
         * @param packageName
         *            The name of the package which changed.
         */
        void onPackageChanged(String packageName);
    }

    /**
     * Called in the order added. Duplicates are rejected by equals.
     */
    private List<PackageChangeListener> listeners = new ArrayList<PackageChangeListener>();
    private final String packageName;

    /**
     * Create a new {@link BroadcastReceiver} instance which will listen for changes to the given
     * packageName.
     *
     * @param packageName
     *            The name of a package
     */
    public PackageChangeReceiver(final String packageName) {
        // The package name must not be empty.
        Preconditions.checkArgument(!TextUtils.isEmpty(packageName));

        this.packageName = packageName;
    }

    /**
     * Add a new listener to be called when the package changes. A listener cannot be added twice.
     *
     * @param listener
     *            A non-null listener to be called when the target package changes.
     */
    public void addListener(final PackageChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Uri intentData = intent.getData();
        // Broadcasts without data are ignored.
        if (intentData != null) {
            // Package broadcasts carry a "package:" URI, so "package:a.b" gives "a.b".
            final String intentPackage = intentData.getEncodedSchemeSpecificPart();
            if (TextUtils.equals(this.packageName, intentPackage)) {
                // Adding a listener from inside onPackageChanged changes the list while it is
                // being iterated, which ArrayList's iterator rejects.
                for (PackageChangeListener listener : listeners) {
                    listener.onPackageChanged(intentPackage);
                }
            }
        }
    }
}
