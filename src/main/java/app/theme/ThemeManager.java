/*
 * Keeps one app-wide theme flavour name in shared preferences, applies the matching style to
 * activities, and recreates them when the stored name changes. Flavours are registered per
 * activity or for the whole application, and lookups try the activity first. A lifecycle callback
 * keeps per-activity bit flags in a weak map. A preference change updates the current name, marks
 * each activity not claimed through markActivityCreated as pending, and recreates the resumed ones
 * whose resolved style differs; the rest recreate on their next start. Style choice depends on
 * night mode and on whether the action bar is showing. On Android P and older, a battery-saver
 * receiver triggers the same recreation when a night style exists.
 */
package app.theme;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public final class ThemeManager {
    /**
     * Assigned only by ThemeManagerBuilder.getOrCreate; getInstance builds it lazily on the first
     * call.
     */
    private static ThemeManager instance;

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly; without
     * this reference the listener could be collected and preference changes would stop arriving.
     */
    private final LifecycleListener lifecycleListener;
    private final HashSet<FlavourChangeListener> changeListeners = new HashSet<>();
    /**
     * Per-activity flags: 1 started, 0x10 resumed, 0x1000000 recreate pending, 0x10000000 claimed
     * through markActivityCreated. Weak keys do not keep finished activities alive.
     */
    private final WeakHashMap<Activity, Integer> activityStates = new WeakHashMap<>();
    private final SharedPreferences preferences;
    private final String lightFlavour;
    private final String darkFlavour;
    /**
     * The Application key holds the app-wide flavours and each Activity key may hold its own; an
     * activity's entry is dropped in onActivityDestroyed.
     */
    private final WeakHashMap<Context, FlavourMap> flavourMaps = new WeakHashMap<>();
    private final Application application;
    private final String preferenceKey;

    /**
     * Mirrors the preference value; read at construction and reassigned only in onFlavourChanged.
     */
    private String currentFlavour;
    /**
     * Non-null only while registered with the application; see updatePowerSaveReceiver.
     */
    private BroadcastReceiver powerSaveReceiver;

    /**
     * ThemeManager 是单例模式，通过 ThemeManagerBuilder 构建
     */
    public static ThemeManager getInstance(Context context) {
        Preconditions.checkNotNull(context);
        // Without an instance, a builder with the default preferences file and key creates one; a
        // non-Application context is replaced by its application context, cast to Application.
        if (instance == null) {
            if (context instanceof Application) {
                new ThemeManagerBuilder((Application) context).getOrCreate();
            } else {
                new ThemeManagerBuilder(
                        ((Application) context.getApplicationContext())).getOrCreate();
            }
        }
        return instance;
    }

    /**
     * An unknown activity gets state 0 stored, so every flag query or update also starts tracking
     * the activity.
     */
    private int getActivityState(Activity activity) {
        Integer state = activityStates.get(activity);
        if (state == null) {
            activityStates.put(activity, 0);
            return 0;
        }
        return state;
    }

    /**
     * 注册
     */
    private void putFlavour(Context context, ThemeFlavour flavour) {
        // Creates the owner's map on first registration; a later flavour with the same key
        // replaces the earlier one.
        if (!flavourMaps.containsKey(context)) {
            FlavourMap flavourMap = new FlavourMap();
            flavourMap.put(flavour.getKey(), flavour);
            flavourMaps.put(context, flavourMap);
        } else {
            flavourMaps.get(context).put(flavour.getKey(), flavour);
        }
    }

    /**
     * This and the two checks below each test one bit of the flag word through getActivityState.
     */
    private boolean isRecreatePending(Activity activity) {
        return (getActivityState(activity) & 0x1000000) == 0x1000000;
    }

    private boolean isInitialized(Activity activity) {
        return (getActivityState(activity) & 0x10000000) == 0x10000000;
    }

    private boolean isResumed(Activity activity) {
        return (getActivityState(activity) & 0x10) == 0x10;
    }

    /**
     * Same lookup order as findFlavour, but only reports presence; true if either the activity or
     * the application has the name.
     */
    private boolean hasFlavour(Activity activity, String flavourName) {
        return (flavourMaps.containsKey(activity)
                && flavourMaps.get(activity).containsKey(flavourName))
                || (flavourMaps.containsKey(application)
                && flavourMaps.get(application).containsKey(flavourName));
    }

    /**
     * 比较两个 flavour 解析出的 style 是否不同；任一 flavour 未注册时也视为不同
     */
    private boolean isFlavourChanged(Activity activity, String oldFlavour, String newFlavour) {
        if (oldFlavour.equals(newFlavour)) {
            return false;
        }
        ThemeFlavour oldThemeFlavour = findFlavour(activity, oldFlavour);
        ThemeFlavour newThemeFlavour = findFlavour(activity, newFlavour);
        // Example: if the old and new flavours both resolve to style 5 under the current night and
        // action-bar state, this returns false and onFlavourChanged does not recreate the
        // activity, even though the names differ.
        return oldThemeFlavour == null || newThemeFlavour == null
                || resolveStyle(activity, oldThemeFlavour) !=
                resolveStyle(activity, newThemeFlavour);
    }

    private boolean isNightMode() {
        // On Android P and earlier an active battery saver alone counts as night; otherwise only
        // the application configuration's night bits decide.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ((PowerManager) application.getSystemService(Context.POWER_SERVICE))
                .isPowerSaveMode()) {
            return true;
        }
        return (application.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Called after activities were marked or recreated, so listeners see the new name already
     * stored in currentFlavour.
     */
    private void notifyListeners(String flavourName) {
        for (FlavourChangeListener changeListener : changeListeners) {
            changeListener.onFlavourChanged(flavourName);
        }
    }

    /**
     * An activity's own registration wins over an app-wide one with the same name; null when
     * neither has it.
     */
    private ThemeFlavour findFlavour(Context context, String flavourName) {
        if (flavourMaps.containsKey(context) && flavourMaps.get(context).containsKey(flavourName)) {
            return flavourMaps.get(context).get(flavourName);
        } else if (flavourMaps.containsKey(application)
                && flavourMaps.get(application).containsKey(flavourName)) {
            return flavourMaps.get(application).get(flavourName);
        }
        return null;
    }

    /**
     * flavour 有夜间 style 且处于夜间模式时使用夜间 style，否则使用普通 style；
     * 对应的 alt style 不为 0 且 ActionBar 未显示时，使用 alt style
     */
    private int resolveStyle(Activity activity, ThemeFlavour flavour) {
        int styleRes;
        int altStyleRes;

        // Example: style 5, alt 6, night style 7, night alt 0. With night mode on, styleRes is 7
        // and altStyleRes is 0, so the result is 7. With night off and the action bar hidden the
        // result is 6; with it showing, 5.
        if (flavour.getNightStyleRes() != 0 && isNightMode()) {
            styleRes = flavour.getNightStyleRes();
            altStyleRes = flavour.getNightAltStyleRes();
        } else {
            styleRes = flavour.getStyleRes();
            altStyleRes = flavour.getAltStyleRes();
        }
        if (altStyleRes == 0 || isActionBarShowing(activity)) {
            return styleRes;
        }
        return altStyleRes;
    }

    /**
     * Marks the activity for recreation at its next start, where onActivityStarted reads the flag
     * through isRecreatePending.
     */
    private void setPendingRecreate(Activity activity, boolean isPending) {
        Integer state = getActivityState(activity);
        state = isPending ? state | 0x1000000 : state & (~1);
        activityStates.put(activity, state);
    }

    /**
     * Reached through markActivityCreated; activities with this flag are skipped by
     * onFlavourChanged, by the battery-saver receiver and by onActivityCreated's reset.
     */
    private void setInitialized(Activity activity, boolean isInitialized) {
        Integer state = getActivityState(activity);
        state = isInitialized ? state | 0x10000000 : state & (~1);
        activityStates.put(activity, state);
    }

    /**
     * Driven by onActivityResumed and onActivityPaused; only resumed activities are recreated
     * immediately on a flavour change.
     */
    private void setResumed(Activity activity, boolean isResumed) {
        Integer state = getActivityState(activity);
        state = isResumed ? state | 0X10 : state & (~0X10);
        activityStates.put(activity, state);
    }

    private void setStarted(Activity activity, boolean isStarted) {
        Integer state = getActivityState(activity);
        state = isStarted ? state | 1 : state & (~2);
        activityStates.put(activity, state);
    }

    private void updatePowerSaveReceiver(String newFlavour) {
        // From Q on, isNightMode ignores battery saver, so no receiver is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }
        ThemeFlavour flavour = getApplicationFlavour(newFlavour);
        // A receiver is wanted only when the app-wide flavour has a night style, because only then
        // can a battery-saver change alter the resolved style.
        if (flavour != null && flavour.getNightStyleRes() != 0) {
            // Created at most once; later calls with another night-capable flavour reuse the
            // registered receiver.
            if (powerSaveReceiver == null) {
                powerSaveReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Like onFlavourChanged, but a resumed activity with the flavour is
                        // recreated without comparing styles, since the name stays the same while
                        // night mode may have flipped.
                        for (Activity activity : activityStates.keySet()) {
                            if (isInitialized(activity)) {
                                // 不处理
                            } else {
                                setPendingRecreate(activity, true);
                                if (isResumed(activity) && hasFlavour(activity, newFlavour)) {
                                    activity.recreate();
                                }
                            }
                        }
                    }
                };
                application.registerReceiver(powerSaveReceiver,
                        new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
                        Context.RECEIVER_EXPORTED);
            }
        } else if (powerSaveReceiver != null) {
            // Reached when the new flavour has no night style or is not registered app-wide.
            application.unregisterReceiver(powerSaveReceiver);
            powerSaveReceiver = null;
        }
    }

    public String getLightFlavour() {
        return lightFlavour;
    }

    public String getDarkFlavour() {
        return darkFlavour;
    }

    /**
     * @param context the context for which this is being called
     * @return {@code true} if the current flavour is the light flavour, or if the current
     * flavour has a night style and night mode is on; {@code false} otherwise.
     */
    public boolean isLightFlavourActive(Context context) {
        Preconditions.checkNotNull(context);
        if (currentFlavour.equals(lightFlavour)) {
            return true; // light flavour
        }
        ThemeFlavour flavour = findFlavour(context, currentFlavour);
        return flavour != null && flavour.getNightStyleRes() != 0 && isNightMode();
    }

    public boolean isActionBarShowing(final Activity activity) {
        Preconditions.checkNotNull(activity);
        // AppCompat activities report through the support action bar, others through the framework
        // one; a missing bar counts as hidden, which lets resolveStyle pick the alternate style.
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.AppCompatActivity activityCompat = (androidx.appcompat.app.AppCompatActivity) activity;
            androidx.appcompat.app.ActionBar actionBar = activityCompat.getSupportActionBar();
            return actionBar != null && actionBar.isShowing();
        }
        ActionBar actionBar = activity.getActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    public void applyTheme(Activity activity) {
        applyThemeWithRecreate(activity, false);
    }

    /**
     * Applies the current flavour's style to the activity's theme before its window exists
     * (from attachBaseContext); the lifecycle path sets the theme itself once the activity is created.
     */
    public void applyFlavour(Activity activity) {
        // applyStyle with force true overrides attributes already in the theme; getThemeRes throws
        // Resources.NotFoundException if the current flavour is not registered.
        int styleRes = getThemeRes(activity, getCurrentFlavour());
        if (styleRes != 0) {
            activity.getTheme().applyStyle(styleRes, true);
        }
    }

    /**
     * Sets the theme of the current flavour on the activity and optionally recreates it.
     */
    public void applyThemeWithRecreate(Activity activity, boolean isRecreate) {
        Preconditions.checkNotNull(activity);
        // Throws Resources.NotFoundException when the current flavour is registered neither for
        // this activity nor app-wide; recreate runs only after a successful setTheme.
        int styleRes = getThemeRes(activity, getCurrentFlavour());
        if (styleRes != 0) {
            activity.setTheme(styleRes);
            if (isRecreate) {
                activity.recreate();
            }
        }
    }

    /**
     * 只写入 preferences，风格切换由 preference 监听触发
     */
    public void setCurrentFlavour(String name) {
        Preconditions.checkArgument(!TextUtils.isEmpty(name));
        // Writing the current name again is skipped, so no change event fires.
        if (!currentFlavour.equals(name)) {
            preferences.edit().putString(preferenceKey, name).apply();
        }
    }

    /**
     * 注册
     */
    public void registerActivityFlavour(Activity activity, ThemeFlavour flavour) {
        // Per-activity registrations are removed on destroy, so a recreated instance must register
        // again, and only registrations made before onActivityCreated is dispatched affect the
        // theme set at creation.
        Preconditions.checkNotNull(activity);
        Preconditions.checkNotNull(flavour);
        putFlavour(activity, flavour);
    }

    /**
     * 注册
     */
    public void registerApplicationFlavour(Application application, ThemeFlavour flavour) {
        // App-wide flavours are the fallback for every activity and the only ones
        // getApplicationFlavour, getFlavourNames and the battery-saver logic consult.
        Preconditions.checkNotNull(application);
        Preconditions.checkNotNull(flavour);
        putFlavour(application, flavour);
    }

    /**
     * Calling this method will prevent the activity to be recreated by the manager because of a flavor change.
     */
    public void markActivityCreated(Activity activity) {
        // Called before super.onCreate, it also makes onActivityCreated keep the activity's flags
        // and skip applying the theme, since that callback is dispatched from Activity.onCreate.
        Preconditions.checkNotNull(activity);
        setInitialized(activity, true);
    }

    public String getCurrentFlavour() {
        return currentFlavour;
    }

    /**
     * Get the theme resource id for the flavour.
     */
    public int getThemeRes(Activity activity, String flavourName) {
        // The result depends on night mode and action-bar visibility at call time, so the same
        // name can yield different ids later.
        Preconditions.checkNotNull(activity);
        Preconditions.checkArgument(!TextUtils.isEmpty(flavourName));
        ThemeFlavour flavour = findFlavour(activity, flavourName);
        if (flavour == null) {
            throw new Resources.NotFoundException("Theme flavour is not known in the manager: " +
                    flavourName);
        }
        return resolveStyle(activity, flavour);
    }

    public ThemeFlavour getApplicationFlavour(String flavourName) {
        // Looks only at app-wide registrations; null when none exist or the name is unknown.
        FlavourMap map = flavourMaps.get(application);
        return map == null ? null : map.get(flavourName);
    }

    public Set<String> getFlavourNames() {
        FlavourMap flavourMap = flavourMaps.get(application);
        // A copy, so changing it does not alter the registrations; null rather than empty when
        // nothing is registered app-wide.
        return flavourMap != null ? new HashSet<>(flavourMap.keySet()) : null;
    }

    /**
     * Get a themed color using the supplied attribute resource id
     *
     * @param context      the current context
     * @param attr         a resource id of an attribute that contains a color to use
     * @param defaultColor color resource id whose color is used if the attribute is not found
     * @return the color value
     */
    public int getThemedColor(Context context, int attr, int defaultColor) {
        Preconditions.checkNotNull(context);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(typedValue.data, new int[]{attr});
        // The defaultColor resource is resolved even when the attribute exists; recycle below
        // returns the array to the shared pool after the color is read.
        int color = typedArray.getColor(0, ContextCompat.getColor(context, defaultColor));
        typedArray.recycle();
        return color;
    }

    private ThemeManager(Application application, SharedPreferences preferences, String preferenceKey) {
        Preconditions.checkNotNull(application);
        Preconditions.checkNotNull(preferences);
        Preconditions.checkArgument(!TextUtils.isEmpty(preferenceKey));

        this.application = application;
        lifecycleListener = new LifecycleListener();
        this.preferences = preferences;
        this.preferenceKey = preferenceKey;

        this.lightFlavour = application.getString(FlavourNameIds.lightFlavourName);
        this.darkFlavour = application.getString(FlavourNameIds.darkFlavourName);
        // Without a stored value the dark flavour is current, while the preference itself stays
        // unwritten until setCurrentFlavour.
        this.currentFlavour = preferences.getString(preferenceKey, darkFlavour);

        // Registered once for the singleton's lifetime; activities created before this point get
        // no onActivityCreated from it and start with state 0 on first query.
        preferences.registerOnSharedPreferenceChangeListener(lifecycleListener);
        application.registerActivityLifecycleCallbacks(lifecycleListener);
    }

    public interface FlavourChangeListener {
        void onFlavourChanged(String name);
    }

    public static class ThemeManagerBuilder {

        private SharedPreferences preferences;
        private String preferenceKey;
        private final Application application;

        public ThemeManagerBuilder(Application application) {
            this.application = application;
        }

        /**
         * Once an instance exists, this builder's preferences and key are ignored. Otherwise it
         * falls back to a private default preferences file and the key "theme.flavour".
         */
        public ThemeManager getOrCreate() {
            if (instance != null) {
                return instance;
            }
            SharedPreferences prefs = preferences != null
                    ? preferences
                    : application.getSharedPreferences("com.garrobex.theming.shared_preferences",
                    Context.MODE_PRIVATE);
            String key = TextUtils.isEmpty(preferenceKey)
                    ? "theme.flavour"
                    : preferenceKey;
            instance = new ThemeManager(application, prefs, key);
            return instance;
        }

        public ThemeManagerBuilder withPreferences(SharedPreferences preferences,
                                                   String preferenceKey) {
            // The preferences may be null, in which case getOrCreate uses the default file, but
            // the key must be non-empty.
            Preconditions.checkArgument(!TextUtils.isEmpty(preferenceKey));
            this.preferences = preferences;
            this.preferenceKey = preferenceKey;
            return this;
        }
    }

    private class LifecycleListener implements Application.ActivityLifecycleCallbacks,
            FlavourChangeListener,
            SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onFlavourChanged(String newFlavour) {
            // currentFlavour is updated before the loop so hasFlavour checks and recreated
            // activities see the new name.
            String oldFlavour = currentFlavour;
            currentFlavour = newFlavour;
            for (Activity activity : activityStates.keySet()) {
                if (isInitialized(activity)) {
                    // 由应用App 手动控制风格
                } else {
                    // Activities not recreated here keep the pending flag and are recreated in
                    // onActivityStarted at their next start, whether or not their style differs.
                    setPendingRecreate(activity, true);
                    if (isResumed(activity) && hasFlavour(activity, currentFlavour) &&
                            isFlavourChanged(activity, oldFlavour, currentFlavour)) {
                        activity.recreate();
                    }
                }
            }
        }

        /**
         * 1、加入用户的风格初始化
         */
        @Override // Activity生命周期
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Activities claimed through markActivityCreated keep their flags; any other activity
            // is reset to 0 and themed. The receiver is refreshed here so battery-saver handling
            // starts even without any preference change since startup.
            if (!activityStates.containsKey(activity) || !isInitialized(activity)) {
                activityStates.put(activity, 0);
                if (hasFlavour(activity, currentFlavour)) {
                    applyTheme(activity);
                    updatePowerSaveReceiver(currentFlavour);
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Dropping the flavour map means per-activity registrations do not carry over to a
            // recreated instance.
            activityStates.remove(activity);
            flavourMaps.remove(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            setResumed(activity, false);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setResumed(activity, true);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A pending activity is recreated instead of being marked started; the new instance is
            // a new map key and starts with fresh state.
            if (isRecreatePending(activity) && hasFlavour(activity, currentFlavour)) {
                activity.recreate();
            } else {
                setStarted(activity, true);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            setStarted(activity, false);
        }

        @Override // Activity生命周期
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
        /* Implementation of SharedPreferences.OnSharedPreferenceChangeListener */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Changes to other keys are ignored, and a removed key reads back as currentFlavour
            // and so looks unchanged. Order matters: the receiver is updated first, then
            // activities are recreated, then external listeners are told.
            if (preferenceKey.equals(key)) {
                String newFlavour = sharedPreferences.getString(key, currentFlavour);
                if (currentFlavour != null && !currentFlavour.equals(newFlavour)) {
                    updatePowerSaveReceiver(newFlavour);
                    onFlavourChanged(newFlavour);
                    notifyListeners(newFlavour);
                }
            }
        }
    }

    /**
     * Name-to-flavour map kept per owner in flavourMaps.
     */
    private class FlavourMap extends HashMap<String, ThemeFlavour> {

    }
}
