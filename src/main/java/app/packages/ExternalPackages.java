/*
 * Defines constant PackageEntry instances for three external packages. The hub entry holds only a
 * package name. The tasks and notes entries are StatefulPackage objects that also carry an action
 * string and a property URI. StatefulPackage returns that action from getStateAction. In
 * cacheState it logs the state's ordinal and stores the state's name under a shared key at its own
 * URI through PermissionManager.setProperty.
 */
package app.packages;

import android.content.Context;
import android.net.Uri;

import app.log.Logger;
import app.permission.LicenseState;
import storage.PermissionManager;
import note.contract.NotePropertyContract;
import property.uri.PropertyContract;

/**
 * Contains definitions of other packages.
 */
public final class ExternalPackages {

    public static final PackageEntry HUB = new PackageEntry("com.garrobex.hub");
    public static final PackageEntry TASKS = new StatefulPackage("com.garrobex.tasks", "com.garrobex.tasks.L_STATE_CHANGED", PropertyContract.PROPERTY_URI);
    public static final PackageEntry NOTES = new StatefulPackage("com.garrobex.notes", "com.garrobex.notes.L_STATE_CHANGED", NotePropertyContract.PROPERTY_URI);

    private ExternalPackages() {
        // hidden
    }

    private static class StatefulPackage extends PackageEntry implements PackageEntry.StateProvider, PackageEntry.StateCacher {

        /**
         * Built from this class's package name plus ".lState", so both stateful entries use the
         * same key and differ only by URI.
         */
        private static final String STATE_KEY = ExternalPackages.class.getPackage().getName() + ".lState";
        private final String stateAction;
        private final Uri stateUri;

        public StatefulPackage(final String packageName, final String stateAction, final Uri stateUri) {
            super(packageName);
            this.stateAction = stateAction;
            this.stateUri = stateUri;
        }

        @Override
        public String getStateAction() {
            return stateAction;
        }

        @Override
        public void cacheState(final Context context, final LicenseState state) {
            Logger.debug("TasksNotesPackage", "Caching state for %s: %d", packageName, state.ordinal());
            // Stores the enum constant's name, not the ordinal written to the log above.
            PermissionManager.setProperty(context, stateUri, STATE_KEY, state.name(), "cached state");
        }
    }

}
