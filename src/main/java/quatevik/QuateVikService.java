package quatevik;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for a remote client service. Callers get an implementation through
 * Stub.asInterface and use it the same way whether the service runs in this process or another
 * one.
 */
public abstract interface QuateVikService extends IInterface
{
  public abstract void startClientAction(Intent intent, int flags, int userId) throws RemoteException;
  
  public abstract void sendIntentWithTag(Intent intent, int flags, int userId, String tag) throws RemoteException;
  
  public abstract void linkBinders(IBinder binder, IBinder otherBinder, int flags) throws RemoteException;
  
  public abstract IBinder attachCallbackBinder(Intent intent, int flags, IBinder callback, int userId) throws RemoteException;
  
  public abstract ComponentName resolveComponent(Intent intent, int flags, int userId) throws RemoteException;
  
  public abstract boolean checkIntentAllowed(Intent intent, int flags, int userId) throws RemoteException;
  
  public abstract void stopClientAction(Intent intent, int flags, int userId) throws RemoteException;
  
  public abstract void cancelClientAction(Intent intent, int flags, int userId) throws RemoteException;
  
  public abstract ComponentName resolveActivity(Intent intent, int flags, int userId) throws RemoteException;
  
  public abstract ParcelFileDescriptor openFileDescriptor(Intent intent, int flags, int userId) throws RemoteException;
  
  public abstract IntentSender obtainIntentSender(int type, Intent intent, int requestCode, int flags, int userId) throws RemoteException;
  
  public abstract IntentSender obtainIntentSenderWithOptions(int type, Intent intent, int requestCode, Bundle options, int flags, int userId) throws RemoteException;
  
