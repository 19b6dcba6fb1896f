/*
 * Runs an authorization without user interaction, but only in full-SDK mode and only when
 * XNManager reports a logged-in account. Outside full-SDK mode nothing happens, and a logged-out
 * user gets a failure.
 */
package palm.id.auth;

import android.os.Bundle;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

public class SilentAuthTask implements Runnable {
    public final PalmIdImpl impl;
    public final PalmAuthParam authParam;
    public final PalmID.IPalmAuthListener listener;
    public final Bundle extras;

    public SilentAuthTask(PalmIdImpl impl, PalmAuthParam authParam, PalmID.IPalmAuthListener listener, Bundle extras) {
        this.impl = impl;
        this.authParam = authParam;
        this.listener = listener;
        this.extras = extras;
    }

    @Override
    public void run() {
        boolean isLogged = XNManager.getInstance().isLogged(impl.appContext);
        PalmAuthRequest request = new PalmAuthRequest(authParam, impl.isFullSdk, new SilentAuthCallback(this));
        PalmAuthManager authManager = PalmAuthManager.getInstance(impl.appContext);
        if (impl.isFullSdk) {
            if (isLogged) {
                // Silent mode marks the request for PalmAuthManager, whose outcome arrives through
                // SilentAuthCallback.
                request.setSilentMode(true);
                authManager.handleAuthRequest(request);
            } else if (listener != null) {
                listener.onFailure(40105, "palm id not login");
            }
        }
    }
}
