package com.garrobex.concierge;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class describes the dependency state of the current concierge-based application. It
 * provides a description of each concierge-based module used by the running application and
 * whether each module is a hard dependency.
 *
 */
public final class DependencyReport {
    /**
     * Keyed by module name in insertion order. getModules copies the values, so changes to the
     * returned set do not reach the report.
     */
    final LinkedHashMap<String, ModuleInfo> modulesByName = new LinkedHashMap<>(0);
    /**
     * This value is true if all dependencies are fulfilled by the current device state.
     */
    boolean complete;

    /**
     * complete is fixed here, not derived from the modules.
     */
    DependencyReport(final boolean c) {
        this.complete = c;
    }

    /**
     * @return The set of all concierge-based apks in this report, in insertion order.
     */
    public LinkedHashSet<ModuleInfo> getModules() {
        return new LinkedHashSet<ModuleInfo>(modulesByName.values());
    }

    /** @return The value of the 'complete' flag from this report. */
    public boolean isComplete() {
        return complete;
    }

    /** The same as isComplete: every required module is there, trusted and enabled. */
    public boolean isAvailable() {
        return complete;
    }

    /** The same as isComplete. */
    public boolean isSatisfied() {
        return complete;
    }

    /** The same as isComplete. */
    public boolean isSuccessful() {
        return complete;
    }

    /**
     * Detailed information about a particular concierge-based apk module.
     *
     */
    public static final class ModuleInfo {
        /**
         * Mutable, with unordered iteration. getDependencies returns a read-only view that still
         * shows later additions.
         */
        public final Set<ArtifactCoordinate> dependencies = new HashSet<>();
        /**
         * Modules are hard dependencies unless this is cleared.
         */
        boolean hardDependency = true;
        String packageName;
        String label;
        ArtifactCoordinate coordinate;
        int installState;
        int versionState;
        int updateState;
        /**
         * Set by ConciergeManager when the user has to install, enable or update this module.
         */
        boolean needsAction;

        public ModuleInfo(final String packageName, final String label,
                final ArtifactCoordinate coordinate) {
            this.packageName = packageName;
            this.label = label;
            this.coordinate = coordinate;
        }

        /**
         * @return the package name for this module.
         */
        public String getPackageName() {
            return packageName;
        }

        /**
         * Returns an immutable set of dependencies for this module.
         * @return The set of artifact coordinates for this module
         */
        public Set<ArtifactCoordinate> getDependencies() {
            return Collections.unmodifiableSet(dependencies);
        }

        /**
         * Returns true if the package for this module is installed.
         * @return True when installed
         */
        public boolean isInstalled() {
            // An installState of 0 means not installed; any other value counts as installed.
            return this.installState != 0;
        }

        /**
         * Returns true if this particular apk is a hard dependency.
         * @return true when the dependency is hard
         */
        public boolean isHardDependency() {
            return hardDependency;
        }

        /**
         * @return true when the package is signed with a certificate ConciergeManager accepts
         * (versionState holds that certificate's hash, 0 when none matched)
         */
        public boolean isTrusted() {
            return versionState != 0;
        }

        /**
         * @return true when the package is disabled (ConciergeManager sets updateState 0 then)
         */
        public boolean isDisabled() {
            return updateState == 0;
        }

        /**
         * @return true when the package is installed, trusted and enabled
         */
        public boolean isCompliant() {
            return isInstalled() && isTrusted() && !isDisabled();
        }

        /**
         * Returns true if this apk is considered up to date.
         * @return True when this module is up to date.
         */
        public boolean isUpToDate() {
            // Only an updateState of 0 counts as up to date.
            return updateState == 0;
        }

        @Override
        public String toString() {
            // For package "p" with dependency g:a this gives "p\n   • g:a\n".
            final StringBuilder builder = new StringBuilder(packageName);
            builder.append("\n");
            for (final ArtifactCoordinate ac : dependencies) {
                builder.append("   \u2022 ");
                builder.append(ac);
                builder.append("\n");
            }
            return builder.toString();
        }
    }
}
