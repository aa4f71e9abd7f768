/*
 * Declares only abstract accessors returning strings, a Double, an Object, a w_2 and a nested b_3
 * that yields a Drawable, plus a callback interface c_2 whose one method receives a b_2.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import app.ads.w_2;

public abstract class b_2 {

    public interface c_2 {
        void a(b_2 nativeAd);
    }

    public abstract String a();

    public abstract static class a_2 {}

    public abstract String b();

    public abstract String c();

    public abstract String d();

    public abstract b_3 e();

    public abstract String f();

    public abstract w_2 g();

    public abstract Double h();

    protected abstract Object i();

    public abstract static class b_3 {
        public abstract Drawable a();

    }

}
