/*
 * The start driver: runs the app under Robolectric with the companion stand-in installed and does
 * the device's and the user's part, step by step from a script. Not part of the app, not a test of
 * it (the default test run leaves it out). Run it with stubs/start [SCRIPT].
 *
 * Script: one step a line; blank lines and lines starting with # are skipped. Words are split at
 * spaces; "double quotes" keep spaces. A VIEW is @id/NAME (a view id of the app, its libraries or
 * android) or the view's shown text / content description (case ignored); the topmost window is
 * searched first, and of a pager only the page it shows; VIEW#N (when no view is named VIEW#N itself)
 * is the Nth of the views VIEW names, in that order (e.g. "More options#2"). INTENT is am-style: -a ACTION  -d DATA-URI  -t MIME-TYPE  -n [PACKAGE/]CLASS  -f FLAGS
 * (.CLASS and a bare CLASS are in the app package)  --es KEY TEXT  --ei KEY INT  --el KEY LONG
 * --ez KEY true|false  --esal KEY TEXT,TEXT... (a string list)  --esa KEY TEXT,TEXT... (a string
 * array)  --eia KEY INT,INT... (an int array)  --reply KEY TEXT (the system's reply box: TEXT typed
 * into a notification action's reply field, the RemoteInput result under KEY)  --eparcel KEY CLASS
 * WORD,WORD... (a Parcelable built by CLASS's public constructor of that many arguments, each word
 * read as its parameter's type: text, number, true|false, a Uri, or a type's of(NUMBER), as a
 * profile's; one word and no such constructor: CLASS.of(NUMBER); words NAME=VALUE: built as the app
 * builds one, new CLASS.Builder(context), setNAME(VALUE) for each word (an enum by its name), build());
 * a DATA-URI
 * file:PATH with a relative PATH names a file from where stubs/start was run.
 * --eu KEY URI puts a Uri extra, written as a DATA-URI (a shared file's EXTRA_STREAM).
 *
 *   start [INTENT]            start an activity (no INTENT: the app's MAIN/LAUNCHER activity)
 *   service INTENT            start a service
 *   broadcast INTENT          send a broadcast
 *   tap VIEW                  click a view (an item of a list: the item click; a row of a list
 *                             that takes touches only: a finger down and up on it; a web view's
 *                             page: a finger down and up on it, and the page takes the focus)
 *   longpress VIEW            long-click a view
 *   touch VIEW X Y            a finger down and up at X,Y pixels from the view's top left (views
 *                             that act on where they are touched: a tag in a recipient field)
 *   type VIEW TEXT            type TEXT into a text field at its cursor (a web view: into its
 *                             page's editable body at the caret, see stubs.device.PrintSpooler)
 *   menu ITEM                 choose an options-menu item of the top activity by @id/NAME or title
 *   back                      press the back key
 *   key VIEW [ctrl+]NAME      press a key of a hardware keyboard (NAME as in KEYCODE_NAME: PAGE_DOWN,
 *                             MOVE_HOME, MOVE_END, ...) with the focus in VIEW (or the nearest of its
 *                             parents that takes it), with Ctrl held if given
 *   link VIEW URL             tap the link to URL in the page of web view VIEW, as its web engine
 *                             takes it: the HTML the app handed the web view (its page and each
 *                             message body the page asks for) must hold an anchor with that href
 *                             (read as the web view reads it: its character references decoded);
 *                             the navigation goes to the page's WebViewClient, which may take it
 *                             over (shouldOverrideUrlLoading); what the app starts is launched
 *   longlink VIEW URL         long-press that link: the engine's hit-test result of an anchor
 *                             (SRC_ANCHOR_TYPE, URL), then the web view's long-click listener
 *   swipe VIEW DIRECTION      swipe a finger across a view: left, right, up or down (scrolls)
 *   pinch VIEW in|out         two fingers on a view move together (in) or apart (out)
 *   drag VIEW TARGET          a finger down on a view, moved onto another view, and up (a list
 *                             row's drag handle onto another row)
 *   insert URI COL=VALUE...   insert one row into a content provider (a whole number as a number)
 *   query URI [cols=A,B] [where=SELECTION] [args=X,Y] [sort=ORDER]   print the rows of a query
 *   grant PERMISSION...       grant permissions to the app
 *   deny [never] PERMISSION...  the user denies permissions in the system's permission dialog
 *                             (never: with "don't ask again"); the open request is answered with
 *                             what is granted now
 *   screen                    print each visible window's texts and descriptions with view ids
 *                             (a web view: the page it was handed, with or without a base URL)
 *   notifications             list the posted notifications (title, text, actions) and the app's
 *                             notification channels, and the badge count the launcher last received
 *   notification TITLE ACTION [REPLY]
 *                             fire the PendingIntent of the action named ACTION (case ignored) of
 *                             the posted notification titled TITLE (its own actions, then those it
 *                             offers to a watch), or its content intent when ACTION is tap, as the
 *                             system does; what it starts is launched. REPLY: the text typed into
 *                             the action's reply box, filled into its PendingIntent as the
 *                             RemoteInput result (an immutable one gets nothing, as on a device)
 *   prints                    list the jobs the app gave the device's print spooler (title, state,
 *                             the page written to target/prints) and the script the app ran on
 *                             each printed page (its bridge calls are made for it; the rest of it
 *                             does not run here)
 *   shortcuts                 list the app's launcher shortcuts (id, label, intent): the dynamic
 *                             ones, then the pinned ones
 *   syncs                     list the syncs the app requested of the device (account, authority,
 *                             extras), in order
 *   backup FILE               the backup manager's part: the app's backup agent backs the app up
 *                             (a full backup), its data written to FILE and printed
 *   restore FILE              the data of FILE handed to the app's backup agent's restore
 *   dumpsys SERVICE [ARG...]  print the dump of a running service of the app, as "dumpsys
 *                             activity service" asks it, with ARG... (a logcat in stubs/bin prints
 *                             the device's log, which the driver keeps in target/logcat.txt)
 *   profile add               the device gets a work profile (user 10), managed, which the app may
 *                             reach across profiles; its apps do not run here: what is started
 *                             there is printed
 *   log TAG [TEXT]            print the app's log lines of TAG so far (those containing TEXT)
 *   png FILE                  save a picture of the screen
 *   idle                      run what is due on the main thread
 *   wait MS                   let MS milliseconds pass (background work, delayed posts, the app's
 *                             alarms: each is delivered when it falls due, ELAPSED_REALTIME or RTC)
 *   widget add                place a home-screen widget of the app's provider, as a launcher
 *                             does: a new widget id bound to it, and its configure activity (if
 *                             the provider names one) started with the id; else it is updated
 *   widget                    print what each placed widget shows: its views' texts and the rows
 *                             of its lists (from the app's RemoteViewsService, as the host gets them;
 *                             reloaded when the app says their data changed)
 *
 * After every step the driver runs the main looper, draws a frame of each window, plays each shown
 * web view's page (a new load reaches 100%; the scripts the app ran on it are played as the web
 * engine stand-in stubs.device.PrintSpooler.Engine plays them: formats, text put in, the body
 * read back), launches the activities (each one, in order) and services the app started, delivers
 * the app's alarms that have fallen due, finishes activities that called finish() (handing results
 * back) and prints new toasts. An activity started on top of another in its task (its caller's, or
 * with NEW_TASK the task of its affinity) is not its task's root.
 * As on a device, starting an intent that no activity in the manifests takes throws
 * ActivityNotFoundException, an activity-alias starts its target, and a permission request waits
 * for a grant or deny step (one for permissions each granted already or denied with "don't ask
 * again" is answered at once, with no dialog), and a permission the answer denies leaves the app
 * told to show its rationale (shouldShowRequestPermissionRationale), unless it was denied with
 * "don't ask again".
 * Its Settings app's app info screen (stubs.device.AppInfo) takes APPLICATION_DETAILS_SETTINGS and
 * MANAGE_APPLICATIONS_SETTINGS.
 * The device's document picker (ACTION_CREATE_DOCUMENT) picks target/documents/TITLE and hands it
 * back; its share sheet (ACTION_CHOOSER) prints the share intent (action, type, streams), with a
 * device app that takes any shared file (ACTION_SEND) as its target; its browser takes the web's
 * links (VIEW http/https) and prints the address it opens; it is in the launcher, as "Browser"; its
 * gallery views images (VIEW image/*) and prints the bytes it reads.
 * Its launcher takes the app's badge broadcast (CHANGE_SPLAT) and keeps the count it last received.
 * With no script it runs "start" and "screen".
 */
