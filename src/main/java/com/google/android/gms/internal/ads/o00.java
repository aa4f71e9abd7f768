/*
 * Binder stub for the IOnUnifiedNativeAdLoadedListener interface. F6 turns an IBinder into a q00,
 * returning the local object in the same process and an n00 wrapper otherwise. E6 unpacks incoming
 * transactions. Code 1 reads a strong binder, turns it into a y00 in the same way, passes it to M1
 * and writes a no-exception reply.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class o00 extends mn implements q00 {

    public o00() {
        super("com.google.android.gms.ads.internal.formats.client.IOnUnifiedNativeAdLoadedListener");
    }

    public static q00 F6(IBinder iBinder) {
        // A null binder gives null instead of a wrapper.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnUnifiedNativeAdLoadedListener");
        // When the binder lives in this process, its own object is returned directly with no
        // proxy.
        if (queryLocalInterface instanceof q00) {
            return (q00) queryLocalInterface;
        }
        return new n00(iBinder);
    }

    @Override // com.google.android.gms.internal.ads.mn
    protected final boolean E6(int code, Parcel data, Parcel reply, int flags) {
        if (code == 1) {
            IBinder readStrongBinder = data.readStrongBinder();
            y00 unifiedNativeAd = null;
            // A null binder in the parcel reaches M1 as null.
            if (readStrongBinder != null) {
                IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IUnifiedNativeAd");
                if (queryLocalInterface instanceof y00) {
                    unifiedNativeAd = (y00) queryLocalInterface;
                } else {
                    unifiedNativeAd = new w00(readStrongBinder);
                }
            }
            nn.c(data);
            M1(unifiedNativeAd);
            reply.writeNoException();
            return true;
        }
        // Any code other than 1 is reported as not handled.
        return false;
    }
}
