package com.garrobex.common.utils;

import android.os.Process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.Logger;

/**
 * Collects this process's log (logcat) for PIMLoggerService's dump. Redacted output hashes the
 * email addresses in it the way Logger.redactEmailAddress does.
 */
public final class PIMLogger {

    private static final String LOG_TAG = "PIMLS";
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final PIMLogger INSTANCE = new PIMLogger();

    private PIMLogger() {
    }

    public static PIMLogger getInstance() {
        return INSTANCE;
    }

    public void dump(PrintWriter out, boolean redacted) {
        try {
            java.lang.Process logcat = new ProcessBuilder("logcat", "-d", "--pid=" + Process.myPid())
                    .redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    out.println(redacted ? redact(line) : line);
                }
            }
        } catch (IOException e) {
            out.println("logs not available: " + e.getMessage());
        }
        out.flush();
    }

    static String redact(String line) {
        Matcher m = EMAIL.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(Logger.redactEmailAddress(LOG_TAG, m.group())));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
