/*
 * Declares a binder interface and its abstract stub. The stub's asInterface turns an IBinder into
 * an ObjectWrapper: null gives null, a same-process object found under the descriptor is cast and
 * returned, and anything else is wrapped in a new ObjectWrapperProxy.
 */
package wrapper;

import android.os.IBinder;
import android.os.IInterface;
import ipc.RemoteStub;

public abstract interface ObjectWrapper
  extends IInterface
{
    public abstract class Stub
            extends RemoteStub
            implements ObjectWrapper
    {
        public Stub()
        {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        public static ObjectWrapper asInterface(IBinder binder)
        {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if ((localInterface instanceof ObjectWrapper)) {
                return (ObjectWrapper)localInterface;
            }
            return new ObjectWrapperProxy(binder);
        }
    }
}
