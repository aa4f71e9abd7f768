/*
 * Reads a raw resource, or any stream, into a single string and rethrows read failures as
 * unchecked exceptions.
 */
package app.intent2;

import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RawResourceReader {
    private Resources resources;

    public RawResourceReader(Resources resources) {
        this.resources = resources;
    }

    public static String readStream(InputStream inputStream) {
        try {
            // Uses the platform default charset, and line breaks are dropped when lines are
            // joined, so "a\nb" reads as "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public String readRawResource(int resId) {
        // Try-with-resources closes the stream even when reading throws.
        try (InputStream inputStream = resources.openRawResource(resId)) {
            return readStream(inputStream);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is inferred as RuntimeException at each call site, so no throws clause is needed
        // there; callers write throw only so the compiler sees that the path ends, because this
        // method never returns.
        throw (T) throwable;
    }
}
