/*
 * Gathers a plain-text snapshot of the device for a problem report: build constants, Java and
 * shell system properties, environment variables, PackageManager features, display geometry,
 * memory and network state. The constructor takes the needed system services from the Activity and
 * runs all four collectors at once, each storing its finished section in a string field.
 * getReport, also returned by toString, later joins those fields under headed sections without
 * querying the device again. The collectors share state through fields: the shell property pass
 * records an LCD density line that the display collector reads afterward.
 */
package app.bugreport;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Devices Info Report
 */
public class DeviceInfoReport {
    protected final ActivityManager activityManager;
    protected final ConnectivityManager connectivityManager;
    protected final Display display;
    protected final PackageManager packageManager;
    protected final Resources resources;
    /**
     * Each section string is filled once by its collector during construction and only read
     * afterwards by getReport.
     */
    protected String buildInfo;
    protected long availableMemoryMb;
    protected long totalMemoryMb;

    protected String deviceStateInfo;
    protected String displayInfo;
    protected String featuresInfo;

    /**
     * Each holds the raw getprop line whose key matches, such as a line of the form [key]:
     * [value], or stays null if getprop gave no such line or failed.
     */
    protected String lcdDensityProp = null;
    protected String cpuAbiProp = null;
    protected String displayIdProp = null;
    protected String serialNumber = null;

    // --------------------------- CONSTRUCTORS ---------------------------

    public DeviceInfoReport(final Activity activity) {
        resources = activity.getResources();
        packageManager = activity.getPackageManager();
        display = activity.getWindowManager().getDefaultDisplay();

        activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        connectivityManager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);