  /**
   * Binder base for the service side. asInterface returns either the local object or a Proxy
   * around a remote binder.
   */
  public static abstract class Stub
    extends Binder
    implements QuateVikService
  {
    // Registers the implementation under the descriptor, so asInterface finds it in this process.
    public Stub()
    {
      attachInterface(this, "com.garrobex.hybridagent.IQuateVikService");
    }
    
    public static QuateVikService asInterface(IBinder obj)
    {
      // A null binder yields null instead of a Proxy that wraps nothing.
      if (obj == null) {
        return null;
      }
      // The descriptor must match the token each Proxy call writes. An implementation in the same
      // process is returned directly, so no parceling happens.
      IInterface local = obj.queryLocalInterface("com.garrobex.hybridagent.IQuateVikService");
      if ((local != null) && ((local instanceof QuateVikService))) {
        return (QuateVikService)local;
      }
      return new Proxy(obj);
    }
    
    /**
     * Service-side dispatcher. Each code reads the arguments in the order its Proxy call writes
     * them, and writes the result the way the Proxy reads it.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString("com.garrobex.hybridagent.IQuateVikService");
        return true;
      }
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface("com.garrobex.hybridagent.IQuateVikService");
      }
      // Arguments are evaluated left to right, so each read takes the next value written.
      switch (code)
      {
        case 1:
          startClientAction(QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
        case 12:
          sendIntentWithTag(QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt(), data.readString());
          reply.writeNoException();
          return true;
        case 4:
          linkBinders(data.readStrongBinder(), data.readStrongBinder(), data.readInt());
          reply.writeNoException();
          return true;
        case 3:
        {
          IBinder result = attachCallbackBinder(QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), data.readStrongBinder(), data.readInt());
          reply.writeNoException();
          reply.writeStrongBinder(result);
          return true;
        }
        case 6:
        {
          ComponentName result = resolveComponent(QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          QuateVikService.ParcelUtils.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case 7:
        {
          boolean result = checkIntentAllowed(QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        }
        case 11:
          stopClientAction(QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
        case 10:
          cancelClientAction(QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          return true;
        case 14:
        {
          ComponentName result = resolveActivity(QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          QuateVikService.ParcelUtils.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case 15:
        {
          ParcelFileDescriptor result = openFileDescriptor(QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          QuateVikService.ParcelUtils.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case 17:
        {
          IntentSender result = obtainIntentSender(data.readInt(), QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), data.readInt(), data.readInt());
          reply.writeNoException();
          QuateVikService.ParcelUtils.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case 16:
        {
          IntentSender result = obtainIntentSenderWithOptions(data.readInt(), QuateVikService.ParcelUtils.readParcelable(data, Intent.CREATOR), data.readInt(), QuateVikService.ParcelUtils.readParcelable(data, Bundle.CREATOR), data.readInt(), data.readInt());
          reply.writeNoException();
          QuateVikService.ParcelUtils.writeParcelable(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
      }
      // Unknown codes fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
    
    /**
     * Client-side stub. Each call writes its arguments, blocks in transact until the remote side
     * replies, then reads the result.
     */
    private static class Proxy
      implements QuateVikService
    {
      private IBinder remote;
      
      Proxy(IBinder remote)
      {
        this.remote = remote;
      }
      
      @Override
      public void startClientAction(Intent intent, int flags, int userId)
      {
        // Both parcels come from the pool and must be recycled exactly once. The finally block
        // does this even when transact throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // The interface token must be written first, because the receiving side checks it before
          // it reads any argument.
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          // Argument order must match the order the remote side reads. writeParcelable puts a 0/1
          // presence flag first, so a null intent is allowed.
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(flags);
          data.writeInt(userId);
          // Each method has a fixed transaction code that must match the dispatcher on the other
          // side. The codes do not follow declaration order (1, 12, 4, 3, 6, 7, 11, 10, 14, 15,
          // 17, 16). Flag 0 makes the call synchronous.
          this.remote.transact(1, data, reply, 0);
          // readException must run before any reply data is read. It rethrows an exception raised
          // by the remote implementation.
          reply.readException();
          return;
        }
        catch (RemoteException e)
        {
          // RemoteException is checked, but the interface methods declare nothing, so it is
          // rethrown unwrapped.
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void sendIntentWithTag(Intent intent, int flags, int userId, String tag)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(flags);
          data.writeInt(userId);
          // The tag goes last, after userId, and may be null.
          data.writeString(tag);
          this.remote.transact(12, data, reply, 0);
          reply.readException();
          return;
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void linkBinders(IBinder binder, IBinder otherBinder, int flags)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          // Both binders are written as strong references, so the remote side receives live
          // handles.
          data.writeStrongBinder(binder);
          data.writeStrongBinder(otherBinder);
          data.writeInt(flags);
          this.remote.transact(4, data, reply, 0);
          reply.readException();
          return;
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public IBinder attachCallbackBinder(Intent intent, int flags, IBinder callback, int userId)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(flags);
          // Here the callback sits between flags and userId, so this order differs from the other
          // intent calls.
          data.writeStrongBinder(callback);
          data.writeInt(userId);
          this.remote.transact(3, data, reply, 0);
          reply.readException();
          // The returned binder is null if the remote side wrote none.
          return reply.readStrongBinder();
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public ComponentName resolveComponent(Intent intent, int flags, int userId)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(flags);
          data.writeInt(userId);
          this.remote.transact(6, data, reply, 0);
          reply.readException();
          // Returns null when the reply carries a 0 presence flag.
          return (ComponentName)QuateVikService.ParcelUtils.readParcelable(reply, ComponentName.CREATOR);
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public boolean checkIntentAllowed(Intent intent, int flags, int userId)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(flags);
          data.writeInt(userId);
          this.remote.transact(7, data, reply, 0);
          reply.readException();
          // The result comes back as an int, and any nonzero value maps to true: 2 gives true, 0
          // gives false. The flags parameter is reused to hold it.
          flags = reply.readInt();
          boolean bool = false;
          if (flags != 0) {
            bool = true;
          }
          return bool;
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void stopClientAction(Intent intent, int flags, int userId)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(flags);
          data.writeInt(userId);
          this.remote.transact(11, data, reply, 0);
          reply.readException();
          return;
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public void cancelClientAction(Intent intent, int flags, int userId)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(flags);
          data.writeInt(userId);
          this.remote.transact(10, data, reply, 0);
          reply.readException();
          return;
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public ComponentName resolveActivity(Intent intent, int flags, int userId)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(flags);
          data.writeInt(userId);
          this.remote.transact(14, data, reply, 0);
          reply.readException();
          return (ComponentName)QuateVikService.ParcelUtils.readParcelable(reply, ComponentName.CREATOR);
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public IBinder asBinder()
      {
        // Returns the wrapped remote binder itself, not a new one.
        return this.remote;
      }
      
      @Override
      public ParcelFileDescriptor openFileDescriptor(Intent intent, int flags, int userId)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(flags);
          data.writeInt(userId);
          this.remote.transact(15, data, reply, 0);
          reply.readException();
          // A returned descriptor belongs to the caller, who must close it.
          return (ParcelFileDescriptor)QuateVikService.ParcelUtils.readParcelable(reply, ParcelFileDescriptor.CREATOR);
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public IntentSender obtainIntentSender(int type, Intent intent, int requestCode, int flags, int userId)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          // In this call type is written before the intent, while the other calls begin with the
          // intent.
          data.writeInt(type);
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(requestCode);
          data.writeInt(flags);
          data.writeInt(userId);
          this.remote.transact(17, data, reply, 0);
          reply.readException();
          return (IntentSender)QuateVikService.ParcelUtils.readParcelable(reply, IntentSender.CREATOR);
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      @Override
      public IntentSender obtainIntentSenderWithOptions(int type, Intent intent, int requestCode, Bundle options, int flags, int userId)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.garrobex.hybridagent.IQuateVikService");
          data.writeInt(type);
          QuateVikService.ParcelUtils.writeParcelable(data, intent, 0);
          data.writeInt(requestCode);
          // options uses the same presence flag, so a null Bundle is sent as a single 0.
          QuateVikService.ParcelUtils.writeParcelable(data, options, 0);
          data.writeInt(flags);
          data.writeInt(userId);
          this.remote.transact(16, data, reply, 0);
          reply.readException();
          return (IntentSender)QuateVikService.ParcelUtils.readParcelable(reply, IntentSender.CREATOR);
        }
        catch (RemoteException e)
        {
          throw sneakyThrow(e);
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      // Rethrows the transport failure unchanged without declaring it on the interface.
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
      {
        throw (T) thrown;
      }
    }
  }
  
  // A leading int flag marks whether a parcelable follows (1) or is null (0).
  public static class ParcelUtils
  {
    /**
     * Reads the presence flag first. Any nonzero value means the creator builds a parcelable from
     * what follows, and 0 gives null.
     */
    private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator)
    {
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      }
      return null;
    }
    
    /**
     * Writes 1 followed by the value's own data, or only 0 for null. The flags are passed through
     * to writeToParcel.
     */
    private static <T extends Parcelable> void writeParcelable(Parcel parcel, T value, int flags)
    {
      if (value != null)
      {
        parcel.writeInt(1);
        value.writeToParcel(parcel, flags);
        return;
      }
      parcel.writeInt(0);
    }
  }
}
