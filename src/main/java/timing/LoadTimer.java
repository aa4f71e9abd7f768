package timing;

import android.os.SystemClock;

/**
 * A named timer of a load: started at creation or not; MailtoHelper keeps one ("ConvLoadTimer").
 */
public class LoadTimer {
    private final long startedAt;
    private String name;

    /**
     * @param start whether the timer runs from now.
     */
    public LoadTimer(boolean start) {
        startedAt = start ? SystemClock.elapsedRealtime() : -1L;
    }

    public LoadTimer withName(String name) {
        this.name = name;
        return this;
    }
}
