/*
 * An abstract type with seven abstract accessors, each returning a different type, and no state or
 * logic.
 */
package com.google.android.gms.internal.ads;

 public abstract class l11 {


    public abstract d61 a();

    public abstract y61 b();

    public abstract f71 c();

    public abstract o71 d();

    public abstract me1 e();

    public abstract ra2 f();

    public abstract ya2 g();

}
