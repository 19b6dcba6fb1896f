/*
 * Defines the auth and status calls over Binder. Both send the same payload, a params bundle
 * followed by the callback's binder, and differ only in transaction code; the stub reads them
 * back, wraps the binder as an AuthCallback and dispatches by code. The proxy writes the
 * descriptor first so the stub's enforceInterface accepts the parcel, and asInterface returns the
 * local object when the service is in the same process.
 */
package palm.id.auth.remote;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Palm ID auth service that an app binds for "intent.action.PALM_ACCOUNT_AUTH".
 */
public interface AuthService extends IInterface {
    void auth(Bundle params, AuthCallback callback) throws RemoteException;

    void status(Bundle params, AuthCallback callback) throws RemoteException;

    abstract class AuthServiceStub extends Binder implements AuthService {
        static final String DESCRIPTOR = "palm.id.auth.remote.AuthService";
        /**
         * auth is the first call transaction and status the next; stub and proxy must agree on
         * both.
         */
        static final int TRANSACTION_auth = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_status = IBinder.FIRST_CALL_TRANSACTION + 1;

        public AuthServiceStub() {
            // Lets queryLocalInterface find this stub in the same process so callers skip
            // parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static AuthService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Non-null only for a binder in this process.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof AuthService) {
                return (AuthService) local;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // One shared case because both calls use the same payload layout.
                case TRANSACTION_auth:
                case TRANSACTION_status:
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the proxy writes: bundle first, then the binder.
                    Bundle params = data.readBundle(getClass().getClassLoader());
                    // A null binder gives a null callback here.
                    AuthCallback callback = AuthCallback.AuthCallbackStub.asInterface(data.readStrongBinder());
                    if (code == TRANSACTION_auth) {
                        auth(params, callback);
                    } else {
                        status(params, callback);
                    }
                    // Signals success to the proxy's readException.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements AuthService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void auth(Bundle params, AuthCallback callback) throws RemoteException {
                call(TRANSACTION_auth, params, callback);
            }

            @Override
            public void status(Bundle params, AuthCallback callback) throws RemoteException {
                call(TRANSACTION_status, params, callback);
            }

            /**
             * One writer for both calls keeps the payload order in step with onTransact.
             */
            private void call(int code, Bundle params, AuthCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeBundle(params);
                    // A null callback is sent as a null binder rather than failing.
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    // Flags 0 blocks until the service's auth or status returns; the answers
                    // themselves come later through the callback.
                    remote.transact(code, data, reply, 0);
                    // Rethrows any exception the service side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
