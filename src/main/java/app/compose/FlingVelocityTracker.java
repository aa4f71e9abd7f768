/*
 * Estimates scroll speed from up to five recent position samples, each timestamped with uptime.
 * addSample appends a sample, and getVelocity reads them. Both methods drop all history when the
 * newest sample is more than 200 ms old, so the speed reflects only an unbroken run of movement.
 */
package app.compose;

import android.content.Context;
import android.os.SystemClock;

import com.google.common.collect.Lists;

import java.util.Deque;

/**
 * Estimates scroll velocity in dp per second from recent position samples.
 */
public class FlingVelocityTracker {
    private static class Sample {

        long time;
        int position;
    }
    /**
     * Ordered oldest first. It never holds more than five entries, because addSample recycles the
     * oldest one once the deque is full.
     */
    private final Deque<Sample> samples = Lists.newLinkedList();
    private final float density;

    public FlingVelocityTracker(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public Float getVelocity() {
        long time = SystemClock.uptimeMillis();
        Sample lastSample = samples.peekLast();
        if (lastSample != null && time - lastSample.time > 200) {
            samples.clear();
        }
        if (samples.size() < 2) {
            return null;
        }
        int sumDist = 0;
        int lastPos = samples.getFirst().position;
        long dt = samples.getLast().time - samples.getFirst().time;
        if (dt <= 0) {
            return null;
        }
        for (Sample sample : samples) {
            // Adds the absolute length of each step, so back-and-forth motion still counts toward
            // speed. The first pass adds zero because lastPos starts at the first sample.
            sumDist += Math.abs(sample.position - lastPos);
            lastPos = sample.position;
        }
        // Dividing pixels by density gives dp, and scaling by 1000 over dt ms gives dp per second.
        // Example: positions 0, 30 and 60 over 100 ms at density 2 give 60 px, which is 30 dp,
        // which is 300 dp/s.
        return sumDist / density * 1000 / dt;
    }

    public void addSample(int position) {
        long time = SystemClock.uptimeMillis();
        Sample lastSample = samples.peekLast();
        if (lastSample != null && time - lastSample.time > 200) {
            samples.clear();
        }
        Sample sample;
        if (samples.size() == 5) {
            sample = samples.removeFirst();
        } else {
            sample = new Sample();
        }
        sample.position = position;
        sample.time = time;
        samples.add(sample);
    }
}
