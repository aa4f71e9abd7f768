/*
 * Keeps one process-wide set of service objects and hands them out through static getters. A
 * single instance is built during class initialization, so the first use of any getter constructs
 * every service at once, in the order the constructor lists them. Each field is final and every
 * getter reads that same instance, so repeated calls return the same object for as long as the
 * class stays loaded. The only runtime choice is the platform adapter, which is picked from the
 * device API level.
 */
package app.ads2;

import services.CursorService;
import services.NetworkService;

import android.os.Build;

import util.Api30PlatformAdapter;
import util.DefaultPlatformAdapter;
import util.EventService;
import util.ImageService;
import util.LocaleService;
import util.PlatformAdapter;
import util.ScheduleService;
import util.TrackerService;
import util.UrlOpener;

import com.google.android.gms.internal.ads.dm0;
import com.google.android.gms.internal.ads.fq;
import com.google.android.gms.internal.ads.g50;
import com.google.android.gms.internal.ads.gj0;
import com.google.android.gms.internal.ads.no0;
import com.google.android.gms.internal.ads.oj0;
import com.google.android.gms.internal.ads.qo;
import com.google.android.gms.internal.ads.s60;
import com.google.android.gms.internal.ads.sg0;
import com.google.android.gms.internal.ads.tq;
import com.google.android.gms.internal.ads.v70;
import com.google.android.gms.internal.ads.w42;
import com.google.android.gms.internal.ads.wh0;
import com.google.android.gms.internal.ads.x42;
import com.google.android.gms.internal.ads.yd0;
import com.google.android.gms.internal.ads.yv;

import config.Config;
import config.DefaultConfig;

import services.KeyService;
import services.StorageService;
import services.TokenService;

public final class ServiceLocator {

    /**
     * Built eagerly when the class is initialized. The JVM runs class initialization once per
     * class loader, so the getters see a fully built instance without any locking.
     */
    private static final ServiceLocator instance = new ServiceLocator();

    private final no0 sync;
    private final x42 ads;
    private final StorageService storage;
    private final v70 renderer;

    private final Config config;

    private final ResourceService resources;

    private final tq bundles;

    private final yv notifications;

    private final qo metrics;

    private final fq analytics;

    private final s60 dialogs;

    private final KeyService keys;

    private final CursorService cursors;

    private final ImageService images;

    private final yd0 timers;

    private final sg0 vault;

    private final TokenService tokens;

    private final NetworkService provider2;

    private final PlatformAdapter adapter;

    private final UrlOpener session;

    private final wh0 logger;

    private final EventService events;

    private final ScheduleService schedules;

    private final TrackerService tracker;

    private final LocaleService locale;

    private final dm0 provider;

    private final gj0 jobs;

    private final oj0 validator;

    private final g50 tasks;

