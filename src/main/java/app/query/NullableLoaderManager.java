package app.query;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Lets callers keep a LoaderManager reference while the real one is absent or swapped through
 * setDelegate.
 */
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
    public void destroyLoader(int i) {
        if (delegate != null) {
            delegate.destroyLoader(i);
        }
    }

    @Override
    public void dump(String s, FileDescriptor fileDescriptor, PrintWriter printWriter, String[] strings) {
        if (delegate != null) {
            delegate.dump(s, fileDescriptor, printWriter, strings);
        }
    }

    @Override
    public <D> Loader<D> getLoader(int i) {
        return delegate != null ? delegate.<D>getLoader(i) : null;
    }

    @Override
    public <D> Loader<D> initLoader(int i, Bundle bundle, LoaderCallbacks<D> loaderCallbacks) {
        // Requires a delegate. Callers check hasDelegate first, as CursorWatcher.startLoader does.
        return delegate.<D>initLoader(i, bundle, loaderCallbacks);
    }

    @Override
    public <D> Loader<D> restartLoader(int i, Bundle bundle, LoaderCallbacks<D> loaderCallbacks) {
        return delegate.<D>restartLoader(i, bundle, loaderCallbacks);
    }
}
