/*
 * Stand-in for the device's print spooler (the system print service behind PrintManager, which
 * Robolectric lacks: there print() returns null and nothing is printed), a shadow of PrintManager:
 * print() keeps the job's title and adapter and, as the spooler does once its screen is up, starts
 * the adapter, asks for a layout and, when the layout is done, has the pages written to
 * target/prints/print-N.html and finishes the adapter. The job it returns is queued, started while
 * it is written, then completed (failed if the layout or the write fails).
 * {@link Engine} stands in for the web view engine's print adapter (WebView.createPrintDocumentAdapter,
 * null under Robolectric): one page, written as what the page holds, the HTML the app handed the web
 * view (no rendering engine here, so HTML rather than PDF). A page that prints finishes loading as a
 * device's web view does (its client is told); of the scripts the app then runs on it, only the plain
 * calls into the app's bridges (NAME.METHOD(), NAME.METHOD('TEXT')) are made for them, as the driver
 * has them made for the scripts of the pages it shows: the rest (their changes to the page) does
 * not run here.
 * {@link Engine#play} stands in for the engine's part in an editable page (the compose body), for
 * the driver's shown pages and the tests: a page newly loaded reaches 100% (its chrome client is
 * told); of the scripts the app runs on it, a formatting command (document.execCommand('bold'),
 * 'italic', 'underline') formats what is typed next; a function of one parameter that puts it
 * into the page as HTML (F(P) { ... .innerHTML = P ... }) called with a text puts that text in at
 * the caret, or into the element it names (var E = getNode(QUERY); E.innerHTML = P, QUERY an id
 * the page's scripts named; before they name it, the script fails); an 'input' listener is kept
 * for typing; the scripts that read the body get it from the page: document.body.innerHTML and
 * innerText, and a script that returns one element of the page (getNode(QUERY)) as obj.original
 * with the whole page as obj.fullbody (null without that element); a comparison of two numbers
 * (N == M) gets its truth; other scripts get no result.
 * {@link Engine#type} is the user's typing into the page at its caret (first in its editable
 * element, before its first text). The engine also takes its web view's part as a view: its size
 * and place, and the focus (a touch on the page gives it, see the driver).
 */
package stubs.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PrintManager.class)
public class PrintSpooler {
    /** A print job: its title, the app's adapter, its state and the file its pages went to. */
    public static final class Job {
        public final String title;
        public final PrintDocumentAdapter adapter;
        public final PrintJobInfo info = new PrintJobInfo();
        public File file;

        Job(String title, PrintDocumentAdapter adapter) {
            this.title = title;
            this.adapter = adapter;
        }

        /** The job's state in words. */
        public String state() {
            int state = info.getState();
            return state == PrintJobInfo.STATE_COMPLETED ? "completed" : state == PrintJobInfo.STATE_FAILED ? "failed"
                    : state == PrintJobInfo.STATE_STARTED ? "started" : "queued";
        }
    }

    private static final List<Job> jobs = new ArrayList<>();
    /** The web views the app asked for a print adapter. */
    private static final List<WebView> pages = new ArrayList<>();

    @RealObject
    private PrintManager manager;

    /** The jobs printed so far, oldest first. */
    public static List<Job> jobs() {
        return jobs;
    }

    /** The web views printed from so far. */
    public static List<WebView> pages() {
        return pages;
    }

    @Resetter
    public static void reset() {
        jobs.clear();
        pages.clear();
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        Job job = new Job(printJobName, documentAdapter);
        job.info.setId(new PrintJobId());
        job.info.setLabel(printJobName);
        job.info.setState(PrintJobInfo.STATE_QUEUED);
        jobs.add(job);
        // the spooler's screen comes up after the call returns
        new Handler(Looper.getMainLooper()).post(() -> spool(job, attributes));
        return ReflectionHelpers.callConstructor(PrintJob.class, ReflectionHelpers.ClassParameter.from(PrintJobInfo.class, job.info),
                ReflectionHelpers.ClassParameter.from(PrintManager.class, manager));
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        for (Job job : jobs) {
            if (job.info.getId().equals(printJobId)) {
                return job.info;
            }
        }
        return null;
    }

