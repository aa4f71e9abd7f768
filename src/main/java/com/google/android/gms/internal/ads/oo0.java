/*
 * A Runnable that holds one d23 and, when run, passes it to e on the object returned by
 * x6.r_2.a().
 */
package com.google.android.gms.internal.ads;

public final class oo0 implements Runnable {
    public final d23 c;

    public oo0(d23 task) {
        this.c = task;
    }

    @Override
    public final void run() {
        x6.r_2.a().e(c);
    }

}
