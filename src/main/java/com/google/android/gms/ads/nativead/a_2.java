/*
 * A FrameLayout that stores a media content object and an image scale type and forwards each to a
 * listener registered through a or b. A value is forwarded when it is set and, if set earlier,
 * again when its listener is registered. The flags h and j record that a value was set, so a late
 * listener still receives it, null included. setMediaContent also passes this view to the
 * content's object from a() and removes all child views when that object returns false or a
 * RemoteException is thrown.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.RemoteException;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.internal.ads.oi0;
import com.google.android.gms.internal.ads.vz;

import g7.d_2;
import g7.e_2;

import app.ads.o_2;

public class a_2 extends FrameLayout {

    private ImageView.ScaleType i;
    private d_2 k;
    private e_2 l;
    private boolean h;
    private o_2 c;
    private boolean j;

    public a_2(Context context) {
        super(context);
    }

    /**
     * Synchronized; the stored content is passed to the new listener only if setMediaContent was
     * called before.
     */
    protected final synchronized void a(d_2 listener) {
        this.k = listener;
        if (this.h) {
            listener.a.b(this.c);
        }
    }

    /**
     * Synchronized; the stored scale type is passed to the new listener only if setImageScaleType
     * was called before.
     */
    protected final synchronized void b(e_2 listener) {
        this.l = listener;
        if (this.j) {
            listener.a.c(this.i);
        }
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        // j is set even for a null scale type, so a later listener receives null.
        this.j = true;
        this.i = scaleType;
        e_2 listener = this.l;
        if (listener != null) {
            listener.a.c(scaleType);
        }
    }

    public void setMediaContent(final o_2 mediaContent) {
        // h is set even for null content, so a later listener receives null.
        this.h = true;
        this.c = mediaContent;
        d_2 listener = this.k;
        if (listener != null) {
            listener.a.b(mediaContent);
        }
        // Null content skips the step below, and child views are kept.
        if (mediaContent != null) {
            try {
                if (false) throw new RemoteException();
                vz nativeContent = mediaContent.a();
                // views stay only when the native content accepted this view
                if (nativeContent != null)
                    if (!mediaContent.c()) {
                        // When c() and b() both return false, all children are removed; when b()
                        // returns true, the result of c0 decides.
                        if (!mediaContent.b()) {
                            removeAllViews();
                        }
                        else {
                            if (!nativeContent.c0(b8.b_2.s2(this))) {
                                removeAllViews();
                                return;
                            }
                        }
                    }
                    else {
                        // When c() returns true, a false result from I0 removes all children.
                        if (!nativeContent.I0(b8.b_2.s2(this))) {
                            removeAllViews();
                            return;
                        }
                    }
            } catch (RemoteException e) {
                // On a remote failure the children are removed and the exception is logged.
                removeAllViews();
                oi0.e("", e);
                return;
            }
        }
    }

    public o_2 getMediaContent() {
        return this.c;
    }


}