    private static void spool(Job job, PrintAttributes attributes) {
        job.adapter.onStart();
        job.adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                write(job);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                done(job, PrintJobInfo.STATE_FAILED);
            }
        }, new Bundle());
    }

    private static void write(Job job) {
        File file = new File("target/prints", "print-" + (jobs.indexOf(job) + 1) + ".html");
        file.getParentFile().mkdirs();
        job.info.setState(PrintJobInfo.STATE_STARTED);
        try {
            ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            job.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            job.file = file;
                            close(out);
                            done(job, PrintJobInfo.STATE_COMPLETED);
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            close(out);
                            done(job, PrintJobInfo.STATE_FAILED);
                        }
                    });
        } catch (IOException e) {
            done(job, PrintJobInfo.STATE_FAILED);
        }
    }

    private static void close(ParcelFileDescriptor out) {
        try {
            out.close();
        } catch (IOException ignored) {
            // the pages are written already
        }
    }

    private static void done(Job job, int state) {
        job.info.setState(state);
        job.adapter.onFinish();
    }

    /** Stand-in for the web view engine's part in printing (see above). */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /** A plain call into a bridge object: NAME.METHOD() or NAME.METHOD('TEXT'). */
        private static final Pattern BRIDGE_CALL = Pattern.compile("\\b(\\w+)\\.(\\w+)\\((?:'([^']*)')?\\)");

        @RealObject
        private WebView page;
        private boolean printing;
        /** The scripts the app ran on the page and the engine has not played yet, with their callbacks. */
        private final List<String> scripts = new ArrayList<>();
        private final List<ValueCallback<String>> callbacks = new ArrayList<>();
        /** The page load played last, the page as the engine holds it since, and its caret. */
        private Object played;
        private StringBuilder html;
        private int caret;
        /** The tags of the formats turned on for what is typed next. */
        private final Set<String> formats = new LinkedHashSet<>();
        /** The page's 'input' listeners (their scripts' text) and the ids of the queries its scripts named. */
        private final List<String> inputListeners = new ArrayList<>();
        private final Map<String, String> queries = new HashMap<>();

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            printing = true;
            pages.add(page);
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                        LayoutResultCallback callback, Bundle extras) {
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                        WriteResultCallback callback) {
                    String html = getLastLoadDataWithBaseURL() == null ? "" : getLastLoadDataWithBaseURL().data;
                    try {
                        FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                        out.write(html.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (IOException e) {
                        callback.onWriteFailed(e.toString());
                    }
                }
            };
        }

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            if (printing) {
                new Handler(Looper.getMainLooper()).post(() -> finishLoad(baseUrl));
            }
        }

        private void finishLoad(String url) {
            if (getWebViewClient() != null) {
                getWebViewClient().onPageFinished(page, url);
            }
            bridgeCalls(page, getLastEvaluatedJavascript());
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }

        /*
         * The engine's part in its web view as a view (Robolectric's engine takes none of it): it
         * takes its size and place and the focus as a view group does; where its height follows the
         * page, it is as tall as the page's lines of text in the default font (18 CSS pixels a line,
         * the body's margins 8 each).
         */
        @Implementation
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int lines = html == null ? 1 : text(body()).split("\n", -1).length;
            int height = (int) ((lines * 18 + 16) * page.getResources().getDisplayMetrics().density);
            reflector(AsAView.class, page).setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec),
                    View.resolveSize(height, heightMeasureSpec));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(AsAView.class, page).setFrame(left, top, right, bottom);
        }

        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            return reflector(AsAViewGroup.class, page).requestFocus(direction, previouslyFocusedRect);
        }

        @ForType(View.class)
        interface AsAView {
            @Direct
            void setMeasuredDimension(int measuredWidth, int measuredHeight);

            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }

        @ForType(ViewGroup.class)
        interface AsAViewGroup {
            @Direct
            boolean requestFocus(int direction, Rect previouslyFocusedRect);
        }

        /** Plays the page of a web view (see the top): a new load reaches 100%, the scripts run since are played. */
        public static void play(WebView page) {
            Engine engine = Shadow.extract(page);
            LoadDataWithBaseURL load = engine.getLastLoadDataWithBaseURL();
            if (load == null) {
                return;
            }
            if (engine.played != load) {
                engine.played = load;
                engine.html = new StringBuilder(load.data == null ? "" : load.data);
                engine.caret = caret(engine.html.toString());
                engine.formats.clear();
                engine.inputListeners.clear();
                engine.queries.clear();
                if (engine.getWebChromeClient() != null) {
                    engine.getWebChromeClient().onProgressChanged(page, 100);
                }
            }
            while (!engine.scripts.isEmpty()) {
                engine.run(engine.scripts.remove(0), engine.callbacks.remove(0));
            }
        }

        /** The user types TEXT into the page at its caret, in the formats turned on; the page's input listeners run. */
        public static void type(WebView page, String text) {
            play(page);
            Engine engine = Shadow.extract(page);
            if (engine.html == null) {
                throw new IllegalStateException("no page is loaded");
            }
            String typed = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            for (String tag : engine.formats) {
                typed = "<" + tag + ">" + typed + "</" + tag + ">";
            }
            engine.insert(typed);
            for (String listener : engine.inputListeners) {
                bridgeCalls(page, listener);
            }
        }

        /** The page as the engine holds it now (its HTML changed by typing and its scripts), or as it was loaded. */
        public static String html(WebView page) {
            Engine engine = Shadow.extract(page);
            LoadDataWithBaseURL load = engine.getLastLoadDataWithBaseURL();
            return engine.played == load && load != null ? engine.html.toString() : load == null ? null : load.data;
        }

        private static final Pattern FORMAT = Pattern.compile("document\\.execCommand\\('(bold|italic|underline)'\\)");
        private static final Map<String, String> TAGS = Map.of("bold", "b", "italic", "i", "underline", "u");
        private static final Pattern INPUT_LISTENER = Pattern.compile(
                "(?s)addEventListener\\('input',\\s*function\\s*\\(\\)\\s*\\{(.*?)\\}\\s*\\)");
        private static final Pattern QUERY = Pattern.compile("(\\w+) = \\{func: function\\(\\) \\{[^}]*\\}, id: '([^']*)'");
        /** A call with a text at the end of a script: F('TEXT'). */
        private static final Pattern CALL = Pattern.compile("(?s)\\b(\\w+)\\('((?:[^'\\\\]|\\\\.)*)'\\);?\\s*$");
        private static final Pattern NODE_AND_PAGE = Pattern.compile("(?s)var (\\w+) = getNode\\((\\w+)\\);.*"
                + "obj\\.original = \\1\\.outerHTML;\\s*obj\\.fullbody = \"<html>\" \\+ document\\.documentElement\\.innerHTML");
        /** What a parser puts in the head before a page's content; the document's own tags, which it drops in the body. */
        private static final Pattern HEAD = Pattern.compile("(?is)\\A(?:\\s*(?:<!DOCTYPE[^>]*>|<html\\b[^>]*>|<head>.*?</head>"
                + "|<style\\b.*?</style>|<meta\\b[^>]*>|<title>.*?</title>|<link\\b[^>]*>|<body\\b[^>]*>))*");
        private static final String DOCUMENT_TAGS = "(?i)<!DOCTYPE[^>]*>|</?html\\b[^>]*>|</?head\\b[^>]*>|</?body\\b[^>]*>";

        private void run(String script, ValueCallback<String> callback) {
            Matcher m = QUERY.matcher(script);
            while (m.find()) {
                queries.put(m.group(1), m.group(2));
            }
            m = INPUT_LISTENER.matcher(script);
            while (m.find()) {
                inputListeners.add(m.group(1));
            }
            m = FORMAT.matcher(script);
            while (m.find()) {
                if (!formats.remove(TAGS.get(m.group(1)))) {
                    formats.add(TAGS.get(m.group(1)));
                }
            }
            m = CALL.matcher(script);
            Matcher function = m.find() ? Pattern.compile("function " + m.group(1) + "\\((\\w+)\\)").matcher(script) : null;
            if (function != null && function.find()) {
                String text = unescape(m.group(2));
                Matcher into = Pattern.compile("var (\\w+) = getNode\\((\\w+)\\);.*\\b\\1\\.innerHTML = " + function.group(1) + "\\b",
                        Pattern.DOTALL).matcher(script);
                if (into.find()) {
                    if (queries.containsKey(into.group(2))) { // else getNode is not defined yet: the script fails
                        fill(queries.get(into.group(2)), text);
                    }
                } else if (Pattern.compile("\\.innerHTML\\s*\\+?=\\s*" + function.group(1) + "\\b").matcher(script).find()) {
                    insert(text);
                }
            }
            String value = callback == null ? null : value(script);
            if (value != null) {
                callback.onReceiveValue(value);
            }
        }

        /** The result of a script that reads the body (see the top), or null for a script the engine does not answer. */
        private String value(String script) {
            String read = script.trim();
            Matcher equal = Pattern.compile("(\\d+) == (\\d+);?").matcher(read);
            if (equal.matches()) { // a comparison of two numbers
                return String.valueOf(Long.parseLong(equal.group(1)) == Long.parseLong(equal.group(2)));
            }
            if (read.matches("document\\.body\\.inner(HTML|Text);?")) {
                return JSONObject.quote(read.contains("HTML") ? body() : text(body()));
            }
            Matcher node = NODE_AND_PAGE.matcher(script);
            if (node.find()) {
                String body = body();
                int[] element = queries.containsKey(node.group(2)) ? element(body, queries.get(node.group(2))) : null;
                Matcher head = HEAD.matcher(html);
                head.lookingAt();
                String whole = "<html><head>" + html.substring(0, head.end()).replaceAll(DOCUMENT_TAGS, "") + "</head><body>"
                        + body + "</body></html>";
                return element == null ? "null"
                        : new JSONObject(Map.of("original", body.substring(element[0], element[3]), "fullbody", whole)).toString();
            }
            return null;
        }

        /** HTML made the content of the element with id ID (the caret after it moves with it). */
        private void fill(String id, String text) {
            int[] element = element(html, id);
            if (element != null) {
                html.replace(element[1], element[2], text);
                caret += caret >= element[2] ? text.length() - (element[2] - element[1]) : 0;
            }
        }

        /** HTML put into the page at its caret, which moves past it. */
        private void insert(String text) {
            html.insert(caret, text);
            caret += text.length();
        }

        /** The content of the page's body, as a parser makes it. */
        private String body() {
            Matcher head = HEAD.matcher(html);
            head.lookingAt();
            return html.substring(head.end()).replaceAll(DOCUMENT_TAGS, "");
        }

        /** Where the caret starts: in the page's first editable element (else its body), before its first text or empty element. */
        private static int caret(String html) {
            Matcher editable = Pattern.compile("(?i)<[^>]*\\bcontenteditable=['\"]?true\\b[^>]*>").matcher(html);
            Matcher head = HEAD.matcher(html);
            int caret = editable.find() ? editable.end() : head.lookingAt() ? head.end() : 0;
            Matcher open = Pattern.compile("(?i)\\s*<(?!(?:br|img|hr|input|wbr)\\b)\\w+[^>]*(?<!/)>").matcher(html);
            while (open.region(caret, html.length()).lookingAt()) {
                caret = open.end();
            }
            return caret;
        }

        /** Where the element with id ID stands: its start, its start tag's end, its end tag's start, its end; or null. */
        private static int[] element(CharSequence html, String id) {
            Matcher start = Pattern.compile("<(\\w+)[^>]*\\bid=['\"]" + Pattern.quote(id) + "['\"][^>]*>").matcher(html);
            if (!start.find()) {
                return null;
            }
            Matcher tag = Pattern.compile("(?i)<(/?)" + start.group(1) + "\\b[^>]*>").matcher(html);
            tag.region(start.start(), html.length());
            for (int depth = 0; tag.find(); ) {
                depth += tag.group(1).isEmpty() ? 1 : -1;
                if (depth == 0) {
                    return new int[] {start.start(), start.end(), tag.start(), tag.end()};
                }
            }
            return null;
        }

        /** The text of HTML as innerText gives it: line breaks for br and block ends, tags dropped, entities read. */
        private static String text(String html) {
            return html.replaceAll("(?is)<(style|script)\\b.*?</\\1>", "").replaceAll("(?i)<br\\b[^>]*>|</(div|p|li|tr|h\\d)>", "\n")
                    .replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        }

        /** The text of a script's string literal. */
        private static String unescape(String literal) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < literal.length(); i++) {
                char c = literal.charAt(i);
                if (c == '\\' && i + 1 < literal.length()) {
                    c = literal.charAt(++i);
                    if (c == 'u' && i + 4 < literal.length()) {
                        c = (char) Integer.parseInt(literal.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
                    }
                }
                s.append(c);
            }
            return s.toString();
        }

        /** Makes a page script's plain calls into the page's bridge objects (the rest does not run here). */
        public static void bridgeCalls(WebView page, String script) {
            Matcher call = BRIDGE_CALL.matcher(script == null ? "" : script);
            while (call.find()) {
                Object bridge = ((ShadowWebView) Shadow.extract(page)).getJavascriptInterface(call.group(1));
                if (bridge != null && call.group(3) == null) {
                    ReflectionHelpers.callInstanceMethod(bridge, call.group(2));
                } else if (bridge != null) {
                    ReflectionHelpers.callInstanceMethod(bridge, call.group(2),
                            ReflectionHelpers.ClassParameter.from(String.class, call.group(3)));
                }
            }
        }
    }
}
