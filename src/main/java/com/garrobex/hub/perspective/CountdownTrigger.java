package com.garrobex.hub.perspective;

/**
 * Counts down a fixed number of steps; it is done once all have happened (each step counted once
 * more does nothing).
 */
public class CountdownTrigger {
    private int remaining;

    public CountdownTrigger(int steps) {
        remaining = steps;
    }

    /**
     * Counts one step.
     *
     * @return true on the step that finishes the count
     */
    public synchronized boolean countDown() {
        if (remaining == 0) {
            return false;
        }
        remaining--;
        return remaining == 0;
    }

    public synchronized boolean isDone() {
        return remaining == 0;
    }
}
