/*
 * Links one bound auth service call to a caller's listener. Once the service connects, the stored
 * params go to its auth method with a callback. That callback, or a failed call, unbinds the
 * connection and then reports success, failure or cancel to the listener.
 */
package app.login.receiver;

import palm.id.auth.remote.AuthCallback;
import palm.id.auth.remote.AuthService;
import palm.id.auth.util.PalmIdHelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmAuthResult;

/**
 * Sends an auth request to a bound Palm ID auth service and hands its answer to the listener.
 */
public class AuthServiceConnection implements ServiceConnection {
    public final Context context;
    public final Intent intent;
    public final Bundle params;
    public final PalmID.IPalmAuthListener listener;
    public final boolean isMainProcess;

    public AuthServiceConnection(Context context, Intent intent, Bundle params, PalmID.IPalmAuthListener listener, boolean isMainProcess) {
        this.context = context;
        this.intent = intent;
        this.params = params;
        this.listener = listener;
        this.isMainProcess = isMainProcess;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PalmIdHelper.logger.d("auth service connected " + name);
        try {
            // asInterface returns the local object when the service runs in this process and a
            // proxy otherwise, so the same code serves both.
            AuthService.AuthServiceStub.asInterface(service).auth(params, new AuthCallback.AuthCallbackStub() {
                @Override
                public void onResult(Bundle result) {
                    // Unbinding comes first so the connection is released even if the listener
                    // throws.
                    unbind();
                    // A bundle holding the token JSON counts as success; any other bundle is read
                    // as an error, with code 0 when it carries none.
                    if (result.containsKey("token_info")) {
                        listener.onSuccess(new PalmAuthResult(result));
                    } else {
                        listener.onFailure(result.getInt("error_code", 0), result.getString("error_message"));
                    }
                }

                @Override
                public void onCancel() {
                    unbind();
                    listener.onCancel();
                }
            });
        } catch (RemoteException e) {
            // If the call itself fails, the bind is dropped and the listener gets a fixed app
            // error, since no callback will ever arrive.
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
            unbind();
            listener.onFailure(40102, "palm id app error");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        PalmIdHelper.logger.d("auth service disconnected " + name);
    }

    private void unbind() {
        try {
            // unbindService throws when this connection is no longer bound, e.g. on a second
            // unbind; that is only logged.
            context.unbindService(this);
        } catch (Exception e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
        }
    }
}