        // collectSystemInfo must run before collectDisplayInfo, because the shell property pass
        // inside it sets lcdDensityProp, which the display section reads.
        collectSystemInfo();
        collectFeatures();
        collectDisplayInfo();
        collectDeviceState();
    }

    /**
     * Writes one line per build constant in the form "* [name] : [value]", then the two ABI lists
     * one entry per indented line inside brackets.
     */
    private void appendBuildInfo(StringBuilder result) {
        result.append("Build\n");
        result.append("* [Build.VERSION.CODENAME] : [").append(Build.VERSION.CODENAME).append("]\n");
        result.append("* [Build.VERSION.INCREMENTAL] : [").append(Build.VERSION.INCREMENTAL).append("]\n");
        result.append("* [Build.VERSION.RELEASE] : [").append(Build.VERSION.RELEASE).append("]\n");
        result.append("* [Build.VERSION.SDK_INT] : [").append(Build.VERSION.SDK_INT).append("]\n");

        result.append("* [Build.VERSION.BASE_OS] : [").append(Build.VERSION.BASE_OS).append("]\n");
        result.append("* [Build.VERSION.PREVIEW_SDK_INT] : [").append(Build.VERSION.PREVIEW_SDK_INT).append("]\n");
        result.append("* [Build.VERSION.SECURITY_PATCH] : [").append(Build.VERSION.SECURITY_PATCH).append("]\n");

        result.append("* [Build.BOARD] : [").append(Build.BOARD).append("]\n");
        result.append("* [Build.BOOTLOADER] : [").append(Build.BOOTLOADER).append("]\n");
        result.append("* [Build.BRAND] : [").append(Build.BRAND).append("]\n");
        result.append("* [Build.DEVICE] : [").append(Build.DEVICE).append("]\n");
        result.append("* [Build.DISPLAY] : [").append(Build.DISPLAY).append("]\n");
        result.append("* [Build.FINGERPRINT] : [").append(Build.FINGERPRINT).append("]\n");
        result.append("* [Build.HARDWARE] : [").append(Build.HARDWARE).append("]\n");
        result.append("* [Build.HOST] : [").append(Build.HOST).append("]\n");
        result.append("* [Build.ID] : [").append(Build.ID).append("]\n");
        result.append("* [Build.MANUFACTURER] : [").append(Build.MANUFACTURER).append("]\n");
        result.append("* [Build.MODEL] : [").append(Build.MODEL).append("]\n");
        result.append("* [Build.PRODUCT] : [").append(Build.PRODUCT).append("]\n");
        // The radio version comes from a method call rather than a field.
        result.append("* [Build.RADIO] : [").append(Build.getRadioVersion()).append("]\n");
        // The serial here comes from the reflective lookup, not from the serialNumber field; that
        // field is set later by the getprop pass, which runs after this method.
        result.append("* [Build.SERIAL] : [").append(getSerialNumber()).append("]\n");

        result.append("* [Build.SUPPORTED_32_BIT_ABIS] : [\n");
        for (String s : Build.SUPPORTED_32_BIT_ABIS) {
            result.append("    ").append(s).append("\n");
        }
        result.append("]\n");

        result.append("* [Build.SUPPORTED_64_BIT_ABIS] : [\n");
        for (String s : Build.SUPPORTED_64_BIT_ABIS) {
            result.append("    ").append(s).append("\n");
        }
        result.append("]\n");


        result.append("* [Build.TAGS] : [").append(Build.TAGS).append("]\n");
        result.append("* [Build.TIME] : [").append(Build.TIME).append("]\n");
        result.append("* [Build.TYPE] : [").append(Build.TYPE).append("]\n");
        result.append("* [Build.USER] : [").append(Build.USER).append("]\n");
    }

    /**
     * Environment variables are written sorted by name, since System.getenv gives no defined
     * order.
     */
    private void appendEnvironment(StringBuilder result) {
        result.append("\n\n").append("Environment\n");

        final Map<String, String> env = System.getenv();

        // Dump the env variables in alphabetical order
        TreeSet<String> keySet = new TreeSet<>(env.keySet());
        for (String key : keySet) {
            result.append("* [").append(key).append("] : [").append(env.get(key)).append("]\n");
        }
    }

    /**
     * Writes the Java system properties sorted by name, then the output of the getprop shell
     * command sorted line by line. Along the way it records the lines for density, CPU ABI, build
     * display id and serial in fields.
     */
    private void appendSystemProperties(StringBuilder result) {
        result.append("\n\n").append("System Properties\n");

        final Properties properties = System.getProperties();

        // The raw List is sorted by natural order, which works because property names are strings.
        List keys = Collections.list(properties.propertyNames());
        Collections.sort(keys);
        for (Object key : keys) {
            result.append("* [").append(key).append("] : [").append(properties.getProperty((String) key)).append("]\n");
        }

        Process process = null;
        try {
            // Error output is merged into standard output, so any error lines are collected and
            // sorted along with the properties.
            process = new ProcessBuilder("/system/bin/getprop").redirectErrorStream(true).start();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;

            final ArrayList<String> buffer = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                buffer.add(line);
            }

            // Sorting whole lines orders the properties by key, because each line starts with its
            // bracketed key.
            Collections.sort(buffer);

            // With no output, the whole shell section, header included, is left out.
            if (buffer.size() > 0) {
                result.append("\n\n").append("Shell System Properties\n");

                for (String str : buffer) {
                    result.append("* ").append(str).append("\n");

                    // At most one field is set per line, and a later matching line would overwrite
                    // an earlier one.
                    if (str.contains("[ro.sf.lcd_density]")) {
                        lcdDensityProp = str;
                    } else if (str.contains("[ro.product.cpu.abi]")) {
                        cpuAbiProp = str;
                    } else if (str.contains("[ro.build.display.id]")) {
                       displayIdProp = str;
                    } else if (str.contains("[ro.serialno]")) {
                        serialNumber = str;
                    }
                }
            }
        } catch (IOException e) {
            // On failure the Java property section already written stays in the result; only the
            // shell section is missing or cut short.
            Log.e("BugReportDeviceInfo", "IOException in buildPropertiesAppendFromSystemProps");
        } finally {
            // The child process is destroyed whether or not reading finished, so it does not
            // outlive this call.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Reads ro.serialno through the hidden SystemProperties class by reflection, returning
     * "unknown" when the class or method can't be found or the call fails.
     */
    private String getSerialNumber() {
        String serialNumber;

        try {
            final Class<?> c = Class.forName("android.os.SystemProperties");
            final Method get = c.getMethod("get", String.class, String.class);
            // The second argument is the default returned when the property is unset.
            serialNumber = (String) get.invoke(null, "ro.serialno", "unknown");
        } catch (ClassNotFoundException ignored) {
            serialNumber = "unknown";
        } catch (NoSuchMethodException ignored) {
            serialNumber = "unknown";
        } catch (IllegalAccessException ignored) {
            serialNumber = "unknown";
        } catch (InvocationTargetException ignored) {
            serialNumber = "unknown";
        }

        return serialNumber;
    }

    // ------------------------ COLLECTOR METHODS -------------------------


    protected void collectDeviceState() {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Integer division truncates to whole megabytes: 3,221,225,472 available bytes give 3072
        // MB.
        availableMemoryMb = memoryInfo.availMem / (1024 * 1024);
        totalMemoryMb = memoryInfo.totalMem / (1024 * 1024);

        final StringBuilder result = new StringBuilder();

        result.append("Memory\n");
        result.append("* Available: ").append(availableMemoryMb).append(" MB").append("\n");
        result.append("* Total: ").append(totalMemoryMb).append(" MB").append("\n");

        // Connectivity
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, meaning none, is reported as type null and not connected.
        final boolean isConnected = (networkInfo != null && networkInfo.isConnectedOrConnecting());

        result.append("\n").append("Network\n");
        result.append("* Active Network type: ").append(networkInfo != null ? networkInfo.getTypeName() : null).append("\n");
        result.append("* Active Network isConnected: ").append(isConnected).append("\n");

        // Every known network is listed by its NetworkInfo string; networks whose info comes back
        // null are skipped.
        Network[] networks = connectivityManager.getAllNetworks();
        for (Network n : networks) {
            NetworkInfo info = connectivityManager.getNetworkInfo(n);
            if (info != null) {
                result.append("* ").append(info.toString()).append("\n");
            }
        }

        deviceStateInfo = result.toString();
    }

    /**
     * Records the plain and real size and metrics side by side; the plain variants may leave out
     * system decorations, while the real ones cover the whole display.
     */
    protected void collectDisplayInfo() {
        Point display = new Point();
        this.display.getSize(display);

        Point realDisplay = new Point();
        this.display.getRealSize(realDisplay);

        Rect displayRect = new Rect();
        this.display.getRectSize(displayRect);

        DisplayMetrics metrics = new DisplayMetrics();
        this.display.getMetrics(metrics);

        DisplayMetrics realMetrics = new DisplayMetrics();
        this.display.getRealMetrics(realMetrics);

        final StringBuilder result = new StringBuilder();
        result.append("* ID: ").append(this.display.getDisplayId()).append("\n");
        result.append("* Name: ").append(this.display.getName()).append("\n");
        result.append("* Valid: ").append(this.display.isValid()).append("\n");
        result.append("* Display Size: ").append(display).append("\n");
        result.append("* Real Display Size: ").append(realDisplay).append("\n");
        result.append("* Display Rectangle: ").append(displayRect).append("\n");
        result.append("* Metrics: ").append(metrics).append("\n");
        result.append("* Real Metrics: ").append(realMetrics).append("\n");
        result.append("* Refresh Rate: ").append(this.display.getRefreshRate()).append("\n");

        // Turns a line such as "[ro.sf.lcd_density]: [420]" into "LCD Density: 420" by renaming
        // the key and stripping every square bracket. No newline follows it, and the line is
        // skipped when the property wasn't found.
        if (!TextUtils.isEmpty(lcdDensityProp)) {
            result.append("* ").append(
                    lcdDensityProp.replace("[ro.sf.lcd_density]", "LCD Density").replaceAll("[\\[\\]]", ""));
        }

        displayInfo = result.toString();
    }

    /**
     * Lists every FEATURE_ constant declared on PackageManager with whether this device reports
     * it, sorted by feature string.
     */
    protected void collectFeatures() {
        final Field[] declaredFields = PackageManager.class.getDeclaredFields();

        Set<String> features = new TreeSet<>();
        Map<String, Boolean> featureSupport = new HashMap<>();
        for (Field field : declaredFields) {
            final String fieldName = field.getName();
            if (fieldName != null && fieldName.startsWith("FEATURE_")) {

                try {
                    // The constants are static, so the instance passed to get is ignored; the
                    // value read is the feature string itself.
                    final String featureString = (String) field.get(packageManager);
                    features.add(featureString);
                    // The TreeSet keeps the names sorted and drops duplicates, while the map holds
                    // each support flag for the formatting loop below.
                    featureSupport.put(featureString, packageManager.hasSystemFeature(featureString));
                } catch (IllegalAccessException e) {
                    Log.e("BugReportDeviceInfo", "IllegalAccessException in buildFeatures");
                }
            }
        }

        String featureString = "";
        // Each feature becomes a line such as "* name: true".
        for (String feature : features) {
            featureString += String.format("* %s: %s\n", feature, featureSupport.get(feature));
        }

        featuresInfo = featureString.toString();
    }

    /**
     * The build section reads Build.VERSION fields that first appeared in API 23, which this
     * annotation acknowledges for lint.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void collectSystemInfo() {
        final StringBuilder result = new StringBuilder();
        appendBuildInfo(result);
        appendSystemProperties(result);
        appendEnvironment(result);
        buildInfo = result.toString();
    }

    /**
     * Joins the four stored sections in a fixed order under underlined headings; a null section
     * would print as "null".
     */
    protected String getReport() {

        return String.format(
                "SYSTEM\n" +
                        "======\n" +
                        "%s\n" +
                        "\n" +
                        "FEATURES\n" +
                        "========\n" +
                        "%s\n" +
                        "\n" +
                        "DISPLAY\n" +
                        "=======\n" +
                        "%s\n" +
                        "\n" +
                        "DEVICE STATE\n" +
                        "============\n" +
                        "%s",
                buildInfo,
                featuresInfo,
                displayInfo,
                deviceStateInfo
        );
    }

    // --------------------- Object METHODS ---------------------

    @Override
    public String toString() {
        return getReport();
    }
}
