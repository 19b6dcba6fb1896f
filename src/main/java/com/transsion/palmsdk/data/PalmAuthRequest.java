/*
 * Wraps one request from a bound client: its param, whether the full SDK is present, and the
 * callback that receives the answer. setResult, setException and onCancel each forward to the
 * callback and then remove the request from the manager given through setAuthManager, keyed by an
 * id made per request.
 */
package com.transsion.palmsdk.data;

import palm.id.auth.remote.AuthCallback;
import palm.id.auth.util.PalmIdHelper;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.auth.PalmAuthManager;

import java.util.UUID;

/**
 * One auth or status request: its answer goes to the callback once, and the request then leaves its
 * manager.
 */
public class PalmAuthRequest {
    /**
     * A random UUID per request, so the manager can tell many requests apart.
     */
    private final String authRequestId = UUID.randomUUID().toString();
    private final PalmAuthParam authParam;
    public final boolean isFullSdk;
    private final AuthCallback callback;
    private boolean silentMode;
    private boolean hostMode;
    private PalmAuthManager authManager;

    public PalmAuthRequest(PalmAuthParam authParam, boolean isFullSdk, AuthCallback callback) {
        this.authParam = authParam;
        this.isFullSdk = isFullSdk;
        this.callback = callback;
    }

    public String getAuthRequestId() {
        return authRequestId;
    }

    public PalmAuthParam getAuthParam() {
        return authParam;
    }

    public boolean isSilentMode() {
        return silentMode;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public boolean isHostMode() {
        return hostMode;
    }

    public void setHostMode(boolean hostMode) {
        this.hostMode = hostMode;
    }

    // No screen of previous logins ships with the SDK.
    public boolean showPrevLogin() {
        return false;
    }

    public void setAuthManager(PalmAuthManager authManager) {
        this.authManager = authManager;
    }

    /**
     * A failed delivery is only logged; the request is removed from its manager either way.
     */
    public void setResult(Bundle result) {
        try {
            callback.onResult(result);
        } catch (RemoteException e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
        }
        finish();
    }

    public void setException(int errorCode, String errorMessage) {
        Bundle bundle = new Bundle();
        // These keys are what the client side reads when no token info is present.
        bundle.putInt("error_code", errorCode);
        bundle.putString("error_message", errorMessage);
        setResult(bundle);
    }

    public void onCancel() {
        try {
            callback.onCancel();
        } catch (RemoteException e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
        }
        finish();
    }

    private void finish() {
        // A request never given a manager skips removal.
        if (authManager != null) {
            authManager.removeAuthRequest(authRequestId);
        }
    }
}
