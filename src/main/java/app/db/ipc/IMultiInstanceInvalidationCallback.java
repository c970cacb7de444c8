/*
 * Binder contract through which a database instance is told which tables another instance
 * invalidated. Stub is the receiving side: asInterface returns the local object when the binder
 * lives in this process and otherwise wraps the remote binder in a Proxy, and onTransact unpacks
 * transaction 1 into onInvalidated. Proxy is the sending side: it writes the descriptor token and
 * the table names and fires transaction 1 one-way, so the caller never waits for a reply.
 */
package app.db.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for observing invalidations in other instances of the same database.
 */
public interface IMultiInstanceInvalidationCallback extends IInterface {
    // Called when a set of tables in the database is invalidated.
    void onInvalidated(String[] tables) throws RemoteException;

    //Binary interface (Binder implementation) of multi-instance invalidation callback.
     abstract class Stub extends Binder implements IMultiInstanceInvalidationCallback {
        /**
         * Both sides must use the same string, because writeInterfaceToken on the proxy and
         * enforceInterface in onTransact compare it.
         */
        private static final String DESCRIPTOR = "androidx.room.IMultiInstanceInvalidationCallback";

        // Construct the stub at attach it to the interface.
        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it for in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        // Casts an IBinder object into an IMultiInstanceInvalidationCallback interface, generating a proxy if needed.
        public static IMultiInstanceInvalidationCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMultiInstanceInvalidationCallback) {
                return ((IMultiInstanceInvalidationCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The check applies only to user codes from FIRST_CALL_TRANSACTION up to 0xffffff, so
            // system codes such as INTERFACE_TRANSACTION skip it.
            if (code >= FIRST_CALL_TRANSACTION && code <= 0xffffff) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    // Nothing is written to reply, which matches the proxy sending this call
                    // one-way with no reply parcel.
                    onInvalidated(data.createStringArray());
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMultiInstanceInvalidationCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onInvalidated(String[] tables) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(tables);
                    // FLAG_ONEWAY makes transact return without waiting, so a null reply parcel is
                    // allowed here.
                    mRemote.transact(1, data, null, FLAG_ONEWAY);
                } finally {
                    // The recycle call sits in finally so the parcel goes back to the pool even
                    // when transact throws.
                    data.recycle();
                }
            }
        }
    }
}