package stubs.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = {stubs.device.PrintSpooler.class, stubs.device.PrintSpooler.Engine.class,
        stubs.device.SyncManager.class, stubs.device.WidgetHost.class, stubs.device.FileBackup.class})
public class Driver {
    /** An activity on the back stack, with the activity that started it for a result. */
    private record Task(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
    }

    /** A step the driver cannot carry out as written. */
    private static final class ScriptError extends RuntimeException {
        ScriptError(String message) {
            super(message);
        }
    }

    private final PrintStream out = System.out;
    private final List<Task> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private int startId;
    private int toastsSeen;
    private int problems;
    private ShadowActivity.PermissionsRequest answered;
    /** The permissions the user denied with "don't ask again". */
    private final java.util.Set<String> neverAsk = new java.util.HashSet<>();
    private final Map<View, Object> loadedPages = new java.util.WeakHashMap<>();
    /** The device's document picker, share sheet and an app of the device that takes shared files. */
    private static final ComponentName DOCUMENTS = new ComponentName("com.android.documentsui", "DocumentPicker");
    private static final ComponentName CHOOSER = new ComponentName("android", "ChooserActivity");
    private static final ComponentName SHARE_TARGET = new ComponentName("com.example.files", "ShareActivity");
    /** The device's web browser. */
    private static final ComponentName BROWSER = new ComponentName("com.android.browser", "BrowserActivity");
    /** The device's gallery, which views images. */
    private static final ComponentName GALLERY = new ComponentName("com.android.gallery3d", "ViewImage");
    /** The device's launcher, which takes the app's badge broadcast. */
    private static final ComponentName LAUNCHER = new ComponentName("com.android.launcher", Launcher.class.getName());
    private final Launcher launcher = new Launcher();
    /** The user of the work profile that the step "profile add" gives the device. */
    private static final int WORK_USER = 10;
    /** The ids of the home-screen widgets placed, in order. */
    private final List<Integer> widgets = new ArrayList<>();

