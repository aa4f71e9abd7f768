package com.garrobex.concierge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.permission.PermissionCheckCallback;
import app.permission.PermissionCodes;

import com.garrobex.runtimepermissions.PermissionManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides a simple interface for simple use-cases, such as in an Activity, where the
 * entry-point allows for running code. Clients should implement the
 * <code>onDependenciesMet()</code> and <code>onDependenciesFailed()</code> methods, before
 * executing the dependency check via, <code>check()</code>
 *
 */
public abstract class SimpleDependencyCheck implements ConciergeDialogs.DialogCallbacks {

    /**
     * Built lazily from softDependencies on the first isSoftDependency call.
     */
    private Set<String> softDependencyKeys;
    private final String tag;
    private final Activity activity;
    private final Set<String> softDependencies;
    /**
     * Set when a prompt for a missing module is shown. Decline and enable callbacks report failure
     * only while it is set, and they clear it, so one prompt reports failure at most once.
     */
    private boolean awaitingInstall;

    /**
     * Creates a new dependency check handler for the specified activity.
     *
     * @param activity
     *            Activity to use for package resolution etc.
     * @param logTag
     *            Log tag (used during diagnostic logs)
     * @param softDependencies
     *            List of soft dependencies (as defined by group:name).
     */
    public SimpleDependencyCheck(final Activity activity, final String logTag, final Set<String> softDependencies) {

        // softDependencies may be null; then no dependency is treated as soft.
        if ((activity == null) || (logTag == null)) {
            throw new IllegalArgumentException("context and logTag cannot be null.");
        }
        // For example, "Main" becomes "Main.ConciergeSimpleCheck".
        this.tag = logTag + ".ConciergeSimpleCheck";
        this.activity = activity;
        this.softDependencies = softDependencies;
        this.awaitingInstall = false;
    }

    /**
     * This routine can be called by client apps to handle situations where the BBInfrastructure must
     * be updated. It shows the startup dialog and, when accepted, opens the device settings.
     */
    protected final void promptInfrastructureUpdate() {
        final String infraPackageId = "com.garrobex.infrastructure";
        // Accepting opens the vendor screen if something can handle it, otherwise the
        // manage-applications settings. ActivityNotFoundException falls back to the general
        // settings. Both accept and decline finish the activity; neutral is passed on to
        // onNeutral.
        ConciergeDialogs.showStartupDialog(this.activity,
                infraPackageId,
                activity.getResources().
                        getString(PermissionCodes.INFRASTRUCTURE_NAME),
                new ConciergeDialogs.NoOpCallbacks() {
                    @Override
                    public void onPositive(final String packageName) {
                        try {
                            final Intent intent = getVendorSettingsIntent();
                            if (intent.resolveActivityInfo(activity.getPackageManager(), 0) != null) {
                                activity.startActivity(getVendorSettingsIntent());
                            } else {
                                activity.startActivity(getAppSettingsIntent());
                            }
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(getSettingsIntent());
                        }

                        // Finish the activity so that it is not left on the stack.
                        if (activity instanceof Activity) {
                            activity.finish();
                        }

                    }

                    @Override
                    public void onNegative() {
                        // User declined. Finish ourselves.
                        if (activity instanceof Activity) {
                            activity.finish();
                        }

                    }

                    @Override
                    public void onNeutral() {

                        SimpleDependencyCheck.this.onNeutral();

                    }
                });
    }

    /**
     * Called in the case where a dependency of the BlackBerry Services module is missing. The
     * default implementation calls <code>ensureApkInstalled</code> for that module, but clients
     * can override this as required.
     *
     * @param coordinate
     *            Artifact Coordinates of the missing dependency
     */
    protected void onHardDependencyMissing(final ArtifactCoordinate coordinate) {
        // Only the group and artifact are logged; the classifier is left out.
        Log.i(tag, "BlackBerry Services must be updated. " + "(Hard dependency: " + " " + coordinate.getGroupId() + ":" + coordinate.getArtifactId() + ")");
        // Whatever coordinate is missing, the default prompt is about the infrastructure package.
        ensureApkInstalled("com.garrobex.infrastructure",
                activity.getResources().
                        getString(PermissionCodes.INFRASTRUCTURE_NAME));
    }

    /** Routine invoked when the dependency check was completed. */
    protected void onDependenciesMet() {
    }

    /** Invoked when the client needs to abort their menu flow. */
    protected abstract void onDependenciesFailed();

    /**
     * This routine is used to determine whether or not a missing dependency should cause the
     * dependency check to entirely fail. The default implementation allows any missing dependency
     * to be ignored, but if clients need to require specific dependencies, they can override this
     * behaviour.
     *
     * @param coord
     *            Artifact Coordinates for the package in question
     * @return True if missing is allowable and we should attempt to move forward without this
     *         module. False if it's required.
     */
    protected boolean isMissingAllowed(final ArtifactCoordinate coord) {
        return true;
    }

