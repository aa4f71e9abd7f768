package app.packages;

import android.content.Context;

import app.permission.LicenseState;

/**
 * Package entry. Extend this to provide additional information about the package.
 */
public class PackageEntry {

    /**
     * Subclasses add capabilities by implementing the nested interfaces below.
     */
    public final String packageName;

    public PackageEntry(final String packageName) {
        this.packageName = packageName;
    }

    /**
     * Provide state action.
     */
    public interface StateProvider{
        String getStateAction();
    }

    /**
     * Cache state for the package.
     */
    public interface StateCacher {
        void cacheState(final Context context, final LicenseState state);
    }
}
