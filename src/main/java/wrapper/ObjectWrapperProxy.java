/*
 * Wraps an IBinder as an ObjectWrapper and passes it to RemoteProxy with the same descriptor
 * string that the stub uses.
 */
package wrapper;

import android.os.IBinder;
import ipc.RemoteProxy;

public final class ObjectWrapperProxy
        extends RemoteProxy
        implements ObjectWrapper
{
    ObjectWrapperProxy(IBinder binder)
    {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}
