/*
 * Declares a Binder interface for a messaging service and a client proxy that turns each call into
 * a Parcel transaction. asInterface returns the same-process implementation when the binder has
 * one attached under the interface token, and otherwise wraps the binder in the proxy. Each proxy
 * method writes the token and its arguments, sends them with a fixed transaction code, and
 * rethrows any exception the remote side recorded. It then reads the return value and, if a marker
 * says so, fills the caller's ServiceResult from the same reply. MessagingParcels writes and reads
 * nullable Parcelables behind a 0/1 presence marker.
 */
package app.attachment;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.garrobex.message.service.MessageFilter;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.ServiceResult;

/**
 * Every method takes a ServiceResult that the proxy fills in place from the reply rather than
 * returning it; when the remote marks a result as present, the callback must be non-null or the
 * call fails with a NullPointerException.
 */
public interface MessagingService extends IInterface
{
    void setMessageRead(long profileId, String messageId, boolean value, ServiceResult callback);

    void updateStatus(long profileId, String messageId, int status, ServiceResult callback);

    void updateFlags(long profileId, String messageId, int flags, ServiceResult callback);

    void deleteAttachments(long profileId, String messageId, ServiceResult callback);

    String createMessage(long profileId, MessageValue message, ServiceResult callback);

    String updateMessage(long profileId, MessageValue message, ServiceResult callback);

    void markMessages(long profileId, String folderId, int filter, ServiceResult callback);

    String queryMessages(long profileId, MessageFilter filter, ServiceResult callback);

    MessageValue getMessage(String messageId, ServiceResult callback);

    void deleteMessage(long profileId, String messageId, long remoteId, ServiceResult callback);

    String sendMessage(long profileId, String folderId, MessageValue message, ServiceResult callback);

    String saveDraft(long profileId, String folderId, MessageValue message, ServiceResult callback);

    boolean isSyncing(long accountId, ServiceResult callback);

    Bundle sendCommand(Bundle parameters, ServiceResult callback);

    void endSearch(long profileId, String folderId, ServiceResult callback);

    /**
     * asInterface is how clients turn a raw IBinder into a MessagingService.
     */
    abstract class MessagingServiceStub extends Binder implements MessagingService
    {
        public static MessagingService asInterface(IBinder binder)
        {
            // A null binder yields null, so callers must check the result before use.
            if (binder == null)
            {
                return null;
            }
            // queryLocalInterface returns the object attached under this descriptor when the
            // binder lives in the same process; using it skips parceling, so calls run directly on
            // the implementation.
            IInterface local = binder.queryLocalInterface("com.garrobex.message.service.IMessagingService");
            // The instanceof check rejects a local object that is attached under the descriptor
            // but does not implement this interface; such a binder falls through to the proxy.
            if ((local != null) && ((local instanceof MessagingService)))
            {
                return (MessagingService) local;
            }
            // Otherwise every call is marshalled over the binder through the proxy.
            return new MessagingServiceProxy(binder);
        }

        /**
         * Every method follows one layout that must stay in step with the receiving side:
         * interface token, the arguments other than the callback in parameter order, transact with
         * a per-method code, exception header, return value if any, then a 0/1 marker and an
         * optional ServiceResult.
         */
        private static class MessagingServiceProxy implements MessagingService
        {
            /**
             * The binder every transaction goes to; asBinder hands back the same object.
             */
            private IBinder remote;

