/*
 * LoaderManager that forwards to an optional delegate, which setDelegate may set, replace or clear
 * at any time. When no delegate is present, destroyLoader and dump do nothing and getLoader
 * returns null.
 */
package app.query;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class NullableLoaderManager extends LoaderManager {

    private LoaderManager delegate;

    public NullableLoaderManager(LoaderManager loaderManager) {
        delegate = loaderManager;
    }

    public boolean hasDelegate() {
        return delegate != null;
    }

    public void setDelegate(LoaderManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public void destroyLoader(int id) {
        if (delegate != null) {
            delegate.destroyLoader(id);
        }
    }

    @Override
    public void dump(String prefix, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        if (delegate != null) {
            delegate.dump(prefix, fileDescriptor, printWriter, args);
        }
    }

    @Override
    public <D> Loader<D> getLoader(int id) {
        return delegate != null ? delegate.<D>getLoader(id) : null;
    }

    @Override
    public <D> Loader<D> initLoader(int id, Bundle bundle, LoaderCallbacks<D> loaderCallbacks) {
        // initLoader and restartLoader forward without checking for a delegate, so callers must
        // confirm hasDelegate first, as CursorWatcher does before starting its loader.
        return delegate.<D>initLoader(id, bundle, loaderCallbacks);
    }

    @Override
    public <D> Loader<D> restartLoader(int id, Bundle bundle, LoaderCallbacks<D> loaderCallbacks) {
        return delegate.<D>restartLoader(id, bundle, loaderCallbacks);
    }
}
