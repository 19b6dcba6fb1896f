/*
 * Defines the callback for auth and status answers over Binder. The stub receives transactions and
 * dispatches onResult or onCancel to its subclass; the proxy, used when the binder lives in
 * another process, writes the same interface token and transaction codes so both sides agree.
 * asInterface picks the local object when it can, which skips parceling.
 */
package palm.id.auth.remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The answer to an auth or status request, locally or from another process.
 */
public interface AuthCallback extends IInterface {
    void onResult(Bundle result) throws RemoteException;

    void onCancel() throws RemoteException;

    abstract class AuthCallbackStub extends Binder implements AuthCallback {
        /**
         * Both sides write and check this token; changing it on one side only makes
         * enforceInterface reject every call.
         */
        static final String DESCRIPTOR = "palm.id.auth.remote.AuthCallback";
        /**
         * Codes must match on stub and proxy: onResult is the first call transaction and onCancel
         * the next.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onCancel = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Registers this object under the descriptor so queryLocalInterface finds it in the same
         * process.
         */
        public AuthCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AuthCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Non-null only when the binder object lives in this process; otherwise calls go
            // through a proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AuthCallback) {
                return (AuthCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's interface query with the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    // Rejects a parcel whose interface token differs from the descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // The class loader lets the bundle unparcel this library's own Parcelable
                    // types.
                    onResult(data.readBundle(getClass().getClassLoader()));
                    // Tells the proxy no exception occurred; its readException reads this.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCancel:
                    data.enforceInterface(DESCRIPTOR);
                    onCancel();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements AuthCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeBundle(result);
                    // Flags 0 makes the call synchronous: it waits for the other side's onTransact
                    // to finish.
                    remote.transact(TRANSACTION_onResult, data, reply, 0);
                    // Rethrows here any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onCancel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
