package com.garrobex.concierge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.concierge.ModuleListLoader;
import app.concierge.ModuleVersion;
import app.device.DeviceIds;
import integrity.SeedSource;
import app.permission.LicenseState;
import app.permission.PermissionCheckCallback;
import app.permission.PermissionCodes;
import app.permission.ProfileStateResolver;
import permission.ResultListener;
import app.permission.StringRes;
import com.garrobex.profile.ProfileManager;
import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.RuntimePermission;

/**
 * This is the main point of entry for using Concierge. <br>
 * It checks runtime permissions, evaluates the state of the required modules
 * and caches license state reported by the licensing service.
 */
public final class ConciergeManager {
    private static final String TAG = "Concierge";

    /**
     * Name to use when referring to BlackBerry Services in the UI
     */
    public static String serviceName = "BlackBerry Services";

    private static final int primaryCertResId = ~StringRes.TITLE_STRING;
    private static final int fallbackCertResId = ~StringRes.MESSAGE_STRING;

    private Object checkerTask;
    private Object loadedCertificate;
    private Object loadedCertificateBytes;

    private static final int getCheckSeed() {
        return 14331;
    }

    private WeakReference<X509Certificate> cachedCertificate;
    private WeakReference<X509Certificate> cachedFallbackCertificate;

    private HashMap<PermissionCheckCallback, ListenerEntry> pendingCallbacks =
            new HashMap<PermissionCheckCallback, ListenerEntry>();

    private Set<ResultListener> resultListeners = new HashSet<ResultListener>();

    // Cached data representing the last known license state per package
    private HashMap<String, LicenseState> licenseStates = new HashMap<String, LicenseState>();
    private HashMap<String, Integer> teaTimes = new HashMap<String, Integer>();
    private HashMap<String, Integer> nagCounts = new HashMap<String, Integer>();

    /**
     * Last flag reported by the licensing service
     */
    private Boolean lastResultFlag = null;

    /**
     * The following are used to ensure only a single query call to the GLI is running per
     * third party app. A query requested while another one is running is run again
     * once the running one has finished.
     */
    private HashMap<String, Boolean> pendingQueries = new HashMap<String, Boolean>();

    // A thread counter for naming the threads when doing the runtime permissions
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    boolean ready;
    private int fallbackHash;
    private int expectedHash;
    private int certificateHash;
    private Map<String, Integer> signatureCache = null;

    private PackageChangeReceiver packageReceiver = null;
    private LicenseChangeReceiver licenseReceiver = null;
    private BinderDeathWatcher runtimePermissionState = null;

    private ConciergeManager() {
        signatureCache = Collections.synchronizedMap(new HashMap<String, Integer>());
        packageReceiver = new PackageChangeReceiver();
        checkerTask = new ModuleCheckRunnable();
        licenseReceiver = new LicenseChangeReceiver();
        runtimePermissionState = new BinderDeathWatcher();
    }

