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
 */
package stubs.device;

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
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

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
