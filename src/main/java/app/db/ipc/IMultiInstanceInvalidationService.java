/*
 * Binder contract for a service that holds invalidation callbacks keyed by client id and relays
 * table invalidations between them. Transaction codes 1, 2 and 3 map to registerCallback,
 * unregisterCallback and broadcastInvalidation. Stub.onTransact decodes them on the service side
 * and Proxy encodes them on the client side, and in each case the order of reads must mirror the
 * order of writes in the matching Proxy method. Only registration is synchronous and returns a
 * value; unregister and broadcast are sent one-way.
 */
package app.db.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface for Multi-Instance Invalidation Service.
 */
public interface IMultiInstanceInvalidationService extends IInterface {
    /**
     * The returned id is what the caller later passes as clientId to the other two methods.
     */
    int registerCallback(IMultiInstanceInvalidationCallback callback, String name) throws RemoteException;
    /**
     * Unlike the other two methods it declares no RemoteException, so its proxy wraps transport
     * failures in an unchecked exception.
     */
    void unregisterCallback(IMultiInstanceInvalidationCallback callback, int clientId);
    void broadcastInvalidation(int clientId, String[] tables) throws RemoteException;

    // Binder implementation of the multi-instance invalidation service.
    abstract class Stub extends Binder implements IMultiInstanceInvalidationService {
        /**
         * Must match the token that the proxy writes first in every parcel, or enforceInterface
         * rejects the call.
         */
        private static final String DESCRIPTOR = "androidx.room.IMultiInstanceInvalidationService";

        // Construct the stub at attach it to the interface.
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        // Casts an IBinder object into an IMultiInstanceInvalidationService interface, generating a proxy if needed.
        public static IMultiInstanceInvalidationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMultiInstanceInvalidationService) {
                return ((IMultiInstanceInvalidationService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes from FIRST_CALL_TRANSACTION up to 0xffffff are checked, so
            // INTERFACE_TRANSACTION is answered without a token.
            if (code >= FIRST_CALL_TRANSACTION && code <= 0xffffff) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    // Registers an invalidation observer and returns new client ID.
                    int _result = registerCallback(IMultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    // The no-exception header must come before the int, because the proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 2: {
                    // Unregisters an invalidation observer.
                    unregisterCallback(IMultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder()), data.readInt());
                    // A header is written here even though the proxy sends this call one-way with
                    // a null reply.
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    // Broadcasts that the knows set of tables are invalidated with the given client ID as the sender.
                    broadcastInvalidation(data.readInt(), data.createStringArray());
                    // No reply is written, matching the one-way broadcast in the proxy.
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMultiInstanceInvalidationService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int registerCallback(IMultiInstanceInvalidationCallback callback, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback as a binder; onTransact rebuilds it with readStrongBinder
                    // and Stub.asInterface.
                    data.writeStrongInterface(callback);
                    data.writeString(name);
                    // Flag 0 makes the call synchronous, so the caller blocks until the service
                    // has written the client id.
                    mRemote.transact(1, data, reply, 0);
                    // Rethrows any exception reported by the service before the result is read.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    // Both parcels are recycled in finally, whether or not the transaction
                    // succeeded.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void unregisterCallback(IMultiInstanceInvalidationCallback callback, int clientId) {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    data.writeInt(clientId);
                    // Sent one-way, so the caller does not learn whether the service found the
                    // callback.
                    mRemote.transact(2, data, null, FLAG_ONEWAY);
                } catch (RemoteException ex) {
                    // The interface method declares no checked exception, so the RemoteException
                    // is rethrown as a RuntimeException.
                    throw new RuntimeException(ex);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void broadcastInvalidation(int clientId, String[] tables) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(clientId);
                    data.writeStringArray(tables);
                    // Sent one-way: the caller continues at once and gets no result.
                    mRemote.transact(3, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
