/*
 * Starts an interactive authorization, preferring to bind the auth service found by PalmIdHelper
 * and otherwise running the SDK's own flow. One Bundle is shared by the request's
 * StartAuthCallback and the AuthListenerProxy given to each connection, so user info recorded by
 * the proxy travels into the callback's result. If TUDC is configured, its preferences are
 * initialised before any attempt.
 */
package palm.id.auth;

import palm.id.auth.tudc.TudcPreferences;
import app.login.receiver.AuthServiceConnection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import palm.id.auth.util.PalmIdHelper;

public class BindAuthTask implements Runnable {
    public final PalmIdImpl impl;
    public final PalmID.IPalmAuthListener listener;
    public final Bundle extras;

    public BindAuthTask(PalmIdImpl impl, PalmID.IPalmAuthListener listener, Bundle extras) {
        this.impl = impl;
        this.listener = listener;
        this.extras = extras;
    }

    @Override
    public void run() {
        Bundle bundle = new Bundle();
        PalmAuthRequest request = new PalmAuthRequest(impl.authParam, impl.isFullSdk, new StartAuthCallback(this, bundle));
        if (impl.authParam.hasTudc()) {
            TudcPreferences.getInstance(impl.authParam.getTudcSpName()).init(impl.appContext);
        }
        // Setting ignorePalmApp skips the lookup, leaving service null and going straight to the
        // fallback.
        Intent service = impl.authParam.ignorePalmApp() ? null : PalmIdHelper.findPalmIntent(impl.appContext, false);
        PalmIdHelper.logger.d("palm id intent = " + service);
        if (service != null) {
            Bundle params = new Bundle();
            if (impl.isFullSdk) {
                // Full-SDK mode hands the service a copy of the param rather than the shared
                // instance.
                params.putParcelable("auth_param", impl.authParam.copy());
            } else {
                params.putParcelable("auth_param", impl.authParam);
            }
            params.putBoolean("host_mode", service.getBooleanExtra("host_mode", false));
            AuthListenerProxy proxy = new AuthListenerProxy(this, bundle, request);
            // Up to two bind attempts before falling back
            for (int i = 0; i < 2; i += 1) {
                // Each attempt builds a new connection; a thrown bind counts as a failure, and the
                // first successful bind ends the run.
                AuthServiceConnection connection = new AuthServiceConnection(impl.appContext, service, params, proxy, impl.isMainProcess);
                boolean bound;
                try {
                    bound = connection.context.bindService(connection.intent, connection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    bound = false;
                    PalmIdHelper.logger.e(Log.getStackTraceString(e));
                }
                if (bound) return;
            }
        }
        // Reached when no service was found or both binds failed; outside full-SDK mode nothing
        // further is done.
        if (impl.isFullSdk) {
            if (impl.isMainProcess) {
                PalmAuthManager.getInstance(impl.appContext).handleAuthRequest(request);
            } else {
                PalmIdImpl.bindAuthService(impl, listener);
            }
        }
    }
}