    /**
     * This routine is used to determine whether a "missing" optional dependency is partially
     * available. This should return true if a library is present (meaning that the dependency is
     * satisfied) but the version is not optimal (meaning that it can or should be upgraded).
     *
     * @param coord
     *            Artifact Coordinates for the package in question
     * @return True if the dependency is present but should be updated.
     */
    protected boolean isPartiallyAvailable(final ArtifactCoordinate coord) {
        return false;
    }


    /**
     * Order matters. A module that is not a hard dependency triggers the infrastructure prompt and
     * ends the whole check at once. A missing dependency of the infrastructure package also ends
     * it, after onHardDependencyMissing. onDependenciesFailed does not stop the loop, so it can
     * fire once per disallowed dependency, and handleMissingModules still runs afterwards.
     */
    private void checkDependencies(DependencyReport report) {

        final Set<DependencyReport.ModuleInfo> missingModules = new HashSet<DependencyReport.ModuleInfo>();
        final Set<DependencyReport.ModuleInfo> obsoleteModules = new HashSet<DependencyReport.ModuleInfo>();
        final StringBuilder missingSoftList = new StringBuilder();

        // Accumulate the modules that are missing or obsolete, and fail for any missing
        // dependency that is not allowed to be missing.
        for (final DependencyReport.ModuleInfo apk : report.getModules()) {
            if (!apk.isHardDependency()) {
                promptInfrastructureUpdate();
                return;
            }
            for (final ArtifactCoordinate artifact : apk.getDependencies()) {
                // Matched on "group:artifact" only; the classifier plays no part.
                if (softDependencies != null && isSoftDependency(artifact.getGroupId() + ":" + artifact.getArtifactId())) {
                    if (isPartiallyAvailable(artifact)) {
                        obsoleteModules.add(apk);
                    } else {
                        // This soft dependency doesn't appear to even be installed. Draw it into a
                        // consolidated logging statement and continue.
                        missingSoftList.append(artifact.getGroupId());
                        missingSoftList.append(':');
                        missingSoftList.append(artifact.getArtifactId());
                        missingSoftList.append(' ');
                    }
                } else if ("com.garrobex.infrastructure".equals(apk.packageName)) {
                    // Set before the prompt so that declining it reports failure.
                    awaitingInstall = true;
                    onHardDependencyMissing(artifact);
                    return;
                } else {
                    // Determine if this missing module can be ignored. If so, note to
                    // install/enable it and continue. Otherwise, report the failure.
                    if (isMissingAllowed(artifact)) {
                        missingModules.add(apk);
                    } else {
                        Log.e(tag, "Cannot igornore missing hard dependency: " + artifact.getGroupId() + "." + artifact.getArtifactId());
                        onDependenciesFailed();
                    }
                }
            }
        }
        handleMissingModules(missingModules, obsoleteModules, missingSoftList);
    }