    /**
     * Every service is first built into a local and only then assigned to its field. If any
     * constructor throws, the exception escapes class initialization as an
     * ExceptionInInitializerError, and later uses of ServiceLocator fail with NoClassDefFoundError
     * instead of returning a half-filled locator.
     */
    protected ServiceLocator() {
        final StorageService newStorage = new StorageService();
        final NetworkService newProvider2 = new NetworkService();
        final UrlOpener newSession = new UrlOpener();
        final no0 newSync = new no0();
        // API 30 and later get their own adapter
        final DefaultPlatformAdapter newAdapter = Build.VERSION.SDK_INT >= 30
            ? new Api30PlatformAdapter()
            : new DefaultPlatformAdapter();
        final qo newMetrics = new qo();
        final wh0 newLogger = new wh0();
        final EventService newEvents = new EventService();
        final fq newAnalytics = new fq();
        // Config is not constructed here. It is whatever DefaultConfig.getInstance() returns at
        // the moment this class initializes, so it can be an object shared with code that calls
        // DefaultConfig directly.
        final Config newConfig = DefaultConfig.getInstance();
        final ResourceService newResources = new ResourceService();
        final yv newNotifications = new yv();
        final ScheduleService newSchedules = new ScheduleService();
        final yd0 newTimers = new yd0();
        final g50 newTasks = new g50();
        final gj0 newJobs = new gj0();
        final s60 newDialogs = new s60();
        final CursorService newCursors = new CursorService();
        final TrackerService newTracker = new TrackerService();
        final KeyService newKeys = new KeyService();
        final TokenService newTokens = new TokenService();
        final v70 newRenderer = new v70();
        final ImageService newImages = new ImageService();
        // Built as w42 but kept in a field of type x42, and getAds returns it under that type.
        final w42 newAds = new w42();
        final tq newBundles = new tq();
        final sg0 newVault = new sg0();
        final LocaleService newLocale = new LocaleService();
        final dm0 newProvider = new dm0();
        final oj0 newValidator = new oj0();
        this.storage = newStorage;
        this.provider2 = newProvider2;
        this.session = newSession;
        this.sync = newSync;
        // The local is typed DefaultPlatformAdapter, so both branches yield one: API 29 gets the
        // default adapter and API 30 gets Api30PlatformAdapter. Callers of getAdapter see it only
        // as a PlatformAdapter.
        this.adapter = newAdapter;
        this.metrics = newMetrics;
        this.logger = newLogger;
        this.events = newEvents;
        this.analytics = newAnalytics;
        this.config = newConfig;
        this.resources = newResources;
        this.notifications = newNotifications;
        this.schedules = newSchedules;
        this.timers = newTimers;
        this.tasks = newTasks;
        this.jobs = newJobs;
        this.dialogs = newDialogs;
        this.cursors = newCursors;
        this.tracker = newTracker;
        this.keys = newKeys;
        this.tokens = newTokens;
        this.renderer = newRenderer;
        this.images = newImages;
        this.ads = newAds;
        this.bundles = newBundles;
        this.vault = newVault;
        this.locale = newLocale;
        this.provider = newProvider;
        this.validator = newValidator;
    }

    /**
     * The getters only read fields of the eager instance and never create or replace a service, so
     * a returned reference stays the one held here.
     */
    public static dm0 getProvider() {
        return instance.provider;
    }

    public static no0 getSync() {
        return instance.sync;
    }

    public static x42 getAds() {
        return instance.ads;
    }

    /**
     * Returns the object captured from DefaultConfig at initialization, not a fresh lookup. A
     * later change to what DefaultConfig.getInstance() returns is not reflected here.
     */
    public static Config getConfig() {
        return instance.config;
    }

    public static ResourceService getResources() {
        return instance.resources;
    }

    public static qo getMetrics() {
        return instance.metrics;
    }

    public static fq getAnalytics() {
        return instance.analytics;
    }

    public static tq getBundles() {
        return instance.bundles;
    }

    public static yv getNotifications() {
        return instance.notifications;
    }

    public static s60 getDialogs() {
        return instance.dialogs;
    }

    public static v70 getRenderer() {
        return instance.renderer;
    }

    public static StorageService getStorage() {
        return instance.storage;
    }

    /**
     * Backed by the field named provider2, which holds the NetworkService built in the
     * constructor.
     */
    public static NetworkService getNetwork() {
        return instance.provider2;
    }

    public static CursorService getCursors() {
        return instance.cursors;
    }

    public static KeyService getKeys() {
        return instance.keys;
    }

    public static TokenService getTokens() {
        return instance.tokens;
    }

    public static yd0 getTimers() {
        return instance.timers;
    }

    public static sg0 getVault() {
        return instance.vault;
    }

    public static wh0 getLogger() {
        return instance.logger;
    }

    public static UrlOpener getSession() {
        return instance.session;
    }

    /**
     * Returns the adapter chosen from Build.VERSION.SDK_INT when the class initialized; the choice
     * is not made again on each call.
     */
    public static PlatformAdapter getAdapter() {
        return instance.adapter;
    }

    public static EventService getEvents() {
        return instance.events;
    }

    public static ScheduleService getSchedules() {
        return instance.schedules;
    }

    public static TrackerService getTracker() {
        return instance.tracker;
    }

    public static ImageService getImages() {
        return instance.images;
    }

    public static LocaleService getLocale() {
        return instance.locale;
    }

    public static gj0 getJobs() {
        return instance.jobs;
    }

    public static oj0 getValidator() {
        return instance.validator;
    }
}