    @Test
    public void run() throws Exception {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        // the device's log, which its logcat (stubs/bin/logcat) prints
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/logcat.txt"), true);
        // a spinner reports its selection on layout, as on a device (not at once, as Robolectric's shadow does)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        stubs.companion.Companion.install(app);
        // the device's Contacts provider: the rows the tests keep (recipient fields complete from it)
        Robolectric.setupContentProvider(stubs.device.ContactsRowsProvider.class, android.provider.ContactsContract.AUTHORITY);
        // the device's Calendar app (its launcher activity, which the calendar permission prompt's Grant starts)
        stubs.device.CalendarApp.install(app);
        // the device's app info screen (Settings), which the app's settings prompt opens
        stubs.device.AppInfo.install(app);
        shadowOf(app).checkActivities(true); // as on a device: an intent no activity takes throws
        // the system's permission dialog (see answerPermissions), which the check must find
        ComponentName dialog = new ComponentName(app.getPackageManager().getPermissionControllerPackageName(),
                "PermissionDialog");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialog);
        IntentFilter filter = new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialog, filter);
        deviceActivity(DOCUMENTS, Intent.ACTION_CREATE_DOCUMENT);
        deviceActivity(CHOOSER, Intent.ACTION_CHOOSER);
        deviceActivity(SHARE_TARGET, Intent.ACTION_SEND);
        deviceActivity(SHARE_TARGET, Intent.ACTION_SEND_MULTIPLE);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(BROWSER);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(BROWSER, web);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(GALLERY);
        IntentFilter images = new IntentFilter(Intent.ACTION_VIEW);
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(GALLERY, images);
        launcher();
        launchable(BROWSER, "Browser");
        String script = System.getProperty("script", "");
        List<String> lines = script.isEmpty() ? List.of("start", "screen")
                : Files.readAllLines(new File(script).toPath());
        int n = 0;
        for (String line : lines) {
            n++;
            List<String> w = words(line);
            if (w.isEmpty() || w.get(0).startsWith("#")) {
                continue;
            }
            say("> " + line.trim());
            try {
                step(w);
                settle();
            } catch (ScriptError e) {
                say("! line " + n + ": " + e.getMessage());
                problems++;
                break;
            } catch (Throwable t) {
                say("! line " + n + " failed: " + t);
                for (Throwable c = t; c != null; c = c.getCause()) {
                    if (c != t) {
                        say("  caused by: " + c);
                    }
                    int shown = 0;
                    for (StackTraceElement e : c.getStackTrace()) {
                        if (shown < 10 && !e.getClassName()
                                .matches("(org\\.robolectric|org\\.junit|jdk\\.internal|java\\.lang\\.reflect)\\..*")) {
                            say("    at " + e);
                            shown++;
                        }
                    }
                }
                problems++;
                break;
            }
        }
        out.flush();
        if (problems > 0) {
            throw new AssertionError("the script met " + problems + " problem(s): see the lines marked !");
        }
    }

    /** One line of output; line breaks in the app's texts are shown as \\n. */
    private void say(Object line) {
        out.println(String.valueOf(line).replace("\r", "").replace("\n", "\\n"));
    }

    private void step(List<String> w) throws Exception {
        String verb = w.get(0);
        List<String> a = w.subList(1, w.size());
        switch (verb) {
            case "start":
                if (a.isEmpty()) {
                    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            .setPackage(app.getPackageName());
                    ResolveInfo ri = app.getPackageManager().resolveActivity(launcher, 0);
                    if (ri == null) {
                        throw new ScriptError("the manifest names no MAIN/LAUNCHER activity");
                    }
                    launcher.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                    app.startActivity(launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    try {
                        app.startActivity(intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e) {
                        throw new ScriptError("no activity in the manifests takes this intent");
                    }
                }
                break;
            case "service":
                app.startService(intent(a));
                break;
            case "broadcast":
                Intent broadcast = intent(a);
                for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(broadcast)) {
                    say("  to receiver " + r.getClass().getName());
                }
                app.sendBroadcast(broadcast);
                // Robolectric registers the manifest's receivers by their actions only: as on a
                // device, an intent with data goes to those whose filters take it as well.
                for (ResolveInfo ri : broadcast.getData() == null ? List.<ResolveInfo>of()
                        : app.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
                    app.sendBroadcast(new Intent(broadcast).setClassName(ri.activityInfo.packageName, ri.activityInfo.name));
                }
                break;
            case "tap":
                tap(find(arg(a, 0)), false);
                break;
            case "longpress":
                tap(find(arg(a, 0)), true);
                break;
            case "touch":
                touchAt(find(arg(a, 0)), Float.parseFloat(arg(a, 1)), Float.parseFloat(arg(a, 2)));
                break;
            case "type":
                type(find(arg(a, 0)), arg(a, 1));
                break;
            case "menu":
                menu(arg(a, 0));
                break;
            case "back":
                back();
                break;
            case "key":
                key(find(arg(a, 0)), arg(a, 1));
                break;
            case "link":
            case "longlink":
                link(find(arg(a, 0)), arg(a, 1), verb.equals("longlink"));
                break;
            case "swipe":
                swipe(find(arg(a, 0)), arg(a, 1));
                break;
            case "pinch":
                pinch(find(arg(a, 0)), arg(a, 1));
                break;
            case "drag":
                drag(find(arg(a, 0)), find(arg(a, 1)));
                break;
            case "widget":
                widget(a);
                break;
            case "insert":
                insert(a);
                break;
            case "query":
                query(a);
                break;
            case "grant":
                shadowOf(app).grantPermissions(a.toArray(new String[0]));
                answerPermissions();
                break;
            case "deny":
                deny(a);
                break;
            case "screen":
                screen();
                break;
            case "notifications":
                notifications();
                break;
            case "notification":
                notification(arg(a, 0), arg(a, 1), a.size() > 2 ? a.get(2) : null);
                break;
            case "prints":
                prints();
                break;
            case "shortcuts":
                shortcuts();
                break;
            case "syncs":
                syncs();
                break;
            case "backup":
            case "restore":
                backup(arg(a, 0), verb.equals("restore"));
                break;
            case "dumpsys":
                dumpsys(a);
                break;
            case "profile":
                profile(arg(a, 0));
                break;
            case "log":
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(arg(a, 0))) {
                    if (a.size() < 2 || item.msg.contains(a.get(1))) {
                        say("  " + item.msg);
                    }
                }
                break;
            case "png":
                png(arg(a, 0));
                break;
            case "idle":
                shadowOf(Looper.getMainLooper()).idle();
                break;
            case "wait":
                for (long left = Long.parseLong(arg(a, 0)); left > 0; left -= 50) {
                    Thread.sleep(Math.min(50, left));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
                    settle();
                }
                break;
            default:
                throw new ScriptError("unknown step '" + verb + "' (see stubs/start --help)");
        }
    }

    /** The device's print spooler (stubs.device.PrintSpooler): its jobs, their pages, the printed pages' scripts. */
    private void prints() throws Exception {
        for (stubs.device.PrintSpooler.Job job : stubs.device.PrintSpooler.jobs()) {
            say("  job \"" + job.title + "\" " + job.state() + (job.file == null ? "" : ", page " + job.file + " \""
                    + Files.readString(job.file.toPath()).replaceAll("\\s+", " ").trim() + '"'));
        }
        for (WebView page : stubs.device.PrintSpooler.pages()) {
            String script = shadowOf(page).getLastEvaluatedJavascript();
            if (script != null) {
                say("  script run on the page: ..." + script.substring(script.lastIndexOf('}') + 1));
            }
        }
    }

    /** The launcher's shortcuts of the app (ShortcutManager): the dynamic ones, then the pinned ones. */
    private void shortcuts() {
        android.content.pm.ShortcutManager manager = app.getSystemService(android.content.pm.ShortcutManager.class);
        for (android.content.pm.ShortcutInfo s : manager.getDynamicShortcuts()) {
            say("  dynamic " + s.getId() + " \"" + s.getShortLabel() + "\" " + s.getIntent().toUri(Intent.URI_INTENT_SCHEME));
        }
        for (android.content.pm.ShortcutInfo s : manager.getPinnedShortcuts()) {
            say("  pinned " + s.getId() + " \"" + s.getShortLabel() + "\" " + s.getIntent().toUri(Intent.URI_INTENT_SCHEME));
        }
    }

    /** The device's sync manager (stubs.device.SyncManager): each sync requested, in order. */
    private void syncs() {
        for (stubs.device.SyncManager.Request r : stubs.device.SyncManager.requests()) {
            say("  sync of " + r.account().name + " (" + r.account().type + ") for " + r.authority() + ", " + r.extras());
        }
    }

    /**
     * The backup manager's part: the app's backup agent (the manifest's backupAgent) made and run;
     * a backup (with no old state: a full one) writes the app's version and the agent's entities
     * to FILE, a restore hands FILE's entities and version to the agent.
     */
    private void backup(String name, boolean restore) throws Exception {
        String agentName = app.getApplicationInfo().backupAgentName;
        if (agentName == null) {
            throw new ScriptError("the manifest names no backup agent");
        }
        File file = new File(name).isAbsolute() ? new File(name) : new File(System.getProperty("driver.cwd", "."), name);
        org.robolectric.android.controller.BackupAgentController<? extends android.app.backup.BackupAgent> agent =
                org.robolectric.android.controller.BackupAgentController.of(load(agentName,
                        android.app.backup.BackupAgent.class, "backup agent").getDeclaredConstructor().newInstance()).create();
        say("  " + (restore ? "restore from " : "backup to ") + file + " by " + agentName);
        try (android.os.ParcelFileDescriptor newState = android.os.ParcelFileDescriptor.open(new File(file + ".state"),
                android.os.ParcelFileDescriptor.MODE_READ_WRITE | android.os.ParcelFileDescriptor.MODE_CREATE
                        | android.os.ParcelFileDescriptor.MODE_TRUNCATE)) {
            if (restore) {
                org.robolectric.shadows.BackupDataInputBuilder input = org.robolectric.shadows.BackupDataInputBuilder.newBuilder();
                long version;
                try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file))) {
                    version = in.readLong();
                    while (in.available() > 0) {
                        String key = in.readUTF();
                        byte[] data = in.readNBytes(in.readInt());
                        input.addEntity(org.robolectric.shadows.BackupDataEntity.create(key, data));
                        sayEntity(key, data);
                    }
                }
                agent.get().onRestore(input.build(), (int) version, newState);
            } else {
                android.app.backup.BackupDataOutput output = org.robolectric.shadows.BackupDataOutputFactory.newInstance();
                agent.get().onBackup(null, output, newState);
                try (java.io.DataOutputStream out = new java.io.DataOutputStream(new FileOutputStream(file))) {
                    out.writeLong(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode());
                    for (org.robolectric.shadows.BackupDataEntity e : ((org.robolectric.shadows.ShadowBackupDataOutput)
                            org.robolectric.shadow.api.Shadow.extract(output)).getEntities()) {
                        byte[] data = Arrays.copyOf(e.data(), e.dataSize());
                        out.writeUTF(e.key());
                        out.writeInt(data.length);
                        out.write(data);
                        sayEntity(e.key(), data);
                    }
                }
            }
        }
        agent.destroy();
    }

    private void sayEntity(String key, byte[] data) {
        say("  entity " + key + ", " + data.length + " bytes: \""
                + new String(data, java.nio.charset.StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim() + '"');
    }

    /** As "dumpsys activity service" does: the dump of a running service of the app, given ARG... */
    private void dumpsys(List<String> a) {
        ServiceController<? extends Service> s = services.get(component(arg(a, 0)).getClassName());
        if (s == null) {
            say("  (no running service matches " + a.get(0) + ")");
            return;
        }
        java.io.StringWriter text = new java.io.StringWriter();
        java.io.PrintWriter writer = new java.io.PrintWriter(text);
        ReflectionHelpers.callInstanceMethod(Service.class, s.get(), "dump",
                ReflectionHelpers.ClassParameter.from(java.io.FileDescriptor.class, new java.io.FileDescriptor()),
                ReflectionHelpers.ClassParameter.from(java.io.PrintWriter.class, writer),
                ReflectionHelpers.ClassParameter.from(String[].class, a.subList(1, a.size()).toArray(new String[0])));
        writer.flush();
        for (String line : text.toString().split("\n")) {
            say("  " + line);
        }
    }

    /**
     * The device gets a work profile (user WORK_USER), managed, which the app may reach across
     * profiles, and tells the apps that have asked (ACTION_MANAGED_PROFILE_ADDED).
     */
    private void profile(String what) {
        if (!what.equals("add")) {
            throw new ScriptError("profile add, not profile " + what);
        }
        android.os.UserHandle work = android.os.UserHandle.of(WORK_USER);
        android.os.UserManager users = app.getSystemService(android.os.UserManager.class);
        shadowOf(users).addProfile(android.os.UserHandle.myUserId(), WORK_USER, "Work profile",
                android.content.pm.UserInfo.FLAG_MANAGED_PROFILE);
        shadowOf(app.getSystemService(android.content.pm.CrossProfileApps.class)).addTargetUserProfile(work);
        shadowOf(app.getSystemService(android.content.pm.CrossProfileApps.class))
                .setInteractAcrossProfilesAppOp(android.app.AppOpsManager.MODE_ALLOWED);
        say("  work profile: user " + WORK_USER + ", serial number " + users.getSerialNumberForUser(work));
        app.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_ADDED).putExtra(Intent.EXTRA_USER, work));
    }

    /** What an app started in another profile, whose apps do not run here. */
    private void otherProfileStarts() {
        org.robolectric.shadows.ShadowCrossProfileApps.StartedActivity s;
        while ((s = shadowOf(app.getSystemService(android.content.pm.CrossProfileApps.class)).getNextStartedActivity()) != null) {
            say("  (profile of user " + s.getUserHandle().getIdentifier() + ": starts activity "
                    + s.getComponentName().flattenToShortString() + " with " + (s.getIntent().getAction() == null ? ""
                    : s.getIntent().getAction() + " ") + s.getIntent().getDataString() + ")");
        }
    }

    // ---- the device's part: run the looper, launch what the app started, finish what it finished

    private void settle() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            frame();
            boolean changed = false;
            ShadowActivity.IntentForResult started;
            while (shadowOf(app).peekNextStartedActivityForResult() != null) {
                // every activity started since the last round, in order (the shadow hands the newest first)
                List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
                while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
                    starts.add(0, started);
                }
                shadowOf(app).clearNextStartedActivities();
                for (ShadowActivity.IntentForResult s : starts) {
                    launch(s.intent, s.requestCode);
                }
                changed = true;
            }
            changed |= alarms();
            // as on a device, a request for permissions each granted already or denied with "don't
            // ask again" is answered at once, with no dialog
            ShadowActivity.PermissionsRequest request = openPermissionRequest();
            if (request != null && Arrays.stream(request.requestedPermissions).allMatch(p -> neverAsk.contains(p)
                    || app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED)) {
                say("  (permission request " + String.join(", ", request.requestedPermissions) + ": answered at once)");
                answerPermissions();
                changed = true;
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                changed = true;
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ComponentName c = resolve(intent, true);
                ServiceController<? extends Service> s = c == null ? null : services.remove(c.getClassName());
                if (s != null) {
                    s.destroy();
                    changed = true;
                }
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                    changed = true;
                }
            }
            otherProfileStarts();
            changed |= finishActivities();
            if (!changed) {
                break;
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            say("  toast: \"" + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text") + "\"");
        }
    }

    /**
     * The device's alarm manager: each alarm the app set that has fallen due by its clock (the
     * time since boot for ELAPSED_REALTIME, the wall clock for RTC) is delivered, as a device does.
     */
    private boolean alarms() throws Exception {
        org.robolectric.shadows.ShadowAlarmManager manager = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        boolean fired = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : manager.getScheduledAlarms()) {
            boolean elapsed = alarm.type == android.app.AlarmManager.ELAPSED_REALTIME
                    || alarm.type == android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP;
            if (alarm.triggerAtTime <= (elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis())
                    && manager.getScheduledAlarms().contains(alarm)) {
                say("  alarm due (" + (elapsed ? "elapsed " : "wall clock ") + alarm.triggerAtTime + " ms): "
                        + (alarm.operation == null ? "its listener" : shadowOf(alarm.operation).getSavedIntent()));
                manager.fireAlarm(alarm);
                fired = true;
            }
        }
        return fired;
    }

    /** Draws each window once, as a device's next frame would (scrolls and drawer slides run then). */
    private void frame() {
        for (View root : roots()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            finishPageLoads(root);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The page's own script does not run here (no script engine): its plain calls into the app's
     * bridge objects, NAME.METHOD() or NAME.METHOD('TEXT'), are made for it, in the page's order.
     */
    private void pageScriptCalls(WebView page) {
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        java.util.regex.Matcher scripts = java.util.regex.Pattern.compile("(?s)<script[^>]*>(.*?)</script>").matcher(html);
        while (scripts.find()) {
            stubs.device.PrintSpooler.Engine.bridgeCalls(page, scripts.group(1));
        }
    }

    /** As a device's web view does: a page the app handed it finishes loading (its client is told). */
    private void finishPageLoads(View v) {
        if (v instanceof WebView) {
            Object page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            WebViewClient client = shadowOf((WebView) v).getWebViewClient();
            if (page != null && loadedPages.put(v, page) != page) {
                if (client != null) {
                    client.onPageFinished((WebView) v, shadowOf((WebView) v).getLastLoadDataWithBaseURL().baseUrl);
                }
                pageScriptCalls((WebView) v);
            }
            stubs.device.PrintSpooler.Engine.play((WebView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    private void launch(Intent intent, int requestCode) throws Exception {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the permission dialog: see answerPermissions
        }
        ComponentName c = resolve(intent, false);
        if (c == null) {
            say("  (no activity of the app or the stand-ins takes " + intent + ")");
            return;
        }
        if (c.equals(DOCUMENTS)) {
            pickDocument(intent, requestCode);
            return;
        }
        if (c.equals(CHOOSER)) {
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            ComponentName to = shared.getComponent() != null ? shared.getComponent() : resolve(shared, false);
            say("  (share sheet: " + shared.getAction() + " " + shared.getType() + " " + streams(shared)
                    + ", to " + (to == null ? "no app" : to.flattenToShortString()) + ")");
            return;
        }
        if (c.equals(GALLERY)) {
            byte[] bytes;
            try (java.io.InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
                bytes = in.readAllBytes();
            }
            say("  (gallery: opens " + intent.getType() + " " + intent.getDataString() + ", " + bytes.length
                    + " bytes: " + java.util.HexFormat.of().formatHex(bytes) + ")");
            return;
        }
        if (c.equals(BROWSER)) {
            say("  (browser: opens " + intent.getDataString() + ")");
            return;
        }
        Class<? extends Activity> cls = c.getPackageName().equals(app.getPackageName())
                ? load(target(c), Activity.class, "activity") : stubs.companion.Companion.activity(c.getClassName());
        cls = c.equals(stubs.device.CalendarApp.MAIN) ? stubs.device.CalendarApp.MainActivity.class : cls;
        cls = c.equals(stubs.device.AppInfo.SCREEN) ? stubs.device.AppInfo.class : cls;
        if (cls == null && !c.getPackageName().equals(app.getPackageName())) {
            say("  (activity " + c.flattenToShortString() + " is not the app's: not run)");
            return;
        }
        if (cls == null) {
            return;
        }
        int mode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            mode = app.getPackageManager().getActivityInfo(c, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            // not in the manifest: the standard mode
        }
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode != ActivityInfo.LAUNCH_MULTIPLE;
        int found = -1;
        for (int i = 0; i < stack.size(); i++) {
            found = stack.get(i).controller().get().getClass() == cls ? i : found;
        }
        if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK))
                == (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK)) {
            found = -1;
            // its task only: from a root of its affinity up to the next task's root
            String task = null;
            for (Task t : stack) {
                Activity a = t.controller().get();
                task = a.isTaskRoot() ? affinity(a.getComponentName()) : task;
                if (affinity(c).equals(task)) {
                    a.finish();
                }
            }
        } else if (found >= 0
                && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode >= ActivityInfo.LAUNCH_SINGLE_TASK)) {
            stack.subList(singleTop ? found + 1 : found, stack.size()).forEach(t -> t.controller().get().finish());
        }
        finishActivities();
        if (singleTop && top() != null && top().getClass() == cls) {
            say("  new intent for activity " + c.getClassName());
            stack.get(stack.size() - 1).controller().newIntent(intent);
            return;
        }
        Activity caller = top();
        if (caller != null) {
            stack.get(stack.size() - 1).controller().windowFocusChanged(false).pause();
        }
        intent.setComponent(c);
        say("  started activity " + c.getClassName());
        // As on a device, it goes on top of its task (its caller's, or with NEW_TASK the task of its
        // affinity), whose root it is only when it starts the task.
        boolean root = stack.isEmpty() || (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
                && ((flags & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0 || stack.stream().noneMatch(t -> t.controller().get()
                        .isTaskRoot() && affinity(t.controller().get().getComponentName()).equals(affinity(c))));
        ActivityController<? extends Activity> created = Robolectric.buildActivity(cls, intent);
        shadowOf(created.get()).setIsTaskRoot(root);
        // As on a device, an activity that finished in onCreate is not started.
        created.create();
        stack.add(new Task(created.get().isFinishing() ? created
                : shown(created.start().postCreate(null).resume().visible().topActivityResumed(true)), caller, requestCode));
        if (caller != null && !caller.isFinishing()) {
            stack.get(stack.size() - 2).controller().stop();
        }
    }

    /** The task affinity of an activity: its manifest's, else its package. */
    private String affinity(ComponentName c) {
        try {
            String affinity = app.getPackageManager().getActivityInfo(c, 0).taskAffinity;
            return affinity == null ? c.getPackageName() : affinity;
        } catch (PackageManager.NameNotFoundException e) {
            return c.getPackageName();
        }
    }

    /** An activity of the device (not of the app or the stand-ins) that takes ACTION, any type. */
    private void deviceActivity(ComponentName c, String action) throws Exception {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        if (!action.equals(Intent.ACTION_CHOOSER)) {
            filter.addDataType("*/*");
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /** A device app in the launcher (MAIN/LAUNCHER), under its label. */
    private void launchable(ComponentName c, String label) throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, launcher);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).applicationInfo.nonLocalizedLabel = label;
    }

    /** The document picker: the user picks target/documents/TITLE; the caller gets its URI. */
    private void pickDocument(Intent intent, int requestCode) {
        File dir = new File("target/documents");
        dir.mkdirs();
        File picked = new File(dir, intent.getStringExtra(Intent.EXTRA_TITLE));
        say("  (document picker: " + intent.getType() + " saved as " + picked + ")");
        shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** The streams shared, or the text when only text is shared. */
    private static String streams(Intent shared) {
        Object s = shared.getExtras() == null ? null : shared.getExtras().get(Intent.EXTRA_STREAM);
        return s == null && shared.hasExtra(Intent.EXTRA_TEXT) ? "text \"" + shared.getStringExtra(Intent.EXTRA_TEXT) + '"'
                : String.valueOf(s);
    }

    /** As on a device: the shown activity's window is visible to the app and has the focus. */
    private static <A extends Activity> ActivityController<A> shown(ActivityController<A> controller) {
        ViewRootImpl root = controller.get().getWindow().getDecorView().getViewRootImpl();
        if (root != null) {
            root.dispatchAppVisibility(true);
        }
        return controller.windowFocusChanged(true);
    }

    private boolean finishActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Task t = stack.get(i);
            Activity a = t.controller().get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            t.controller().close();
            say("  finished activity " + a.getClass().getName());
            if (wasTop) {
                // as on a device, what the main thread has queued runs before the activity below
                // resumes (and one that finished by then is not resumed)
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (t.requestCode() >= 0 && t.caller() != null && !t.caller().isDestroyed()) {
                shadowOf(t.caller()).callOnActivityResult(t.requestCode(), shadowOf(a).getResultCode(),
                        shadowOf(a).getResultIntent());
            }
            if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                shown(stack.get(stack.size() - 1).controller().restart().resume());
            }
            changed = true;
        }
        return changed;
    }

    private void startService(Intent intent) throws Exception {
        ComponentName c = resolve(intent, true);
        if (c == null) {
            say("  (no service of the app or the stand-ins takes " + intent + ")");
            return;
        }
        if (!c.getPackageName().equals(app.getPackageName())) {
            say("  (service " + c.flattenToShortString() + " is not the app's: left to its stand-in)");
            return;
        }
        ServiceController<? extends Service> s = services.get(c.getClassName());
        if (s == null) {
            Class<? extends Service> cls = load(c.getClassName(), Service.class, "service");
            if (cls == null) {
                return;
            }
            say("  started service " + c.getClassName());
            s = Robolectric.buildService(cls, intent).create();
            services.put(c.getClassName(), s);
        }
        s.withIntent(intent).startCommand(0, ++startId);
    }

    private ComponentName resolve(Intent intent, boolean service) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo ri = service ? app.getPackageManager().resolveService(intent, 0)
                : app.getPackageManager().resolveActivity(intent, 0);
        ComponentInfo ci = ri == null ? null : service ? ri.serviceInfo : ri.activityInfo;
        return ci == null ? null : new ComponentName(ci.packageName, ci.name);
    }

    /** The activity a component of the app names: an activity-alias's target, or itself. */
    private String target(ComponentName c) {
        try {
            String alias = app.getPackageManager().getActivityInfo(c, 0).targetActivity;
            return alias == null ? c.getClassName() : alias;
        } catch (PackageManager.NameNotFoundException e) {
            return c.getClassName();
        }
    }

    private <T> Class<? extends T> load(String name, Class<T> type, String what) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            say("! the " + what + " class " + name + " is not in the build");
            problems++;
            return null;
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller().get();
    }

    /** The system's permission dialog: answers the top activity's open request with what is granted now. */
    private void answerPermissions() {
        ShadowActivity.PermissionsRequest r = openPermissionRequest();
        if (r != null) {
            answered = r;
            int[] results = new int[r.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = app.checkSelfPermission(r.requestedPermissions[i]);
                if (results[i] != PackageManager.PERMISSION_GRANTED) {
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(r.requestedPermissions[i],
                            !neverAsk.contains(r.requestedPermissions[i]));
                }
            }
            // as the system hands the dialog's result back: through the activity's dispatch, which
            // also ends its open request (so that it may ask again)
            ReflectionHelpers.callInstanceMethod(Activity.class, top(), "dispatchRequestPermissionsResult",
                    ReflectionHelpers.ClassParameter.from(int.class, r.requestCode),
                    ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
        }
    }

    /** The user denies PERMISSION... in the system's dialog, with "don't ask again" when the first word is never. */
    private void deny(List<String> a) {
        boolean never = arg(a, 0).equals("never");
        String[] denied = a.subList(never ? 1 : 0, a.size()).toArray(new String[0]);
        shadowOf(app).denyPermissions(denied);
        if (never) {
            neverAsk.addAll(Arrays.asList(denied));
        }
        answerPermissions();
    }

    private ShadowActivity.PermissionsRequest openPermissionRequest() {
        ShadowActivity.PermissionsRequest r = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        return r == answered ? null : r;
    }

    // ---- the user's part

    private void tap(View v, boolean longPress) {
        if (v instanceof WebView && !longPress && !v.isClickable()) {
            tapPage((WebView) v);
            return;
        }
        View c = v;
        while (!(longPress ? c.isLongClickable() : c.isClickable()) && !(c.getParent() instanceof AdapterView)
                && !(c.getParent() instanceof RecyclerView) && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        if (c.getParent() instanceof RecyclerView && !(longPress ? c.isLongClickable() : c.isClickable())) {
            touch((RecyclerView) c.getParent(), c, longPress);
            return;
        }
        if (!c.isEnabled()) {
            say("  (" + describe(c).trim() + " is disabled)");
            return;
        }
        if (c.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) c.getParent();
            int pos = list.getPositionForView(c);
            long id = list.getItemIdAtPosition(pos);
            if (!longPress) {
                list.performItemClick(c, pos, id);
                return;
            }
            if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, c, pos, id);
                return;
            }
        }
        if (!(longPress ? c.isLongClickable() : c.isClickable())) {
            say("  (nothing there takes a " + (longPress ? "long press" : "tap") + ")");
        } else if (longPress) {
            c.performLongClick();
        } else {
            c.performClick();
        }
    }

    /** A finger on a page: down and up at its centre; the page takes the focus, as its web engine gives it on a touch. */
    private static void tapPage(WebView page) {
        touchAt(page, page.getWidth() / 2f, page.getHeight() / 2f);
        page.requestFocus();
    }

    /** A finger on a row of a list that takes touches only: down at its centre, (held,) up. */
    private void touch(RecyclerView list, View row, boolean longPress) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        long up = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A finger on the link to URL in a web view's page, as the web engine takes it. A tap: the
     * navigation goes to the page's client, and the engine loads what the client leaves to it (with
     * no client the system is asked for an app). A long press: the hit-test result of the anchor,
     * then the web view's long-click listener.
     */
    private void link(View v, String url, boolean longPress) {
        if (!(v instanceof WebView) || shadowOf((WebView) v).getLastLoadDataWithBaseURL() == null) {
            throw new ScriptError("no page is shown in " + (describe(v).isEmpty() ? v.getClass().getSimpleName() : describe(v)));
        }
        WebView page = (WebView) v;
        StringBuilder html = new StringBuilder(shadowOf(page).getLastLoadDataWithBaseURL().data);
        messageBodies(page).values().forEach(html::append);
        java.util.regex.Matcher href = java.util.regex.Pattern.compile("(?is)<a\\s[^>]*?\\bhref\\s*=\\s*([\"'])(.*?)\\1")
                .matcher(html);
        boolean found = false;
        while (!found && href.find()) {
            // its address as the web view reads the attribute: every character reference decoded
            found = org.owasp.html.Encoding.decodeHtml(href.group(2), true).equals(url);
        }
        if (!found) {
            throw new ScriptError("the page holds no link to " + url + " (try the step: screen)");
        }
        if (longPress) {
            shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
            View.OnLongClickListener listener = shadowOf(page).getOnLongClickListener();
            if (listener == null || !listener.onLongClick(page)) {
                say("  (the long press is left to the web engine: no menu of the app)");
            }
            return;
        }
        WebViewClient client = shadowOf(page).getWebViewClient();
        if (client == null) {
            app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (!client.shouldOverrideUrlLoading(page, request(url))) {
            say("  (the web view loads " + url + " in its page)");
            page.loadUrl(url);
        }
    }

    /** The engine's request for a link tapped in a page: the main frame's, GET, after a gesture. */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** A finger down and up at a point of a view, X Y pixels from its top left. */
    private static void touchAt(View v, float x, float y) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void type(View v, String text) {
        if (v instanceof WebView) {
            v.requestFocus();
            stubs.device.PrintSpooler.Engine.type((WebView) v, text);
            return;
        }
        v = field(v);
        if (!(v instanceof TextView)) {
            throw new ScriptError("not a text field: " + describe(v));
        }
        TextView field = (TextView) v;
        field.requestFocus();
        if (field instanceof EditText) {
            int s = Math.max(0, field.getSelectionStart());
            int e = Math.max(0, field.getSelectionEnd());
            ((EditText) field).getText().replace(Math.min(s, e), Math.max(s, e), text);
        } else {
            field.setText(text);
        }
    }

    /** A field made of several views (a recipient field's tags and text): its text field. */
    private static View field(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = field(((ViewGroup) v).getChildAt(i));
            if (f instanceof EditText && f.isShown()) {
                return f;
            }
        }
        return v;
    }

    private void menu(String item) {
        Activity a = top();
        if (a == null) {
            throw new ScriptError("no activity is showing");
        }
        Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem found = findItem(menu, item);
        if (found == null) {
            throw new ScriptError("no menu item " + item + " in " + titles(menu));
        }
        // as a device's menu does: the item's own click listener first (the Menu Service's items launch
        // themselves there), then the activity
        MenuItem.OnMenuItemClickListener listener = ReflectionHelpers.getField(found, "mClickListener");
        if (!found.hasSubMenu() && (listener == null || !listener.onMenuItemClick(found))) {
            a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, found);
        }
    }

    private MenuItem findItem(Menu menu, String item) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            if (m.isVisible() && m.isEnabled() && (item.equals("@id/" + idName(m.getItemId()))
                    || m.getTitle() != null && item.equalsIgnoreCase(m.getTitle().toString()))) {
                return m;
            }
            MenuItem sub = m.hasSubMenu() ? findItem(m.getSubMenu(), item) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    private List<String> titles(Menu menu) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            t.add("@id/" + idName(menu.getItem(i).getItemId()) + " \"" + menu.getItem(i).getTitle() + "\"");
        }
        return t;
    }

    private void back() {
        List<View> roots = roots();
        if (roots.isEmpty()) {
            throw new ScriptError("no window is showing");
        }
        View root = roots.get(0);
        for (View r : roots) {
            int flags = ((WindowManager.LayoutParams) r.getLayoutParams()).flags;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                root = r;
            }
        }
        long now = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /**
     * A key down and up on the window of a view that has the focus, as the window delivers it: to
     * the focused views, and a Ctrl key that they leave unhandled on its way down as a shortcut.
     */
    private void key(View v, String name) {
        boolean ctrl = name.toLowerCase().startsWith("ctrl+");
        int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name.substring(ctrl ? 5 : 0).toUpperCase());
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            throw new ScriptError("no key " + name);
        }
        View c = v;
        while (!c.requestFocus() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        View root = v.getRootView();
        int meta = ctrl ? KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON : 0;
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta);
        if (!root.dispatchKeyEvent(down) && ctrl) {
            root.dispatchKeyShortcutEvent(down);
        }
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, meta));
    }

    private void swipe(View v, String direction) {
        int dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        int dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        if (dx == 0 && dy == 0) {
            throw new ScriptError("swipe left, right, up or down, not " + direction);
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        float x = at[0] + v.getWidth() * (0.5f - 0.4f * dx);
        float y = at[1] + v.getHeight() * (0.5f - 0.4f * dy);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            x += dx * v.getWidth() * 0.08f;
            y += dy * v.getHeight() * 0.08f;
            long now = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // until the fling settles
    }

    private void pinch(View v, String direction) {
        if (!direction.equals("in") && !direction.equals("out")) {
            throw new ScriptError("pinch in or out, not " + direction);
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        float cx = at[0] + v.getWidth() / 2f;
        float cy = at[1] + v.getHeight() / 2f;
        // The fingers' distance changes by a quarter: one step of a list's pinch (10% and more).
        float from = v.getHeight() * 0.3f;
        float step = from * 0.25f / 10 * (direction.equals("in") ? -1 : 1);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1, cx, cy, from));
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, from));
        float d = from;
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            d += step;
            root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 2, cx, cy, d));
        }
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, d));
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, 1, cx, cy, d));
    }

    /** A finger down at the centre of a view, moved in steps to the centre of another, and up. */
    private void drag(View v, View target) {
        int[] from = new int[2];
        int[] to = new int[2];
        v.getLocationInWindow(from);
        target.getLocationInWindow(to);
        View root = v.getRootView();
        float x = from[0] + v.getWidth() / 2f;
        float y = from[1] + v.getHeight() / 2f;
        float dx = (to[0] + target.getWidth() / 2f - x) / 10;
        float dy = (to[1] + target.getHeight() / 2f - y) / 10;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            x += dx;
            y += dy;
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A touch event of one or two fingers, above and below (cx, cy) by d. */
    private static MotionEvent fingers(long down, int action, int count, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx;
            coords[i].y = i == 0 ? cy - d : cy + d;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    // ---- the home screen (a launcher's widget host)

    private void widget(List<String> a) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (a.isEmpty()) {
            if (widgets.isEmpty()) {
                say("  (no widget is placed)");
            }
            for (int id : widgets) {
                say("  [widget " + id + "]");
                View v = shadowOf(manager).getViewFor(id);
                if (v == null) {
                    say("    (nothing shown yet)");
                    continue;
                }
                v.measure(View.MeasureSpec.makeMeasureSpec(app.getResources().getDisplayMetrics().widthPixels,
                        View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                printWidget(v);
            }
            return;
        }
        if (!a.get(0).equals("add")) {
            throw new ScriptError("widget or widget add, not widget " + a.get(0));
        }
        ActivityInfo receiver = null;
        for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(new Intent(
                AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            if (receiver == null && ri.activityInfo.metaData != null
                    && ri.activityInfo.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                receiver = ri.activityInfo;
            }
        }
        if (receiver == null) {
            throw new ScriptError("the manifest names no home-screen widget provider");
        }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(receiver.packageName, receiver.name);
        String android = "http://schemas.android.com/apk/res/android";
        try (XmlResourceParser xml = app.getResources().getXml(
                receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))) {
            while (xml.next() != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlResourceParser.START_TAG && xml.getName().equals("appwidget-provider")) {
                    String configure = xml.getAttributeValue(android, "configure");
                    info.configure = configure == null ? null : component(configure);
                }
            }
        }
        int id = widgets.size() + 1;
        shadowOf(manager).addBoundWidget(id, info);
        widgets.add(id);
        say("  placed widget " + id + " of " + info.provider.getClassName());
        if (info.configure != null) {
            app.startActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        }
    }

    /** A widget's views as the host shows them; a list's rows come from its adapter. */
    private void printWidget(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String s = describe(v);
        if (!s.isEmpty()) {
            say("    " + (idName(v.getId()) == null ? v.getClass().getSimpleName() : "@id/" + idName(v.getId())) + s);
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            android.widget.Adapter adapter = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                say("    (row " + i + ")");
                printWidget(adapter.getView(i, null, (ViewGroup) v));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printWidget(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    // ---- providers

    private void insert(List<String> a) {
        ContentValues values = new ContentValues();
        for (String pair : a.subList(1, a.size())) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new ScriptError("not COLUMN=VALUE: " + pair);
            }
            put(values, pair.substring(0, eq), pair.substring(eq + 1));
        }
        say("  inserted: " + app.getContentResolver().insert(Uri.parse(arg(a, 0)), values));
    }

    /** A whole number goes in as a number (as a provider's integer column keeps it), any other value as text. */
    private static void put(ContentValues values, String column, String text) {
        if (text.matches("-?(0|[1-9][0-9]{0,17})")) {
            values.put(column, Long.parseLong(text));
        } else {
            values.put(column, text);
        }
    }

    private void query(List<String> a) {
        Map<String, String> o = new HashMap<>();
        for (String pair : a.subList(1, a.size())) {
            int eq = pair.indexOf('=');
            o.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        String[] cols = o.containsKey("cols") ? o.get("cols").split(",") : null;
        String[] args = o.containsKey("args") ? o.get("args").split(",") : null;
        try (Cursor c = app.getContentResolver().query(Uri.parse(arg(a, 0)), cols, o.get("where"), args,
                o.get("sort"))) {
            if (c == null) {
                say("  (no cursor)");
                return;
            }
            say("  " + c.getCount() + " row(s)");
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder("  ");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : ", ").append(c.getColumnName(i)).append('=')
                            .append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<" + c.getBlob(i).length + " bytes>"
                                    : c.getString(i));
                }
                say(row);
            }
        }
    }

    // ---- what the screen shows

    /** The visible windows, bottom first: the top activity's and its dialogs and popups. */
    private List<View> roots() {
        Activity top = top();
        List<View> roots = new ArrayList<>();
        for (View r : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (r.getVisibility() == View.VISIBLE && r.isAttachedToWindow() && owner(r) == top) {
                roots.add(r);
            }
        }
        // the window manager's order: the activity's own window, then its dialogs, then popups
        roots.sort(Comparator.comparingInt(r -> ((WindowManager.LayoutParams) r.getLayoutParams()).type));
        return roots;
    }

    private Activity owner(View root) {
        for (Task t : stack) {
            if (t.controller().get().getWindow().peekDecorView() == root) {
                return t.controller().get();
            }
        }
        for (Context c = root.getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
        }
        return top();
    }

    /** The view a step names; VIEW#N (when no view is named VIEW#N itself): the Nth that VIEW names, in the search's order. */
    private View find(String target) {
        List<View> roots = roots();
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#([1-9][0-9]*)").matcher(target);
        for (int pass = 0; pass < (nth.matches() ? 2 : 1); pass++) {
            int[] skip = {pass == 0 ? 0 : Integer.parseInt(nth.group(2)) - 1};
            for (int i = roots.size() - 1; i >= 0; i--) {
                View v = find(roots.get(i), pass == 0 ? target : nth.group(1), skip);
                if (v != null) {
                    return v;
                }
            }
        }
        throw new ScriptError("no visible view " + target + " (try the step: screen)");
    }

    /** The first view under v that target names, after skip[0] others (counted down as they are met). */
    private View find(View v, String target, int[] skip) {
        if (!v.isShown() || besidePagersPage(v)) {
            return null;
        }
        String id = target.startsWith("@id/") ? target.substring(4) : null;
        if ((id != null ? id.equals(idName(v.getId()))
                : v instanceof TextView && target.equalsIgnoreCase(((TextView) v).getText().toString())
                        || v.getContentDescription() != null
                                && target.equalsIgnoreCase(v.getContentDescription().toString())) && skip[0]-- == 0) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), target, skip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void screen() {
        if (roots().isEmpty()) {
            say("  (no window is showing)");
        }
        for (View root : roots()) {
            Activity a = top();
            int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
            say("  [" + (a != null && a.getWindow().peekDecorView() == root ? a.getClass().getName()
                    : type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                            && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? "popup" : "dialog") + "]");
            print(root);
        }
        if (openPermissionRequest() != null) {
            say("  [permission request] " + String.join(", ", openPermissionRequest().requestedPermissions)
                    + " (answer: grant or deny PERMISSION...)");
        }
    }

    private void print(View v) {
        if (!v.isShown() || besidePagersPage(v)) {
            return;
        }
        String s = describe(v);
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
            // the page the app handed the web view, as its engine holds it (typed into, scripts played): its body, spaces collapsed
            s += " html \"" + pageText(stubs.device.PrintSpooler.Engine.html((WebView) v)) + '"';
            for (Map.Entry<String, Object> body : messageBodies((WebView) v).entrySet()) {
                s += " body " + body.getKey() + " \"" + body.getValue() + '"';
            }
        } else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadData() != null) {
            s += " html \"" + pageText(loadedData((WebView) v)) + '"';
        }
        if (!s.isEmpty()) {
            say("    " + (v.getId() == View.NO_ID || idName(v.getId()) == null ? v.getClass().getSimpleName()
                    : "@id/" + idName(v.getId())) + s);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** Whether v is a pager's page kept beside the one it shows. */
    private static boolean besidePagersPage(View v) {
        ViewGroup pager = v.getParent() instanceof ViewPager ? (ViewGroup) v.getParent() : null;
        return pager != null && (v.getRight() <= pager.getScrollX() || v.getLeft() >= pager.getScrollX() + pager.getWidth());
    }

    /** A page's body as shown in words: its script left out, spaces collapsed. */
    private static String pageText(String html) {
        return html.replaceAll("(?s).*<body[^>]*>|</body>.*|<script.*?</script>", "").replaceAll("\\s+", " ").trim();
    }

    /** The page a web view was handed with loadData, decoded as its engine does: base64 or percent-encoded. */
    private static String loadedData(WebView page) {
        ShadowWebView.LoadData data = shadowOf(page).getLastLoadData();
        return "base64".equals(data.encoding) ? new String(android.util.Base64.decode(data.data, 0),
                java.nio.charset.StandardCharsets.UTF_8) : Uri.decode(data.data);
    }

    /** Each message's body, which the page's script asks the app's bridge for (mail.getMessageBody), by its id. */
    private static Map<String, Object> messageBodies(WebView page) {
        Map<String, Object> bodies = new java.util.LinkedHashMap<>();
        Object mail = shadowOf(page).getJavascriptInterface("mail");
        java.util.regex.Matcher message = java.util.regex.Pattern.compile("id=\"(m\\d+)\" class=\"mail-message\"")
                .matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        while (mail != null && message.find()) {
            bodies.put(message.group(1), ReflectionHelpers.callInstanceMethod(mail, "getMessageBody",
                    ReflectionHelpers.ClassParameter.from(String.class, message.group(1))));
        }
        return bodies;
    }

    /** What a view shows in words: text (or hint), content description, checked state; "" for none. */
    private String describe(View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                s.append(" \"").append(t.getText()).append('"');
            } else if (t.getHint() != null && t.getHint().length() > 0) {
                s.append(" hint \"").append(t.getHint()).append('"');
            }
        }
        if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
            s.append(" desc \"").append(v.getContentDescription()).append('"');
        }
        if (v instanceof Checkable) {
            s.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        }
        return s.toString();
    }

    private String idName(int id) {
        try {
            return id == View.NO_ID || id == 0 ? null : app.getResources().getResourceEntryName(id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /** The device's launcher's badge receiver: the app sends its badge to each receiver of the action, by name. */
    private static final class Launcher extends BroadcastReceiver {
        Integer badge;

        @Override
        public void onReceive(Context context, Intent intent) {
            badge = intent.getIntExtra("com.garrobex.blackberrylauncher.splat.extra.COUNT", 0);
        }
    }

    private void launcher() {
        IntentFilter filter = new IntentFilter("com.garrobex.blackberrylauncher.action.CHANGE_SPLAT");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(LAUNCHER, filter);
        app.registerReceiver(launcher, filter, Context.RECEIVER_EXPORTED);
    }

    private void notifications() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        StatusBarNotification[] all = nm.getActiveNotifications();
        say("  " + all.length + " notification(s)");
        for (StatusBarNotification sbn : all) {
            Notification n = sbn.getNotification();
            StringBuilder s = new StringBuilder("  #" + sbn.getId() + (sbn.getTag() == null ? "" : " " + sbn.getTag()));
            s.append(" title \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('"');
            s.append(" text \"").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
            if (n.actions != null) {
                for (Notification.Action action : n.actions) {
                    s.append(" [").append(action.title).append(']');
                }
            }
            say(s);
        }
        for (android.app.NotificationChannel channel : nm.getNotificationChannels()) {
            say("  channel " + channel.getId() + " \"" + channel.getName() + '"');
        }
        say("  launcher badge " + (launcher.badge == null ? "(none received)" : launcher.badge));
    }

    private void notification(String title, String name, String reply) throws Exception {
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            if (!title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                continue;
            }
            PendingIntent fired = name.equalsIgnoreCase("tap") ? n.contentIntent : null;
            Notification.Action chosen = null;
            for (Notification.Action action : offered(n)) {
                chosen = name.equalsIgnoreCase(String.valueOf(action.title)) ? action : chosen;
            }
            fired = chosen != null ? chosen.actionIntent : fired;
            if (fired == null) {
                throw new ScriptError("the notification \"" + title + "\" has no " + name);
            }
            if (reply != null && (chosen == null || chosen.getRemoteInputs() == null)) {
                throw new ScriptError("the action " + name + " has no reply box");
            }
            fired.send(app, 0, reply == null ? null : typed(chosen.getRemoteInputs(), new Intent(), reply));
            return;
        }
        throw new ScriptError("no posted notification is titled \"" + title + "\"");
    }

    /** A notification's actions: those offered to a watch, then its own (which win over a watch's of the same name). */
    private static List<Notification.Action> offered(Notification n) {
        List<Notification.Action> all = new ArrayList<>(new Notification.WearableExtender(n).getActions());
        all.addAll(Arrays.asList(n.actions == null ? new Notification.Action[0] : n.actions));
        return all;
    }

    /** The system's reply box: TEXT typed into each reply field, added to the intent as their RemoteInput results. */
    private static Intent typed(android.app.RemoteInput[] inputs, Intent intent, String text) {
        Bundle results = new Bundle();
        for (android.app.RemoteInput input : inputs) {
            results.putCharSequence(input.getResultKey(), text);
        }
        android.app.RemoteInput.addResultsToIntent(inputs, intent, results);
        return intent;
    }

    private void png(String file) throws Exception {
        List<View> roots = roots();
        if (roots.isEmpty()) {
            throw new ScriptError("no window is showing");
        }
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Rect screen = new Rect(0, 0, base.getWidth(), base.getHeight());
        for (View root : roots) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect frame = new Rect(screen);
            if (root != base) {
                Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), screen, lp.x, lp.y, frame,
                        View.LAYOUT_DIRECTION_LTR);
            }
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        File f = new File(file);
        if (!f.isAbsolute()) {
            f = new File(System.getProperty("driver.cwd", "."), file);
        }
        try (OutputStream o = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        say("  saved " + f + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    // ---- script words

    private static Intent intent(List<String> a) {
        Intent i = new Intent();
        Uri data = null;
        String type = null;
        for (int k = 0; k < a.size(); k++) {
            String o = a.get(k);
            switch (o) {
                case "-a": i.setAction(arg(a, ++k)); break;
                case "-d": data = dataUri(arg(a, ++k)); break;
                case "-t": type = arg(a, ++k); break;
                case "-n": i.setComponent(component(arg(a, ++k))); break;
                case "-f": i.addFlags(Integer.decode(arg(a, ++k))); break;
                case "--es": i.putExtra(arg(a, ++k), arg(a, ++k)); break;
                case "--ei": i.putExtra(arg(a, ++k), Integer.parseInt(arg(a, ++k))); break;
                case "--el": i.putExtra(arg(a, ++k), Long.parseLong(arg(a, ++k))); break;
                case "--ez": i.putExtra(arg(a, ++k), Boolean.parseBoolean(arg(a, ++k))); break;
                case "--eu": i.putExtra(arg(a, ++k), dataUri(arg(a, ++k))); break;
                case "--esa": i.putExtra(arg(a, ++k), arg(a, ++k).split(",")); break;
                case "--eia":
                    i.putExtra(arg(a, ++k), Arrays.stream(arg(a, ++k).split(",")).mapToInt(Integer::parseInt).toArray());
                    break;
                case "--esal":
                    i.putStringArrayListExtra(arg(a, ++k), new ArrayList<>(List.of(arg(a, ++k).split(","))));
                    break;
                case "--reply":
                    typed(new android.app.RemoteInput[] {new android.app.RemoteInput.Builder(arg(a, ++k)).build()}, i, arg(a, ++k));
                    break;
                case "--eparcel":
                    i.putExtra(arg(a, ++k), parcel(arg(a, ++k), arg(a, ++k).split(",")));
                    break;
                default: throw new ScriptError("unknown intent option " + o);
            }
        }
        return i.setDataAndType(data, type);
    }

    /** A data URI; file:PATH with a relative PATH names a file from where stubs/start was run (as png's FILE). */
    private static Uri dataUri(String s) {
        if (s.startsWith("file:") && !s.startsWith("file:/")) {
            return Uri.fromFile(new File(System.getProperty("driver.cwd", "."), s.substring(5)).getAbsoluteFile());
        }
        return Uri.parse(s);
    }

    private static Parcelable parcel(String cls, String[] words) {
        try {
            if (words[0].matches("\\w+=.*")) {
                return built(cls, words);
            }
            for (java.lang.reflect.Constructor<?> c : Class.forName(cls).getConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length == words.length) {
                    Object[] values = new Object[words.length];
                    for (int n = 0; n < words.length; n++) {
                        values[n] = value(types[n], words[n]);
                    }
                    return (Parcelable) c.newInstance(values);
                }
            }
            if (words.length == 1) {
                return (Parcelable) value(Class.forName(cls), words[0]);
            }
        } catch (ReflectiveOperationException e) {
            throw new ScriptError("cannot build " + cls + ": " + e);
        }
        throw new ScriptError("no public constructor of " + cls + " takes " + words.length + " words");
    }

    /** A Parcelable built as the app builds one: new CLASS.Builder(context), setNAME(VALUE) for each NAME=VALUE, build(). */
    private static Parcelable built(String cls, String[] words) throws ReflectiveOperationException {
        Class<?> type = Class.forName(cls + "$Builder");
        Object builder = type.getConstructor(Context.class).newInstance(org.robolectric.RuntimeEnvironment.getApplication());
        for (String word : words) {
            String name = "set" + Character.toUpperCase(word.charAt(0)) + word.substring(1, word.indexOf('='));
            java.lang.reflect.Method setter = Arrays.stream(type.getMethods())
                    .filter(m -> m.getName().equals(name) && m.getParameterCount() == 1).findFirst()
                    .orElseThrow(() -> new ScriptError(cls + ".Builder has no " + name));
            setter.invoke(builder, value(setter.getParameterTypes()[0], word.substring(word.indexOf('=') + 1)));
        }
        return (Parcelable) type.getMethod("build").invoke(builder);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> type, String word) throws ReflectiveOperationException {
        return type == String.class || type == CharSequence.class ? word : type == long.class ? Long.parseLong(word)
                : type == int.class ? Integer.parseInt(word) : type == boolean.class ? Boolean.parseBoolean(word)
                : type.isEnum() ? Enum.valueOf((Class) type, word)
                : type == Uri.class ? Uri.parse(word) : type.getMethod("of", long.class).invoke(null, Long.parseLong(word));
    }

    private static ComponentName component(String s) {
        String pkg = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
        int slash = s.indexOf('/');
        String cls = slash < 0 ? s : s.substring(slash + 1);
        String p = slash < 0 ? pkg : s.substring(0, slash);
        return new ComponentName(p, cls.startsWith(".") ? p + cls : cls);
    }

    private static String arg(List<String> a, int i) {
        if (i >= a.size()) {
            throw new ScriptError("missing word " + (i + 1) + " after the step name");
        }
        return a.get(i);
    }

    static List<String> words(String line) {
        List<String> w = new ArrayList<>();
        StringBuilder b = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                b = b == null ? new StringBuilder() : b;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (b != null) {
                    w.add(b.toString());
                    b = null;
                }
            } else {
                b = b == null ? new StringBuilder() : b;
                b.append(c);
            }
        }
        if (b != null) {
            w.add(b.toString());
        }
        return w;
    }
}