    private ConciergePermissionCheckResult parseCheckResult(Bundle b) {
        if (b == null) {
            return new ConciergePermissionCheckResult(false);
        } else {
            boolean flag = b.getBoolean("com.garrobex.extra.EXTRA_RESULT", false);
            return new ConciergePermissionCheckResult(flag);
        }
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close stream", e);
            }
        }
    }

    public static int copyStreamCapped(InputStream is, OutputStream os) {
        long result = copyStreamLong(is, os);
        if (result > 2147483647L) {
            return -1;
        }
        return (int) result;
    }

    public static long copyStreamLong(InputStream is, OutputStream os) {
        try {
            byte[] buf = new byte[4096];
            long total = 0L;
            for (;;) {
                int read = is.read(buf);
                if (-1 == read) {
                    break;
                }
                os.write(buf, 0, read);
                total += read;
            }
            return total;
        } catch (IOException e) {
            // I/O errors reach the caller unchanged without being declared
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class ByteArrayHasher {
        public static int computeHash(Object x) {
            if (x == null) {
                return -13;
            }
            else {
                byte[] array = (byte[])x;
                int hash = 12;
                int len = array.length;
                for (int i = 0; i < len; i++) {
                    hash = (int)(hash * 37 + array[i]);
                }
                return hash;
            }
        }
    }

    private synchronized X509Certificate loadFallbackCertificate(Context context) {
        X509Certificate result = cachedFallbackCertificate != null ? (X509Certificate)cachedFallbackCertificate.get() : null;
        if (result == null) {
            InputStream is = null;
            byte[] bytes = null;

            try {
                is = openCertificateResource(context.getResources(), false, fallbackCertResId);

                bytes =  readAllBytes(is);

                // 1. load the certificate and keep it in a field for the check below
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                loadedCertificate = (X509Certificate)cf.generateCertificate(bais);

                // run the integrity check on a separate thread and wait for it
                loadedCertificateBytes = bytes;
                Thread t = new Thread((java.lang.Runnable)checkerTask);
                t.start();
                t.join();

                // 2. and lastly return the certificate just loaded
                cachedFallbackCertificate = new WeakReference<X509Certificate>((X509Certificate)loadedCertificate);
                result = (X509Certificate)loadedCertificate;
            } catch (CertificateException e) {
                result = null;
                logLoadingDelay(4);
            } catch (InterruptedException e) {
                result = null;
            } catch (Exception e) {
                // readAllBytes passes I/O errors on without declaring them
                if (!(e instanceof IOException)) {
                    throw e;
                }
                result = null;
                logLoadingDelay(14);
            } finally {
                closeQuietly(is);
                loadedCertificate = null;
                loadedCertificateBytes = null;
            }

            if (result != null) {
                int hash = result.hashCode();

                if ( containsZero(hash) ) {
                    // a zero certificate hash is replaced by a hash of the certificate bytes
                    hash = ByteArrayHasher.computeHash(bytes);
                }

                // 3. in the end set the expected hash to equal to the hash of the certificate
                expectedHash = hash;
            }
        }

        return result;
    }

    private synchronized X509Certificate loadCertificate(Context context) {
        X509Certificate result = cachedCertificate != null ? (X509Certificate)cachedCertificate.get() : null;
        if (result == null) {
            InputStream is = null;
            try {
                is = openCertificateResource(context.getResources(), false, primaryCertResId);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                result = (X509Certificate)cf.generateCertificate(is);
                cachedCertificate = new WeakReference<X509Certificate>(result);
                certificateHash = result.hashCode();
            } catch (CertificateException | Resources.NotFoundException e) {
                result = null;
                logLoadingDelay(5);
            } finally {
                closeQuietly(is);
            }
        }
        return result;
    }

    private void evaluateInfrastructureState(Context context, DependencyReport.ModuleInfo infrastructure, int numberOfModules, DependencyReport report) {
        // checks installation, signature and enabled state of the infrastructure package
        infrastructure.installState =
                ConciergeDialogs.isPackageInstalled(context, "com.garrobex.infrastructure") ? 1 : 0;

        if (containsZero(infrastructure.installState)) {
            logStatus(2);
            infrastructure.needsAction = true;
        } else {
            resolveSignatureMatch(context, infrastructure);

            if (containsZero(infrastructure.versionState, expectedHash, expectedHash - certificateHash)) {
                logStatus(1);
            }

            int updateState = ConciergeDialogs.isAppDisabled(context, "com.garrobex.infrastructure") ? 0 : 2;
            infrastructure.updateState = updateState;

            if (containsZero(updateState)) {
                logStatus(3);
            }

            infrastructure.needsAction = infrastructure.isTrusted() && !infrastructure.isDisabled()
                    && numberOfModules > 0;
        }

        if (!infrastructure.isCompliant()) {
            report.complete = false;
            report.modulesByName.put(infrastructure.coordinate.toString(), infrastructure);
        }
    }

    private void linkRequiredModules(Context context, ModuleListLoader loader, Set<ArtifactCoordinate> requiredModules,
                                     DependencyReport.ModuleInfo infrastructure, DependencyReport report,
                                     Set<ArtifactCoordinate> failedCoordinates) {
        boolean allowDefaultIgnoredApps = isDefaultIgnoredAllowed(context);

        for (ArtifactCoordinate coordinate: requiredModules) {
            String key = coordinate.getGroupId() + coordinate.getArtifactId();

            Pair<ArtifactCoordinate, DependencyReport.ModuleInfo> entry = loader.modulesByKey.get(key);

            DependencyReport.ModuleInfo moduleInfo = entry != null ? entry.second : null;
            if (moduleInfo == null) {
                logStatus(7, coordinate.getArtifactId());

                // a missing module is reported against the infrastructure
                moduleInfo = infrastructure;
            } else if (failedCoordinates.contains(moduleInfo.coordinate)) {
                logStatus(8, moduleInfo, coordinate);
            } else {
                ModuleVersion required = coordinate.getClassifier();
                ModuleVersion available = entry.first.getClassifier();

                // make sure we meet version requirement
                if (required == null || available == null || required.isNewerThan(available)) {
                    if (allowDefaultIgnoredApps && available != null && available.isZero()) {
                        logStatus(14);

                        coordinate = null;
                    } else {
                        logStatus(9, coordinate, available, required);
                    }
                } else {
                    coordinate = null;
                }
            }

            if (coordinate != null) {
                report.complete = false;
                String id = moduleInfo.coordinate.toString();

                DependencyReport.ModuleInfo item = report.modulesByName.get(id);
                if (item == null) {
                    item = new DependencyReport.ModuleInfo(moduleInfo.packageName, moduleInfo.label,
                            new ArtifactCoordinate(moduleInfo.coordinate));

                    report.modulesByName.put(id, item);
                }

                item.dependencies.add(coordinate);
            }
        }
    }

    private void logStatus(int violation, Object ... args) {
        if (args == null || args.length <= 0) {
            Log.i(TAG, String.valueOf(violation));
        } else {
            Log.i(TAG, String.valueOf(violation) + " " + TextUtils.join(" ", args));
        }
    }

    private InputStream openCertificateResource(Resources resources, boolean raw, int resId) {
        return openRawResourceStream(resources, raw ? resId : ~resId);
    }

    private InputStream openRawResourceStream(Resources resources, int resId) {
        return resources.openRawResource(resId);
    }

    private void notifyListeners(String packageName) {
        List<ResultListener> listeners = null;

        synchronized (this) {
            listeners = new ArrayList<ResultListener>(resultListeners);
        }

        for (ResultListener l : listeners) {
            l.onLicenseStateChanged(packageName);
        }
    }

    /**
     * Forwards the result returned by the concierge service to the pending callbacks
     *
     * @param context used to respond to permission errors
     * @param result  the result to forward to any callbacks
     */
    private void handleCheckResult(Context context, Bundle result) {
        ConciergePermissionCheckResult r = parseCheckResult(result);
        dispatchResult(context, r);
    }

    private void addRequirementsToResult(Set<ArtifactCoordinate> requiredModules,
                                         DependencyReport report,
                                         DependencyReport.ModuleInfo moduleInfo) {
        boolean failed = containsZero(moduleInfo.installState,
                expectedHash, expectedHash - certificateHash,
                moduleInfo.versionState, moduleInfo.updateState);

        if (failed || !containsZero(expectedHash - moduleInfo.versionState,
                certificateHash - moduleInfo.versionState)) {
            if (!containsZero(moduleInfo.installState, moduleInfo.updateState) && DeviceIds.allowsDisabledModules()) {
                return;
            }

            report.complete = false;

            report.modulesByName.put(moduleInfo.coordinate.toString(), moduleInfo);
            moduleInfo.dependencies.addAll(requiredModules);
        }
    }

    /**
     * Sets the version state of the module to the hash of the certificate its package is signed with,
     * trying the fallback certificate first and the primary one second. Results are cached per package.
     *
     * @param context used to look up the package signatures
     * @param module  the module whose package is checked
     */
    private void resolveSignatureMatch(Context context, DependencyReport.ModuleInfo module) {
        if (!packageReceiver.isRegistered()) {
            signatureCache.clear();
        }

        String packageName = module.getPackageName();

        Integer code = signatureCache.get(packageName);
        if (code != null) {
            module.versionState = code.intValue();

            return;
        }

        X509Certificate cert = loadFallbackCertificate(context);

        if (cert == null) {
            logLoadingDelay(1);
        }

        int matchedCertificateHash = matchSignatureHash(context, packageName, cert);

        if (!containsZero(matchedCertificateHash, fallbackHash - matchedCertificateHash)) {
            signatureCache.put(packageName, expectedHash);

            packageReceiver.register(context);

            module.versionState = expectedHash;

            return;
        }

        // the fallback does not match, lets compare against primary
        cert = loadCertificate(context);

        if (cert == null) {
            logLoadingDelay(2);
        }

        matchedCertificateHash = matchSignatureHash(context, packageName, cert);

        if (!containsZero(matchedCertificateHash, fallbackHash - matchedCertificateHash)) {
            logLoadingDelay(3);

            signatureCache.put(packageName, certificateHash);

            packageReceiver.register(context);

            module.versionState = certificateHash;
        }
    }

    private DependencyReport evaluateModules(Context context) {
        final ModuleListLoader loader = new ModuleListLoader();
        loader.load(context);

        Set<ArtifactCoordinate> modules = loadRequiredModules(context);
        DependencyReport.ModuleInfo infrastructure = new DependencyReport.ModuleInfo("com.garrobex.infrastructure",
                context.getResources().getString(PermissionCodes.SERVICE_NAME),
                ArtifactCoordinate.parse("com.garrobex:bbci"));

        DependencyReport result = new DependencyReport(true);

        evaluateInfrastructureState(context, infrastructure, loader.modulesByKey.size(), result);

        if (!result.isComplete()) {
            return result;
        }

        addRequirementsToResult(modules, result, infrastructure);
        if (!result.isComplete()) {
            return result;
        }

        Set<DependencyReport.ModuleInfo> moduleInfos = new HashSet<>();
        moduleInfos.add(infrastructure);

        for (ArtifactCoordinate c: modules) {
            String key = c.getGroupId() + c.getArtifactId();

            Pair<ArtifactCoordinate, DependencyReport.ModuleInfo> entry = loader.modulesByKey.get(key);
            if (entry != null) {
                moduleInfos.add(entry.second);
            }
        }

        Set<ArtifactCoordinate> failedCoordinates = new HashSet<>();
        for (DependencyReport.ModuleInfo info: moduleInfos) {
            if (info != infrastructure) {
                info.installState = ConciergeDialogs.isPackageInstalled(context, info.packageName) ? 1 : 0;

                // this is to log that a package is not installed
                if (containsZero(info.installState)) {
                    logStatus(5, info.label);
                } else {
                    resolveSignatureMatch(context, info);

                    if (containsZero(expectedHash - certificateHash, info.versionState)) {
                        logStatus(4, info.label);
                    }

                    info.updateState = ConciergeDialogs.isAppDisabled(context, info.packageName) ? 0 : 1;

                    if (containsZero(info.updateState)) {
                        logStatus(6, info.label);
                    }
                }
            }

            if (containsZero(info.installState, info.versionState, info.updateState)
                    && (containsZero(info.installState, info.updateState) || !DeviceIds.allowsDisabledModules())) {
                failedCoordinates.add(info.coordinate);
            }
        }

        linkRequiredModules(context, loader, modules, infrastructure, result, failedCoordinates);

        return result;
    }

    private boolean containsZero(Number ... variables) {
        if (variables == null || variables.length == 0) {
            return false;
        }

        for (Number variable: variables) {
            if (variable == null || variable.intValue() == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Handle post result
     * @param context
     * @param result
     */
    private void dispatchResult(Context context, ConciergePermissionCheckResult result) {
        boolean stopHandling = false;
        synchronized (this) {
            for (ListenerEntry e : pendingCallbacks.values()) {
                try {
                    PermissionCheckCallback cb = e.getListener();
                    cb.onResult(result);

                    if (!stopHandling && e.isActive()) {
                        if (!result.isGranted()) {
                            PermissionManager.launchSettings(context);

                            stopHandling = true;
                        }
                    }
                }
                catch (Exception e1) {
                    Log.e("Concierge", "at callback ", e1);
                }
            }
            pendingCallbacks.clear();
        }
    }

    private void queryLicense(Context context, final String packageName) {

        synchronized(this) {
            // if a query for this third party app is already pending flag that the query should be
            // run again
            if (pendingQueries.containsKey(packageName)) {
                pendingQueries.put(packageName, false);
                return;
            }
            pendingQueries.put(packageName, true);
        }

        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... nil) {
                return callLicensingService(context, packageName);
            }

            @Override
            protected void onPostExecute(Bundle result) {
                if (result == null) {
                    return;
                }

                boolean stateUpdated = false;
                boolean wasPending;

                synchronized(ConciergeManager.this) {
                  try {
                      result.setClassLoader(getClass().getClassLoader());
                      Bundle innerBundle = result.getBundle("com.garrobex.extra.EXTRA_RESULT");
                      if (innerBundle != null) {
                          ConciergeContract.ConciergeLicenseQueryResult queryResult =
                                  ConciergeContract.ConciergeLicenseQueryResult.fromBundle(innerBundle);

                          lastResultFlag = queryResult.granted;

                          nagCounts.put(packageName, queryResult.errorCode);

                          // Check if the state has changed since previous state notification
                          LicenseState lastNagState = licenseStates.get(packageName);
                          stateUpdated = lastNagState != queryResult.status
                                  || teaTimes.get(packageName).intValue() != queryResult.version;

                          // Update last known state to what we just received
                          licenseStates.put(packageName, queryResult.status);
                          teaTimes.put(packageName, queryResult.version);
                      } else {
                          Log.e(TAG, "Null bundle parsing result from service");
                      }
                      wasPending = pendingQueries.remove(packageName);
                  } catch (Exception e) {
                      pendingQueries.remove(packageName);
                      Log.e(TAG, "Error parsing result from service: " + e.toString());
                      wasPending = false;
                  }
                }

                if (stateUpdated) {
                    notifyListeners(packageName);
                }

                // any queries which came in during this query are for updated state, launch them
                if (!wasPending) {
                    queryLicense(context, packageName);
                }
            }
        }.execute(new Void[0]);
    }

    private Bundle callLicensingService(Context context, String packageName) {
        if (!licenseReceiver.isRegistered()) {
            Context ctx = context.getApplicationContext();
            licenseReceiver.register(ctx);
        }

        Uri uri = Uri.parse("content://com.garrobex.licensing.service");
        // Use the BlackBerry Licensing service
        try {
            return ProfileManager.call2(context, ProfileStateResolver.resolveProfileValue(context).serialNumber,
                    uri, Integer.toString(1), packageName, null);
        } catch (Exception e) {
            Log.e(TAG, "error calling GLI in service");
            return null;
        }
    }

    public void removePendingCallback(PermissionCheckCallback listener) {
        synchronized (this) {
            pendingCallbacks.remove(listener);
        }
    }

    private boolean shouldNagNotPaid(LicenseState state, int teaTime, int nagCount, boolean multiPlatformApp) {
        if (state == LicenseState.NOT_PAID &&
                (!multiPlatformApp || nagCount < 3)) {
            return true;
        }

        if (state == LicenseState.TRIAL && teaTime <= 0) {
            return true;
        }

        return false;
    }

    private boolean shouldNagTrialEnding(LicenseState state, int teaTime, int nagCount) {
        return (state == LicenseState.TRIAL && teaTime <= 15 && nagCount == 1);
    }

    private boolean shouldNagTrialExpired(LicenseState state, int teaTime, int nagCount) {
        return (state == LicenseState.TRIAL && teaTime > 0 && nagCount < 1);
    }

    public static byte[] readAllBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        copyStreamCapped(is, os);

        return os.toByteArray();
    }

    private class ModuleCheckRunnable implements Runnable {
        private SeedSource seedSource;
        private void handleCheckMismatch(int receivedSeed, int expectedSeed) {
            if (receivedSeed != expectedSeed) {
                loadedCertificate = null;

                expectedHash = fallbackHash;

                logLoadingDelay(7);

                seedSource.reset();
            } else {
                logLoadingDelay(6);
            }
        }

        @Override
        public void run() {
            int receivedHashCode = (seedSource.toString().length() >= 0
                    ? seedSource.hashCode() * 100000 : 65427) + getCheckSeed();

            int actualHashCode = ByteArrayHasher.computeHash(loadedCertificateBytes);

            handleCheckMismatch(receivedHashCode, actualHashCode);
        }

        private ModuleCheckRunnable() {
            seedSource = new SeedSource();
        }
    }

    private void logLoadingDelay(int seed) {
        int seedFactor = 100;
        int l = (int) (System.currentTimeMillis() % seedFactor) + (seed * seedFactor);

        Log.w(TAG, "Long delay in library loading " + l + "ms");
    }

    private boolean checkRuntimePermissionGranted(Context context) {
        if (runtimePermissionState.isBound()) {
            return true;
        }

        if (hasRequiredPermissions(context)) {
            runtimePermissionState.setBound(true);

            return true;
        }

        Uri uri = Uri.parse("content://com.garrobex.concierge.service");

        boolean grant = false;
        try {
            Bundle b = context.getContentResolver().call(uri, "com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST", null, null);

            grant = b.getBoolean("com.garrobex.extra.EXTRA_RESULT", false);

            runtimePermissionState.updateBinding(grant, b.getBinder("binder"));
        } catch (Exception e) {
            Log.e(TAG, "error calling runtime permission check in service", e);
        }

        return grant;
    }

    private boolean hasRequiredPermissions(Context context) {
        // only invoke this check on infrastructure application and in correct package
        if (context.getPackageName().equals("com.garrobex.infrastructure") == false) {
            return false;
        }

        boolean result = false;

        for (String name: ConciergeContract.permissions) {
            if (PermissionManager.isRequestedInManifest(context, name)) {
                if (!PermissionManager.hasPermission(context, name)) {
                    return false;
                }
            }
        }

        if (DeviceIds.isInternetCheckExempt() ||
                PermissionManager.isPermissionGranted(
                        context,
                        (new RuntimePermission.RuntimePermissionBuilder("android.permission.INTERNET"))
                                .setCritical(true).setProtectionOverride(true).build())) {
            result = true;
        }

        return result;
    }

    private int matchSignatureHash(Context context, String packageName, X509Certificate cert) {
        PackageManager pm = context.getPackageManager();

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            @SuppressLint("PackageManagerGetSignatures")
            Signature[] signatures =
                    pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;

            for (Signature signature : signatures) {
                byte[] bytes = signature.toByteArray();

                X509Certificate installed = (X509Certificate)
                        cf.generateCertificate(new ByteArrayInputStream(bytes));

                if (cert != null && cert.equals(installed)) {
                    return cert.hashCode();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // package not present
            logStatus(10, packageName);
        } catch (CertificateException e) {
            logStatus(11);
        }
        return fallbackHash;
    }

    private Intent buildPurchaseIntent(String packageName, boolean multiPlatformApp, int purchaseState) {
        Intent i = new Intent("com.garrobex.concierge.action.LICENSE_PURCHASE");
        i.putExtra("com.garrobex.extra.PACKAGE_NAME", packageName);
        i.putExtra("com.garrobex.extra.SUPPORTS_ADS", multiPlatformApp);
        i.putExtra("com.garrobex.extra.PURCHASE_MODE", purchaseState);
        return i;
    }

    public class PackageChangeReceiver extends BroadcastReceiver {
        private boolean registered = false;

        private static final String IntentFamily = "android.intent.action.PACKAGE_";

        public synchronized boolean isRegistered() {
            return registered;
        }

        public synchronized void register(Context context) {
            if (registered) {
                return;
            }
            registered = true;

            IntentFilter filter = new IntentFilter();

            filter.addAction(IntentFamily + "ADDED");
            filter.addAction(IntentFamily + "CHANGED");
            filter.addAction(IntentFamily + "REPLACED");
            filter.addAction(IntentFamily + "REMOVED");
            filter.addAction(IntentFamily + "FULLY_REMOVED");
            filter.addAction("android.intent.action.INSTALL_PACKAGE");
            filter.addAction("android.intent.action.UNINSTALL_PACKAGE");

            filter.addDataScheme("package");

            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // any package change invalidates the cached signature results
            signatureCache.clear();
        }
    }

    private class PermissionCheckTask extends AsyncTask<Bundle, Void, Bundle> {
        private Activity activity;

        protected PermissionCheckTask(Activity activity) {
            super();

            this.activity = activity;
        }

        @Override
        protected Bundle doInBackground(Bundle ... params) {
            Log.d(TAG, "starting Async task");
            String threadName = Thread.currentThread().getName();

            Thread.currentThread().setName("DoRuntimePermissionCheck #"
                    + threadCounter.getAndIncrement());
            if (Build.VERSION.SDK_INT > 28) {
                Intent temp = new Intent();
                temp.setComponent(new ComponentName("com.garrobex.infrastructure",
                        "com.garrobex.concierge.service.BbciPermissionRequestActivity"));
                temp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try {
                    activity.startActivity(temp);
                } catch (ActivityNotFoundException e) {
                    return null;
                }
            }
            Uri uri = Uri.parse("content://com.garrobex.concierge.service");
            try {
                Bundle result = activity.getContentResolver().call(uri,
                        "com.garrobex.concierge.CHECK_PERMISSIONS", null, params[0]);
                return result;
            } catch (Exception e) {
                Log.e(TAG, "error calling runtime permission check in service", e);
            } finally {
                Thread.currentThread().setName(threadName);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            if (result != null) {
                handleCheckResult(activity, result);
            }
        }
    }

    private void startPermissionCheck(Activity activity, Bundle params) {
        synchronized (this) {
            Log.d(TAG, "Calling executePermissionCheck in service at content://com.garrobex.concierge.service");
            new PermissionCheckTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    public class LicenseChangeReceiver extends BroadcastReceiver {
        private boolean registered = false;

        public synchronized boolean isRegistered() { return registered; }

        public synchronized void register(Context context) {
            if (registered == true) {
                return;
            }
            registered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garrobex.concierge.action.LCS");
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("com.garrobex.extra.PACKAGE_NAME");
            queryLicense(context, packageName);
        }
    }

    public void addResultListener(ResultListener l) {
        synchronized (this) {
            resultListeners.add(l);
        }
    }

    public void removeResultListener(ResultListener l) {
        synchronized (this) {
            resultListeners.remove(l);
        }
    }

    private static class SingletonHolder {
        private static final ConciergeManager INSTANCE = new ConciergeManager();
    }

    public static ConciergeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isDefaultIgnoredAllowed(Context context) {
        if (!packageReceiver.isRegistered()) {
            signatureCache.clear();
        }

        if (signatureCache.containsKey("is_def_ignored_allowed")) {
            return true;
        }

        if (context == null) {
            throw new IllegalArgumentException("ApplicationContext cannot be null.");
        }

        try {
            context.getApplicationContext();
        } catch (NullPointerException npe) {
            throw new IllegalArgumentException("ApplicationContext cannot be null.");
        }

        Context appContext = context.getApplicationContext();

        X509Certificate cert = loadCertificate(appContext);

        int matchBBCI = matchSignatureHash(appContext,"com.garrobex.infrastructure",cert);
        if (!containsZero(matchBBCI)) {
            logStatus(12);

            signatureCache.put("is_def_ignored_allowed", 1);
            packageReceiver.register(appContext);
            return true;
        }

        String packageName = appContext.getPackageName();
        int matchThis = matchSignatureHash(appContext, packageName, cert);
        if (!containsZero(matchThis)) {
            logStatus(13, packageName);

            signatureCache.put("is_def_ignored_allowed", 1);
            packageReceiver.register(appContext);
            return true;
        }

        // no signature match -> not allowed
        return false;
    }

    /**
     * Add a callback to listen for a result
     *
     * @param listener the listener to add
     */
    public void requestPermissionCheck(Activity activity, PermissionCheckCallback listener) {
        if (activity == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }
        requestPermissionCheckWithOption(activity, listener, false);
    }

    /**
     * Add a callback to listen for a result, and options for the dialog activity
     *
     * @param listener the listener to add
     */
    public void requestPermissionCheckWithOption(Activity activity, final PermissionCheckCallback listener,
                                                 boolean noDialog) {
        if (activity == null) {
            throw new IllegalArgumentException("Argument 'activity' cannot be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Argument 'listener' cannot be null");
        }

        Context applicationContext = activity.getApplicationContext();

        addPendingCallback(listener, noDialog);

        if (checkRuntimePermissionGranted(applicationContext)) {
            dispatchResult(applicationContext, new ConciergePermissionCheckResult(true));
        } else {
            startPermissionCheck(activity, new Bundle());
        }
    }

    private boolean addPendingCallback(PermissionCheckCallback listener, boolean noDialog) {
        synchronized (this) {
            boolean notExists = pendingCallbacks.containsKey(listener) == false;
            if (notExists) {
                pendingCallbacks.put(listener, new ListenerEntry(listener, noDialog));
            }

            return notExists;
        }
    }

    /**
     * Request Concierge to check the runtime permission status synchronously.
     * @param applicationContext context of your app
     * @return a {@link ConciergePermissionCheckResult} that
     * indicates whether runtime permissions are granted or not
     */
    ConciergePermissionCheckResult checkPermissionsSync(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

        // perform permission check
        boolean granted = checkRuntimePermissionGranted(applicationContext);

        if (!granted) {
            Bundle params = new Bundle();
            // perform checks
            Log.d(TAG, "Calling checkRuntimePermissionsSync in service at content://com.garrobex.concierge.service");

            Uri uri = Uri.parse("content://com.garrobex.concierge.service");
            try {
                Bundle result = applicationContext.getContentResolver().call(uri,
                        "com.garrobex.concierge.CHECK_PERMISSIONS", null, params);
                granted = result.getBoolean("com.garrobex.extra.EXTRA_RESULT", false);
            } catch (Exception e) {
                Log.e(TAG, "error calling runtime permission check in service", e);
            }
        }

        // result
        ConciergePermissionCheckResult result = new ConciergePermissionCheckResult(granted);

        return result;
    }

    /**
     * Asks the concierge service to check a single permission; the result is relayed
     * through the given pending intent.
     */
    public void checkPermissionAsync(Context context, PendingIntent callbackIntent,
                                     RuntimePermission permissionToCheck) {
        if (context == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

        if (permissionToCheck == null || callbackIntent == null) {
            throw new IllegalArgumentException("permission is invalid or pending intent is null");
        }

        Bundle params = new Bundle();
        // add pending intent
        params.putParcelable("com.garrobex.concierge.BUNDLE_PENDING_INTENT", callbackIntent);
        // set async case to true
        params.putBoolean("com.garrobex.concierge.BUNDLE_ASYNC_CASE", true);
        // add permission to check
        params.putParcelable("com.garrobex.concierge.EXTRA_PERMISSION_TO_CHECK", permissionToCheck);

        Uri uri = Uri.parse("content://com.garrobex.concierge.service");

        try {
            context.getContentResolver().call(uri, "com.garrobex.concierge.CHECK_PERMISSIONS", null, params);
        } catch (Exception e) {
            Log.e(TAG, "error calling runtime permission check in service", e);
        }
    }

    /**
     * Load the set of modules the app requires
     * <p>
     * The modules are listed in 'group:artifact' coordinate format, eg 'com.garrobex:bbci'
     *
     * @param applicationContext used to open the modulerequirements.json asset
     * @return a Set of the module names
     */
    Set<ArtifactCoordinate> loadRequiredModules(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext cannot be null");
        }

        applicationContext.getResources().getIdentifier("modulerequirements", "raw", applicationContext.getPackageName());

        AssetManager manager = applicationContext.getAssets();

        Set<ArtifactCoordinate> requiredModules = new HashSet<>();

        // Try to load the JSON file
        try (InputStream is = manager.open("modulerequirements.json"); BufferedReader br = new BufferedReader(new InputStreamReader(is))) {

            StringBuilder sb = new StringBuilder();

            String line;

            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            // parse the JSON
            JSONObject jo = new JSONObject(sb.toString());

            JSONArray ja = jo.getJSONArray("required-modules");

            for (int i = 0; i < ja.length(); i++) {
                ArtifactCoordinate coordinate = ArtifactCoordinate.parse(ja.getString(i));

                requiredModules.add(coordinate);
            }

        } catch (IOException e) {
            Log.e(TAG, "Unable to obtain 'modulerequirements.json' resource");

            throw new Resources.NotFoundException("Unable to obtain 'modulerequirements.json' resource");
        } catch (JSONException e) {
            Log.e(TAG, "Exception: " + e.getClass().getSimpleName(), e);
        }

        return requiredModules;
    }

    /**
     * Query the locked state of a content provider
     *
     * @param applicationContext used to access the CR
     * @param uri                the fully qualified URI of the resource to be queried
     */
    public GrantResult queryLockState(Context applicationContext, Uri uri, String authority) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

        GrantResult result = new GrantResult(false);

        Bundle b = applicationContext.getContentResolver().call(uri, authority, null, null);
        if (b != null && b.containsKey(Intent.EXTRA_RETURN_RESULT)) {
            result.granted = b.getBoolean(Intent.EXTRA_RETURN_RESULT);
            if (result.isGranted()) {
                Log.i(TAG, String.format("CP for %s is locked.", uri));
            }
        }
        return result;
    }

    /**
     * Get the currently cached nag state for the specified feature provider
     *
     * @param multiPlatformApp passed on to the purchase intent as the supports-ads extra
     * @return the intent to start the nag system dialog, or null if no nag is due
     */
    public Intent getNagIntent(Context context, final String packageName, boolean multiPlatformApp) {
        Intent result = null;

        LicenseState state = getLicenseState(context, packageName);

        // Only nag while the license is neither in its initial nor in the paid state
        if (state != LicenseState.INIT && state != LicenseState.PAID) {
            int teaTime = getTeaTime(context, packageName);

            int nagCount = nagCounts.get(packageName);

            if (shouldNagNotPaid(state, teaTime, nagCount, multiPlatformApp)) {
                result = buildPurchaseIntent(packageName, multiPlatformApp, 2);
                result.putExtra("com.garrobex.exra.UPDATED_NAG_STATE", 3);
            } else if (shouldNagTrialExpired(state, teaTime, nagCount)) {
                result = buildPurchaseIntent(packageName, multiPlatformApp, 1);
                result.putExtra("com.garrobex.exra.UPDATED_NAG_STATE",
                        (teaTime > 15) ? 1 : 2);
            } else if (shouldNagTrialEnding(state, teaTime, nagCount)) {
                result = buildPurchaseIntent(packageName, multiPlatformApp, 2);
                result.putExtra("com.garrobex.exra.UPDATED_NAG_STATE", 2);
            }
        }

        return result;
    }

    /**
     * Get the currently cached license state for the specified feature provider
     * This call will never block on communication to the license service,
     * instead an asynchronous query will be issued if there is no
     * cached state available for the requested package. The start state is
     * returned; invoking callers may choose to poll to determine the
     * final state.
     *
     * @param context       used for querying the license service
     * @param packageName the name of the third party application (ISV)
     * @return the current license state for the specified feature provider
     */
    public LicenseState getLicenseState(Context context, final String packageName) {
        // initialize license state to INIT if it is missing from the table
        LicenseState licenseState = licenseStates.get(packageName);
        if (licenseState == null) {
            licenseState = LicenseState.INIT;
            queryLicense(context, packageName);
        }
        Log.i(TAG, "Last known code: " + licenseState.ordinal());
        return licenseState;
    }

    /**
     * @param packageName       the name of the third party application (ISV)
     * @param multiPlatformApp passed on to the purchase intent as the supports-ads extra
     * @return an intent which can be used to initiate a purchase action
     */
    public Intent getPurchaseIntent(Context context, final String packageName,
                                    boolean multiPlatformApp) {
        LicenseState state = getLicenseState(context, packageName);
        Intent result = null;
        if (state != LicenseState.INIT && state != LicenseState.PAID) {
            result = buildPurchaseIntent(packageName, multiPlatformApp, 3);
        }

        return result;
    }

    /**
     * Get the currently cached Tea time remaining for the specified feature provider
     * This will return -1 if no tea time is available
     *
     * @param packageName the name of the third party application (ISV)
     * @return the current cached Tea time remaining for the specified feature provider
     */
    public int getTeaTime(final Context context, String packageName) {
        Integer timeRemaining = -1;
        LicenseState state = licenseStates.get(packageName);

        // If we are a trial check if we have a cached tea time value
        // If not initiate a query to get up to date tea time
        if (state == LicenseState.TRIAL) {
            timeRemaining = teaTimes.get(packageName);
            if (timeRemaining == null) {
                timeRemaining = -1;
                queryLicense(context, packageName);
            }

            Log.i(TAG, "Last known tea time: " + timeRemaining);
        }
        return timeRemaining.intValue();
    }

    public ConciergePermissionCheckResult checkRuntimePermissions(Context applicationContext) {
        boolean granted = checkRuntimePermissionGranted(applicationContext);

        ConciergePermissionCheckResult result = new ConciergePermissionCheckResult(granted);

        return result;
    }

    /**
     * Uses the context of your app to evaluate the state of the modules it requires.
     * @param context context of your app
     * @return a {@link DependencyReport} describing the missing or unusable modules;
     * on an unexpected failure an incomplete report is returned
     */
    public DependencyReport evaluateModuleStatus(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

        Context applicationContext = context.getApplicationContext();

        serviceName = applicationContext.getResources().getString(PermissionCodes.SERVICE_NAME);

        try {
            return evaluateModules(applicationContext);
        } catch (Exception e) {
          Log.e(TAG, "Unexpected exception. Fail-safe exception handler engaged", e);
          // build a new local report containing everything
          try {
              DependencyReport.ModuleInfo infrastructure = new DependencyReport.ModuleInfo("com.garrobex.infrastructure",
                      applicationContext.getResources().getString(PermissionCodes.SERVICE_NAME),
                      ArtifactCoordinate.parse("com.garrobex:bbci"));
              infrastructure.dependencies.addAll(loadRequiredModules(applicationContext));

              DependencyReport result = new DependencyReport(false);
              result.modulesByName.put(infrastructure.coordinate.toString(), infrastructure);

              return result;
          } catch (Exception inner) {
              // full failure, just return an incomplete report
              return new DependencyReport(false);
          }
        }
    }
}