            MessagingServiceProxy(IBinder binder)
            {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder()
            {
                return this.remote;
            }

            /**
             * Sends transaction code 8; the boolean travels as an int, 1 for true and 0 for false.
             */
            @Override
            public void setMessageRead(long profileId, String messageId, boolean value, ServiceResult callback)
            {
                // Both parcels come from the platform pool and are recycled in finally, reply
                // before data, even when transact or a read throws, so neither may be used after
                // the method returns.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    // The token goes first so the receiving side can check the descriptor before
                    // reading any argument.
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    data.writeString(messageId);
                    data.writeInt(value ? 1 : 0);
                    // Flag 0 makes this a blocking two-way call: transact returns only after the
                    // reply parcel has been filled.
                    this.remote.transact(8, data, reply, 0);
                    // readException consumes the status header the service writes first and
                    // rethrows any exception recorded there; it must come before any result read,
                    // or the later reads would be misaligned.
                    reply.readException();
                    // A non-zero marker means a ServiceResult follows and overwrites the caller's
                    // callback fields; with 0 the callback is left untouched.
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
                }
                catch (RemoteException e)
                {
                    // A RemoteException from transact, such as one for a dead remote process, is
                    // rethrown as is even though the method declares no checked exceptions; the
                    // throw keyword only satisfies the compiler, since sneakyThrow never returns.
                    throw sneakyThrow(e);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Code 12; the status is written as a raw int after the message id.
             */
            @Override
            public void updateStatus(long profileId, String messageId, int status, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    data.writeString(messageId);
                    data.writeInt(status);
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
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

            /**
             * Code 13; the flags argument is written exactly as given, after the message id.
             */
            @Override
            public void updateFlags(long profileId, String messageId, int flags, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    data.writeString(messageId);
                    data.writeInt(flags);
                    this.remote.transact(13, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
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

            /**
             * Code 17 carries only the profile and message ids; no attachment list is sent.
             */
            @Override
            public void deleteAttachments(long profileId, String messageId, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    data.writeString(messageId);
                    this.remote.transact(17, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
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

            /**
             * Code 2; the message is written behind a presence marker, so a null message is sent
             * as marker 0 alone.
             */
            @Override
            public String createMessage(long profileId, MessageValue message, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    MessagingParcels.writeParcelable(data, message, 0);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    // The returned string sits before the ServiceResult marker, so it must be read
                    // first; it is null if the service wrote null.
                    String str = reply.readString();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
                    return str;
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

            /**
             * Same layout as createMessage, under code 3.
             */
            @Override
            public String updateMessage(long profileId, MessageValue message, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    MessagingParcels.writeParcelable(data, message, 0);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    String str = reply.readString();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
                    return str;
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

            /**
             * Code 7; the filter here is a plain int, unlike queryMessages, where it is a
             * MessageFilter parcelable.
             */
            @Override
            public void markMessages(long profileId, String folderId, int filter, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    data.writeString(folderId);
                    data.writeInt(filter);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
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

            /**
             * Code 16; a null filter is sent as marker 0 with no filter data.
             */
            @Override
            public String queryMessages(long profileId, MessageFilter filter, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    MessagingParcels.writeParcelable(data, filter, 0);
                    this.remote.transact(16, data, reply, 0);
                    reply.readException();
                    String str = reply.readString();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
                    return str;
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

            /**
             * Code 26 writes only the message id; no profile id is sent.
             */
            @Override
            public MessageValue getMessage(String messageId, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeString(messageId);
                    this.remote.transact(26, data, reply, 0);
                    reply.readException();
                    // The returned message is itself marker-prefixed; marker 0 gives null, so
                    // callers must handle a missing message.
                    MessageValue localMessageValue = MessagingParcels.readParcelable(reply, MessageValue.CREATOR);
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
                    return localMessageValue;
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

            /**
             * Code 11; remoteId is written as a long after the message id, unlike the string ids.
             */
            @Override
            public void deleteMessage(long profileId, String messageId, long remoteId, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    data.writeString(messageId);
                    data.writeLong(remoteId);
                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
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

            /**
             * Code 4; the folder id goes before the message.
             */
            @Override
            public String sendMessage(long profileId, String folderId, MessageValue message, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    data.writeString(folderId);
                    MessagingParcels.writeParcelable(data, message, 0);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    String str = reply.readString();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
                    return str;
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

            /**
             * Same layout as sendMessage; only code 5 differs, so the two calls are told apart by
             * transaction code alone.
             */
            @Override
            public String saveDraft(long profileId, String folderId, MessageValue message, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    data.writeString(folderId);
                    MessagingParcels.writeParcelable(data, message, 0);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    String str = reply.readString();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
                    return str;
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

            /**
             * Code 29 sends an account id rather than a profile id.
             */
            @Override
            public boolean isSyncing(long accountId, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(accountId);
                    this.remote.transact(29, data, reply, 0);
                    reply.readException();
                    // The boolean comes back as an int and any non-zero value counts as true, so 1
                    // and 2 both yield true; this int is read before the callback marker.
                    int i = reply.readInt();
                    boolean syncing = false;
                    if (i != 0)
                    {
                        syncing = true;
                    }
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
                    return syncing;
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

            /**
             * Code 28 exchanges free-form Bundles; no profile id or other fixed argument is
             * written, so everything the command needs travels in parameters.
             */
            @Override
            public Bundle sendCommand(Bundle parameters, ServiceResult callback)
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    MessagingParcels.writeParcelable(data, parameters, 0);
                    this.remote.transact(28, data, reply, 0);
                    reply.readException();
                    // A missing reply bundle reads back as null.
                    Bundle localBundle = MessagingParcels.readParcelable(reply, Bundle.CREATOR);
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
                    return localBundle;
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

            /**
             * Ends the remote search that fills the folder (the next code after the others).
             */
            @Override
            public void endSearch(long profileId, String folderId, ServiceResult callback)
            {
                // Only the profile and folder ids are sent, and the reply carries no return value
                // before the callback marker.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.garrobex.message.service.IMessagingService");
                    data.writeLong(profileId);
                    data.writeString(folderId);
                    this.remote.transact(30, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0)
                    {
                        callback.readFromParcel(reply);
                    }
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

            // rethrows a checked exception without declaring it, since the interface methods declare none
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
            {
                // The cast to the type variable is erased, so no cast check runs and the original
                // exception propagates unchanged; the declared RuntimeException return type lets
                // callers write throw sneakyThrow(e).
                throw (T) thrown;
            }
        }
    }

    /**
     * Both helpers share one layout, an int marker of 1 followed by the object or a lone 0 for
     * null, so the reading side must match whatever wrote the parcel.
     */
    class MessagingParcels
    {
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator)
        {
            // The creator consumes the object's data only when the marker is non-zero; any
            // non-zero marker counts as present.
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T value, int flags)
        {
            if (value != null)
            {
                parcel.writeInt(1);
                // flags are passed through to the object's own writeToParcel; every proxy call
                // here passes 0.
                value.writeToParcel(parcel, flags);
            } else
            {
                parcel.writeInt(0);
            }
        }
    }
}
