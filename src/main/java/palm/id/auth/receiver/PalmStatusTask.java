/*
 * Binds a Palm ID app's auth service and asks it for the sign-in status of the app named by
 * authParam. connect starts the bind; on connection the param and keep-alive flag go to the status
 * call. Without keep-alive the connection is dropped after each answer. With a listener the status
 * is passed on; without one, a signed-out status or a logged id that differs from the stored
 * linked id triggers a silent logout.
 */
package palm.id.auth.receiver;

import palm.id.auth.remote.AuthCallback;
import palm.id.auth.remote.AuthService;
import palm.id.auth.store.LinkStore;
import palm.id.auth.util.PalmIdHelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

/**
 * Asks a Palm ID app's auth service for its sign-in status. With a listener the status goes to it;
 * without one it checks the linked account and signs this app out when the Palm ID app has none or
 * another one.
 */
public class PalmStatusTask implements ServiceConnection {
    public final Context context;
    public final Intent intent;
    public final PalmAuthParam authParam;
    public final PalmID.IPalmStatusListener listener;
    /**
     * When true the service keeps the callback and the bind stays open for later status pushes; it
     * must be set before the service connects.
     */
    public boolean keepAlive;
    /**
     * Only logged here.
     */
    public boolean palmLogin;

    public PalmStatusTask(Context context, Intent intent, PalmAuthParam authParam, PalmID.IPalmStatusListener listener) {
        this.context = context;
        this.intent = intent;
        this.authParam = authParam;
        this.listener = listener;
    }

    /**
     * False when the bind is refused or throws, in which case no callback will come.
     */
    public boolean connect() {
        try {
            return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
            return false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Bundle params = new Bundle();
        params.putParcelable("auth_param", authParam);
        params.putBoolean("keep_alive", keepAlive);
        try {
            AuthService.AuthServiceStub.asInterface(service).status(params, new AuthCallback.AuthCallbackStub() {
                @Override
                public void onResult(Bundle result) {
                    // Kept-alive tasks stay bound so later answers still arrive.
                    if (!keepAlive) {
                        unbind();
                    }
                    onStatus(result);
                }

                @Override
                public void onCancel() {
                    if (!keepAlive) {
                        unbind();
                    }
                }
            });
        } catch (RemoteException e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
            // The bind is dropped even with keep-alive, since the callback never reached the
            // service.
            unbind();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        PalmIdHelper.logger.d("status service disconnected " + name);
    }

    private void onStatus(Bundle result) {
        // A missing status reads as 0, which goes to onSignIn on the listener path.
        int status = result.getInt("status", 0);
        String loggedId = result.getString("logged_id");
        PalmIdHelper.logger.d("palm id status = " + status + " palmLogin = " + palmLogin);
        if (listener != null) {
            // Only -102 counts as signed out; any other value goes to onSignIn with the logged id.
            if (status == -102) {
                listener.onSignOut(status);
            } else {
                listener.onSignIn(status, loggedId);
            }
        } else if (status == -102
                || !TextUtils.equals(loggedId, LinkStore.getInstance(context).storage.loadString("linked_id"))) {
            // TextUtils.equals treats two nulls as equal, so no logged id and no linked id means
            // no logout, while a logged id "a" against a linked id "b" does log out.
            XNManager.getInstance().silentLogout(context, false);
        }
    }

    private void unbind() {
        try {
            // Throws when no longer bound, e.g. on a second unbind; that is only logged.
            context.unbindService(this);
        } catch (Exception e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
        }
    }
}
