/*
 * Stand-in for the companion app com.garrobex.infrastructure, which cannot be had here: installs
 * its providers and services on the Robolectric device.
 */
package stubs.companion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.datagraph.DataGraphUris;
import provider.AccountContract;
import provider.AttachmentContract2;
import provider.CategoryContract;
import provider.FolderContract;

public final class Companion {
    static final String PACKAGE = "com.garrobex.infrastructure";
    /** The device account type of the companion's unified accounts. */
    static final String UNIFIED_ACCOUNT_TYPE = "com.garrobex.email.unified";
    /** The lowest companion version the app treats as current (AttachmentPickerDialog). */
    static final int VERSION_CODE = 113301149;
    /** The runtime permissions the companion holds for the app (ConciergeContract.permissions). */
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALENDAR};
    /** Authorities served from the shared table store. */
    private static final String[] TABLE_AUTHORITIES = {
            "com.garrobex.unified.account.provider", "com.garrobex.account.provider",
            "com.garrobex.unified.account.registry", "com.garrobex.unified.message.provider",
            "com.garrobex.message.provider", "com.garrobex.datagraph.provider",
            "com.garrobex.unified.datagraph.provider", "com.garrobex.analytics",
            "com.garrobex.unified.analytics.provider", "com.garrobex.unified.search.provider",
            "com.garrobex.unified.settings.provider", SecureMessageProvider.AUTHORITY};
    /** The messaging service that app/attachment/MessagingService talks to. */
    static final ComponentName MESSAGING = new ComponentName(PACKAGE, "com.garrobex.message.service.MessagingService");
    /** The email messaging service the EML viewer binds (EmlMessageViewFragment). */
    static final ComponentName EMAIL_MESSAGING = new ComponentName(PACKAGE, "com.garrobex.email.service.EmailMessagingServiceInternal");
    /** The secure messaging service that app/security/SecureMessageService talks to. */
    static final ComponentName SECURE_MESSAGING = new ComponentName(PACKAGE,
            "com.garrobex.security.secureemail.service.SecureEmailMessagingService");
    /** Started services of the companion, by class name, and the stand-in that carries them out. */
    private static final Map<String, Class<? extends Service>> STARTED = new HashMap<>();

    static {
        STARTED.put("com.garrobex.email.service.EmailIntentService", EmailIntentService.class);
        STARTED.put("com.garrobex.pim.service.PIMFolderIntentService", PIMFolderIntentService.class);
        STARTED.put("com.garrobex.pim.providers.SystemStateIntentService", SystemStateIntentService.class);
    }

    /** The companion's permission screen, which the concierge check starts (ConciergeManager). */
    static final String PERMISSION_SCREEN = "com.garrobex.concierge.service.BbciPermissionRequestActivity";
    /** The companion's reminder picker, which the snooze starts for a result (ReminderPicker). */
    static final String PICKER = "com.garrobex.common.reminderpicker.ReminderPickerActivity";
    private static final Map<String, Service> running = new HashMap<>();
    private static int startId;

    private Companion() {
    }

    /** Registers the stand-in providers and services with the running Robolectric application. */
    public static void install(Context context) {
        Application app = (Application) context.getApplicationContext();
        TableProvider.db = SQLiteDatabase.create(null);
        // The tables the app's contracts name, with all their columns (the current companion's
        // schema, which the app probes); any other table or column is made when first named.
        declare(AccountContract.AccountColumns.CONTENT_URI, AccountContract.AccountColumns.PROJECTION);
        declare(AccountContract.AccountSettingsUris.CONTENT_URI, AccountContract.AccountSettingsUris.PROJECTION);
        declare(AccountContract.GlobalAttribute.CONTENT_URI, AccountContract.GlobalAttribute.PROJECTION);
        declare(AttachmentContract2.MessageUris.CONTENT_URI, AttachmentContract2.MessageUris.EXTENDED_SYNC_PROJECTION);
        declare(AttachmentContract2.ConversationContract.CONTENT_URI, AttachmentContract2.ConversationContract.EXTENDED_PROJECTION);
        declare(AttachmentContract2.BodyProjection.CONTENT_URI, AttachmentContract2.BodyProjection.PROJECTION);
        declare(AttachmentContract2.AttachmentColumns.CONTENT_URI, AttachmentContract2.AttachmentColumns.PROJECTION);
        declare(AttachmentContract2.MessageContact.CONTENT_URI, AttachmentContract2.MessageContact.PROJECTION);
        declare(FolderContract.Folder.CONTENT_URI, FolderContract.Folder.FULL_PROJECTION);
        declare(CategoryContract.Category.CONTENT_URI, CategoryContract.Category.FULL_PROJECTION);
        for (Uri graph : new Uri[]{DataGraphUris.ENTITY_URI, DataGraphUris.ENTITY_W_SEP_URI, DataGraphUris.LINKED_ENTITY_URI}) {
            declare(graph, DataGraphUris.Columns.ENTITY_PROJECTION);
        }
        List<ProviderInfo> providers = new ArrayList<>();
        for (String authority : TABLE_AUTHORITIES) {
            providers.add(provider(SecureMessageProvider.AUTHORITY.equals(authority) ? SecureMessageProvider.class
                    : TableProvider.class, authority));
        }
        providers.add(provider(SettingsProvider.class, "com.garrobex.settings.provider"));
        providers.add(provider(AttachmentProvider.class, "com.garrobex.attachment.provider"));
        providers.add(provider(CalendarProvider.class, "com.garrobex.unified.calendar.provider"));
        providers.add(provider(MenuServiceProvider.class, "com.garrobex.menu.service"));
        providers.add(provider(MenuFallbackProvider.class, "com.garrobex.menu.service.fallback_provider"));
        providers.add(provider(ConciergeProvider.class, "com.garrobex.concierge.service"));
        providers.add(provider(LicensingProvider.class, "com.garrobex.licensing.service"));
        providers.add(provider(EmailMenuProvider.class, EmailMenuProvider.AUTHORITY));
        providers.add(provider(HybridAgent.class, HybridAgent.AUTHORITY));

        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = VERSION_CODE;
        info.versionName = "11.33.1.149";
        info.requestedPermissions = PERMISSIONS;
        // Not signed with the certificate the app bundles (nor with any made here): one junk
        // signature that matches nothing, as a device never hands back null. The gate holds.
        info.signatures = new Signature[] {new Signature("00")};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.providers = providers.toArray(new ProviderInfo[0]);
        Searchables.install(app, info.applicationInfo);
        List<ServiceInfo> services = new ArrayList<>();
        for (String name : STARTED.keySet()) {
            services.add(service(name, info.applicationInfo));
        }
        services.add(service(MESSAGING.getClassName(), info.applicationInfo));
        services.add(service(SECURE_MESSAGING.getClassName(), info.applicationInfo));
        info.services = services.toArray(new ServiceInfo[0]);
        ActivityInfo screen = new ActivityInfo();
        screen.packageName = PACKAGE;
        screen.name = PERMISSION_SCREEN;
        screen.exported = true;
        screen.applicationInfo = info.applicationInfo;
        info.activities = new ActivityInfo[] {screen};
        // Its account refresh receiver, which the app's Settings look for (AccountRefreshReceiver).
        ActivityInfo refresh = new ActivityInfo();
        refresh.packageName = PACKAGE;
        refresh.name = AccountRefreshReceiver.NAME;
        refresh.exported = true;
        refresh.applicationInfo = info.applicationInfo;
        info.receivers = new ActivityInfo[] {refresh};
        shadowOf(app.getPackageManager()).installPackage(info);
        // The companion's reminder picker (the snooze's, ReminderPicker) is one of its activities: it
        // resolves, and the start driver runs its stand-in (ReminderPickerActivity).
        ComponentName picker = new ComponentName(PACKAGE, PICKER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter showPicker = new IntentFilter("com.garrobex.common.reminderpicker.ACTION_DISPLAY_REMINDER_PICKER");
        showPicker.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, showPicker);
        // Its account setup screen for a delegate mailbox (AccountSetupActivity).
        ComponentName setup = new ComponentName(PACKAGE, AccountSetupActivity.NAME);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(setup);
        IntentFilter createAccount = new IntentFilter(AccountSetupActivity.ACTION);
        createAccount.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(setup, createAccount);
        // Its account settings screen, which Settings > Accounts opens (AccountSettingsActivity).
        ComponentName accountSettings = new ComponentName(PACKAGE, AccountSettingsActivity.NAME);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(accountSettings);
        IntentFilter editSettings = new IntentFilter(Intent.ACTION_EDIT);
        editSettings.addCategory(Intent.CATEGORY_DEFAULT);
        editSettings.addDataScheme("content");
        editSettings.addDataAuthority(AccountSettingsActivity.AUTHORITY, null);
        editSettings.addDataPath("/settings", android.os.PatternMatcher.PATTERN_PREFIX);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(accountSettings, editSettings);
        // Its screen that sets an account's colour, which the app's account settings name (AccountColorActivity).
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(PACKAGE, AccountColorActivity.NAME));
        // The email service takes the prior actions of email items (PriorIntentActivity resolves
        // the one service of each item type).
        for (String action : new String[]{"PIM_ITEM_ACTION_DELETE_PRIOR", "PIM_MESSAGE_ACTION_MARK_PRIOR_READ"}) {
            ResolveInfo email = new ResolveInfo();
            email.serviceInfo = service("com.garrobex.email.service.EmailIntentService", info.applicationInfo);
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.garrobex.intent.action."
                    + action).setType(EmailMenuProvider.MIME_TYPES[0]), email);
        }
        // The app itself is signed too on a device (with a key of its own, junk here).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("01")};
        // The companion registers its email menu provider with its Menu Service as the owner.
        for (String mime : EmailMenuProvider.MIME_TYPES) {
            ContentValues owner = new ContentValues();
            owner.put("mimetype", mime);
            owner.put("isowner", 1);
            owner.put("provideruri", "content://" + EmailMenuProvider.AUTHORITY);
            app.getContentResolver().insert(Uri.parse("content://com.garrobex.menu.service/providers"), owner);
        }
        // Its receiver of the priority choices that the app's priority dialog broadcasts.
        app.registerReceiver(new PriorityReceiver(), PriorityReceiver.filter(), "com.garrobex.pim.permission.INTERNAL",
                null, Context.RECEIVER_EXPORTED);
        app.registerReceiver(new AccountRefreshReceiver(), AccountRefreshReceiver.filter(),
                "com.garrobex.pim.permission.INTERNAL", null, Context.RECEIVER_EXPORTED);
        MenuResources.install(app);
        MessagingBinder messaging = new MessagingBinder(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(MESSAGING),
                MESSAGING, messaging);
        // the email messaging service the EML viewer binds answers the same calls
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(EMAIL_MESSAGING),
                EMAIL_MESSAGING, messaging);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(SECURE_MESSAGING),
                SECURE_MESSAGING, new SecureMessagingBinder(app, messaging));
        // the hybrid agent's service, which the app binds by its action, and its watch on the profiles
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(HybridAgent.SERVICE).setPackage(PACKAGE),
                new ComponentName(PACKAGE, HybridAgent.class.getName()), new HybridAgent.ClientService(app));
        ResolveInfo agent = new ResolveInfo();
        agent.serviceInfo = service(HybridAgent.class.getName(), info.applicationInfo);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(HybridAgent.SERVICE).setPackage(PACKAGE), agent);
        app.registerReceiver(new HybridAgent.ProfilesReceiver(), HybridAgent.ProfilesReceiver.filter(), Context.RECEIVER_EXPORTED);

        // The companion adds a device account (AccountManager) for each unified account it keeps.
        app.getContentResolver().registerContentObserver(AccountContract.AccountColumns.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        addDeviceAccounts(app);
                    }
                });

        running.clear();
        // Robolectric only records the services and activities the app starts; the record lists are
        // swapped for ones that also run the stand-in of a companion service, on the main looper, as
        // Android would, and tell the concierge service that its permission screen was started.
        record("startedServices");
        record("startedActivities");
    }

    @SuppressWarnings("unchecked")
    private static <T> void record(String name) {
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField(name);
            field.setAccessible(true);
            List<T> recorded = (List<T>) field.get(shadow);
            List<T> swapped = new ArrayList<T>(recorded) {
                @Override
                public boolean add(T started) {
                    Intent intent = started instanceof Intent.FilterComparison
                            ? ((Intent.FilterComparison) started).getIntent() : (Intent) started;
                    if (started instanceof Intent.FilterComparison) {
                        new Handler(Looper.getMainLooper()).post(() -> run(intent));
                    } else if (intent.getComponent() != null
                            && PERMISSION_SCREEN.equals(intent.getComponent().getClassName())) {
                        ConciergeProvider.screenStarted();
                    }
                    return super.add(started);
                }
            };
            field.set(shadow, swapped);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in of a companion activity the app starts, or null. */
    public static Class<? extends Activity> activity(String className) {
        if (PICKER.equals(className)) {
            return ReminderPickerActivity.class;
        }
        if (AccountSetupActivity.NAME.equals(className)) {
            return AccountSetupActivity.class;
        }
        if (AccountSettingsActivity.NAME.equals(className)) {
            return AccountSettingsActivity.class;
        }
        if (AccountColorActivity.NAME.equals(className)) {
            return AccountColorActivity.class;
        }
        return PERMISSION_SCREEN.equals(className) ? PermissionRequestActivity.class : null;
    }

    private static void addDeviceAccounts(Context context) {
        AccountManager manager = AccountManager.get(context);
        try (Cursor rows = TableProvider.db.query("account", new String[]{"name"}, "type = ?",
                new String[]{UNIFIED_ACCOUNT_TYPE}, null, null, null)) {
            while (rows.moveToNext()) {
                Account account = android.text.TextUtils.isEmpty(rows.getString(0)) ? null : new Account(rows.getString(0), UNIFIED_ACCOUNT_TYPE);
                if (account != null && !Arrays.asList(manager.getAccounts()).contains(account)) {
                    shadowOf(manager).addAccount(account);
                    // its sync adapter syncs the account's messages
                    android.content.ContentResolver.setIsSyncable(account, AttachmentContract2.AUTHORITY, 1);
                }
            }
        }
    }

    private static void declare(Uri uri, String[] columns) {
        TableProvider.ensure(TableProvider.table(uri), columns);
    }

    private static ProviderInfo provider(Class<? extends ContentProvider> type, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = PACKAGE;
        info.name = type.getName();
        info.exported = true;
        Robolectric.buildContentProvider(type).create(info);
        return info;
    }

    private static ServiceInfo service(String name, ApplicationInfo application) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = name;
        service.exported = true;
        service.applicationInfo = application;
        return service;
    }

    private static void run(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !PACKAGE.equals(component.getPackageName())
                || !STARTED.containsKey(component.getClassName())) {
            return;
        }
        Service service = running.get(component.getClassName());
        if (service == null) {
            service = Robolectric.buildService(STARTED.get(component.getClassName())).create().get();
            running.put(component.getClassName(), service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /** The authority and those that serve the same rows ("unified" or not). */
    static List<String> sameStore(String authority) {
        List<String> same = new ArrayList<>();
        same.add(authority);
        for (String served : TABLE_AUTHORITIES) {
            if (!served.equals(authority) && family(served).equals(family(authority))) {
                same.add(served);
            }
        }
        return same;
    }

    private static String family(String authority) {
        return authority.replace(".unified", "").replace(".provider", "");
    }

    static boolean serves(String authority) {
        for (String served : TABLE_AUTHORITIES) {
            if (served.equals(authority)) {
                return true;
            }
        }
        return false;
    }

    /** The companion's notifier authority for changes under a provider authority. */
    static String notifierAuthority(String authority) {
        if (authority.contains("securemessage")) {
            return "com.garrobex.securemessage.notifier";
        } else if (authority.contains("analytics")) {
            return "com.garrobex.analytics.notifier";
        } else if (authority.contains("message")) {
            return "com.garrobex.message.notifier";
        }
        return null;
    }
}