    /**
     * Brands are matched ignoring case; other brands get the manage-applications screen. The named
     * component may not exist on a given device, which is why the caller resolves it before
     * starting.
     */
    private Intent getVendorSettingsIntent() {
        Intent intent = new Intent();

        if (Build.BRAND.equalsIgnoreCase("xiaomi")) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            return intent;
        } else if (Build.BRAND.equalsIgnoreCase("oneplus")) {
            // Only these two device names use the chain-launch screen; other devices of this brand
            // use the settings activity.
            if (Build.DEVICE.equalsIgnoreCase("oneplus3") || Build.DEVICE.equalsIgnoreCase("oneplus3t")) {
                intent.setComponent(new ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"));
            } else {
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$BgOptimizeSwitchActivity"));
            }
            return intent;
        } else if (Build.BRAND.equalsIgnoreCase("oppo")) {
            intent.setComponent(new ComponentName("com.colorossafecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            return intent;
        } else if (Build.BRAND.equalsIgnoreCase("vivo")) {
            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            return intent;
        }
        return getAppSettingsIntent();
    }

    private Intent getAppSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        return intent;
    }

    private Intent getSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SETTINGS);
        return intent;
    }

    /**
     * Takes only the first two parts, so "g:a:1.0" is stored as "g:a". An entry with fewer than
     * two parts throws here on first use, not in the constructor. Requires softDependencies to be
     * non-null.
     */
    private boolean isSoftDependency(final String key) {
        if (softDependencyKeys == null) {
            softDependencyKeys = new HashSet<String>();
            for (final String dep : softDependencies) {
                final String[] parts = dep.split("\\:");
                if (parts.length < 2) {
                    throw new IllegalArgumentException("Invalid soft dependency string found. Must be specified as group:name.");
                } else {
                    final String composedKey = parts[0] + ":" + parts[1];
                    softDependencyKeys.add(composedKey);
                }
            }
        }
        return softDependencyKeys.contains(key);
    }

    // Creates a permission check listener to appropriately prompt the user
    // to grant required permissions.
    private PermissionCheckCallback createPermissionCheckListener() {
        // Granted leads to onDependenciesMet. Otherwise the settings are opened and
        // onDependenciesFailed is called.
        return new PermissionCheckCallback() {

            @Override
            public void onResult(final ConciergePermissionCheckResult result) {

                if (result.isGranted()) {
                    Log.i(tag, "All dependencies and permissions met");
                    onDependenciesMet();
                } else {
                    PermissionManager.launchSettings(activity);
                    onDependenciesFailed();
                }
            }
        };
    }

    /**
     * Only one module is prompted per check. Missing modules take priority over obsolete ones, and
     * which module comes first is not fixed, because both are HashSets. awaitingInstall is set
     * only for missing modules.
     */
    private void handleMissingModules(Set<DependencyReport.ModuleInfo> missingModules,
                              Set<DependencyReport.ModuleInfo> obsoleteModules,
                              StringBuilder missingSoftList) {

        if (!obsoleteModules.isEmpty() || !missingModules.isEmpty()) {
            // One or more of the apk dependencies are missing, either entirely or partially.
            // Launch a prompt to install/update the dependency.
            final DependencyReport.ModuleInfo firstMod;
            if (missingModules.isEmpty()) {
                awaitingInstall = false;
                firstMod = obsoleteModules.iterator().next();
            } else {
                awaitingInstall = true;
                firstMod = missingModules.iterator().next();
            }
            // An installed module that is already up to date is treated as disabled. An installed
            // module that is not up to date gets the update dialog.
            if (!firstMod.isInstalled()) {
                Log.i(tag, "An APK needs to be installed." + " (" + firstMod.packageName + ")");
                ConciergeDialogs.showInstallDialog(activity, firstMod.packageName, firstMod.label, this);
            } else {
                if (firstMod.isUpToDate()) {
                    Log.i(tag, "An APK needs to be enabled. (" + firstMod.packageName + ")");
                    ConciergeDialogs.showEnableDialog(activity, firstMod.packageName, firstMod.label, new ConciergeDialogs.NoOpCallbacks() {

                        @Override
                        public void onPositive(final String apk) {
                            // Note that the action is not allowed to proceed...
                            if (awaitingInstall) {
                                awaitingInstall = false;
                                onDependenciesFailed();
                            }
                        }
                    });
                } else {
                    Log.i(tag, "An APK needs to be updated." + " (" + firstMod.packageName + ")");
                    ConciergeDialogs.showUpdateDialog(activity, firstMod.packageName, firstMod.label, this);
                }
            }
        } else if (missingSoftList.length() > 0) {
            Log.i(tag, "Missing support for one or more modules, application can continue to run. "
                    + "Missing: " + missingSoftList.toString());
        }
    }

    @Override
    public void onPositive(final String packageName) {
        // Install and update dialogs share this handler, which opens the store listing for the
        // package.
        ConciergeDialogs.openMarketListing(activity, packageName);
    }

    @Override
    public void onNegative() {
        // This was invoked when the user declined installing the missing dependency.
        // If an install is in progress - we note failure.
        if (awaitingInstall) {
            awaitingInstall = false;
            onDependenciesFailed();
        }
    }

    /**
     * Neutral presses forwarded from the dialogs end here and do nothing.
     */
    @Override
    public void onNeutral() {
        // UNSUPPORTED
    }

    /**
     * Check our internal dependencies, and assuming that they're correct, check permissions and
     * launch the appropriate callbacks as a result.
     */
    public final void check() {
        // Determine if the dependencies are correct. If they are, check permissions before
        // proceeding; otherwise prompt the user about the missing or obsolete modules.
        final DependencyReport report = ConciergeManager.getInstance().evaluateModuleStatus(activity);
        // onDependenciesMet is reached only through the permission check on this branch. An
        // incomplete report never calls it directly.
        if (report.isComplete()) {
            // Everything is handled. Check permissions before proceeding.
            ConciergeManager.getInstance().requestPermissionCheck(activity, createPermissionCheckListener());
        } else {
            checkDependencies(report);
        }
    }

    /**
     * Checks an Android package, to determine if it is missing, disabled or out of date, and
     * prompts the user accordingly.
     *
     * @param packageName
     *            Package to check.
     * @param label
     *            Display name of the package.
     */
    protected final void ensureApkInstalled(final String packageName, final String label) {
        // Not installed leads to the install dialog and disabled to the enable dialog. Installed
        // and enabled leads to the update dialog without checking the version.
        if (!ConciergeDialogs.isPackageInstalled(activity, packageName)) {
            ConciergeDialogs.showInstallDialog(activity, packageName, label, this);
        } else {
            if (ConciergeDialogs.isAppDisabled(activity, packageName)) {
                ConciergeDialogs.showEnableDialog(activity, packageName, label, new ConciergeDialogs.NoOpCallbacks() {

                    @Override
                    public void onNeutral() {
                        SimpleDependencyCheck.this.onNeutral();
                    }

                    @Override
                    public void onPositive(final String apk) {
                        // Note that the action is not allowed to proceed...
                        if (awaitingInstall) {
                            awaitingInstall = false;
                            onDependenciesFailed();
                        }
                    }
                });
            } else {
                ConciergeDialogs.showUpdateDialog(activity, packageName, label, this);
            }
        }
    }

}
