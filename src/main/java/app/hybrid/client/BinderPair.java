package app.hybrid.client;

import android.os.IBinder;

/**
 * Two binders for one remote channel. The constructor takes the local binder first, then the
 * remote one.
 */
public class BinderPair {
    private IBinder remoteBinder;
    private IBinder localBinder;

    public BinderPair(IBinder local, IBinder remote) {
        this.localBinder = local;
        this.remoteBinder = remote;
    }

    public IBinder getRemoteBinder() {
        return this.remoteBinder;
    }

    public IBinder getLocalBinder() {
        return this.localBinder;
    }
}
