/*
 * Exposes the auth binder to bound clients and hands their requests to PalmAuthManager. An auth
 * call becomes a PalmAuthRequest, refused at once when the full SDK isn't present; a status call
 * is answered right away and, when asked, its callback is kept. On local sign-in or sign-out
 * broadcasts, every kept callback gets a fresh status, and the list is killed when the service is
 * destroyed.
 */
package com.transsion.palmsdk.auth;

import palm.id.auth.PalmIdImpl;
import palm.id.auth.remote.AuthCallback;
import palm.id.auth.remote.AuthService;
import palm.id.auth.util.PalmIdHelper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmAuthRequest;

/**
 * Serves "intent.action.PALM_ACCOUNT_AUTH": auth and status requests of other apps (and of this
 * app's other processes) go to PalmAuthManager.
 */
public class PalmAuthService extends Service {
    // Status callbacks kept alive; each cookie is the caller's PalmAuthParam.
    private final RemoteCallbackList<AuthCallback> statusCallbacks = new RemoteCallbackList<>();

    /**
     * Runs for each local sign-in or sign-out broadcast and pushes the new status to every
     * registered callback, paired with the param it registered with.
     */
    private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PalmIdHelper.logger.d("status changed action = " + intent.getAction());
            // beginBroadcast must be paired with finishBroadcast before another broadcast can
            // start.
            int count = statusCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                sendStatus((PalmAuthParam) statusCallbacks.getBroadcastCookie(i), statusCallbacks.getBroadcastItem(i));
            }
            statusCallbacks.finishBroadcast();
        }
    };

    private final AuthService.AuthServiceStub binder = new AuthService.AuthServiceStub() {
        @Override
        public void auth(Bundle params, AuthCallback callback) {
            // Set before reading so the bundle can unparcel PalmAuthParam with this library's
            // class loader.
            params.setClassLoader(PalmAuthParam.class.getClassLoader());
            PalmAuthRequest request = new PalmAuthRequest((PalmAuthParam) params.getParcelable("auth_param"), isFullSdk(), callback);
            // Host mode is off unless the caller sets it.
            request.setHostMode(params.getBoolean("host_mode", false));
            if (!request.isFullSdk) {
                // Without the account module the caller signs in through its own flow.
                request.setException(49999, "palm id app not support");
                return;
            }
            PalmAuthManager.getInstance(PalmAuthService.this).handleAuthRequest(request);
        }

        @Override
        public void status(Bundle params, AuthCallback callback) {
            params.setClassLoader(PalmAuthParam.class.getClassLoader());
            PalmAuthParam authParam = params.getParcelable("auth_param");
            // Callbacks are kept only when keep_alive is true; either way the caller gets a status
            // now.
            if (params.getBoolean("keep_alive", false)) {
                statusCallbacks.register(callback, authParam);
            }
            sendStatus(authParam, callback);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered with LocalBroadcastManager, so only this app's local broadcasts reach the
        // receiver.
        IntentFilter filter = new IntentFilter("intent.action.inner.SIGN_IN");
        filter.addAction("intent.action.inner.SIGN_OUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(accountReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountReceiver);
        // Unregisters all kept callbacks so none outlives the service.
        statusCallbacks.kill();
        super.onDestroy();
    }

    private boolean isFullSdk() {
        PalmID palmID = PalmID.instance(this);
        // False when the shared instance isn't a PalmIdImpl, so any other PalmID implementation
        // counts as lacking the full SDK.
        return palmID instanceof PalmIdImpl && ((PalmIdImpl) palmID).isFullSdk;
    }

    private void sendStatus(PalmAuthParam authParam, AuthCallback callback) {
        PalmAuthManager.getInstance(this).handleStatusRequest(new PalmAuthRequest(authParam, isFullSdk(), callback));
    }
}
