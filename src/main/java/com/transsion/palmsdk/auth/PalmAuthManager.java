/*
 * Keeps one registry, for the whole process, of pending auth and status requests keyed by request
 * id. It answers each request either at once or by starting an activity in the app's own package.
 * Both handleAuthRequest and handleStatusRequest register the request first through
 * addAuthRequest, which also attaches this manager to it. A screen started with the "auth_request"
 * extra can then find the request again through getAuthRequest until removeAuthRequest drops it.
 * Login state comes from XNManager, and failures are reported on the request with setException
 * codes rather than thrown.
 */
package com.transsion.palmsdk.auth;

import palm.id.auth.util.PalmIdHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PalmAuthManager {
    private final Context mContext;
    /**
     * Keyed by getAuthRequestId, so a second request with the same id replaces the first.
     * ConcurrentHashMap rejects null keys, so a null id makes put throw NullPointerException.
     */
    private final Map<String, PalmAuthRequest> mAuthRequestMap;

    private PalmAuthManager(Context applicationContext) {
        // Only the application context is kept, so this long-lived singleton never holds an
        // activity alive.
        mContext = applicationContext.getApplicationContext();
        mAuthRequestMap = new ConcurrentHashMap<>();
    }

    private static volatile PalmAuthManager sPalmAuthManager;

    /**
     * Double-checked locking on a volatile field builds the instance once. The context matters
     * only on that first call, and later callers' contexts are ignored.
     */
    public static PalmAuthManager getInstance(Context context) {
        if (sPalmAuthManager == null) {
            synchronized (PalmAuthManager.class) {
                if (sPalmAuthManager == null) {
                    sPalmAuthManager = new PalmAuthManager(context);
                }
            }
        }
        return sPalmAuthManager;
    }

    /**
     * Runs addAuthRequest outside the try, so a failure there is thrown to the caller instead of
     * becoming a 40102 error.
     */
    public void handleAuthRequest(PalmAuthRequest authRequest) {
        addAuthRequest(authRequest);
        try {
            boolean isLogged = XNManager.getInstance().isLogged(mContext);
            PalmIdHelper.logger.d("isLogged = " + isLogged + " isHostMode = " + authRequest.isHostMode());
            if (isLogged) {
                if (authRequest.isSilentMode()) {
                    XNManager.getInstance().silentLogin(mContext, authRequest.getAuthRequestId());
                } else {
                    Intent intent;
                    if (authRequest.showPrevLogin()) {
                        intent = new Intent("intent.action.PALM_ID_PREV");
                    } else {
                        intent = new Intent("intent.action.PALM_ID_AUTH");
                    }
                    // setPackage limits the action to an activity in this same app.
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("auth_request", authRequest.getAuthRequestId());
                    // FLAG_ACTIVITY_NEW_TASK is needed because mContext is an application context.
                    // Inside the "tech.palm.id" package the target task is also cleared.
                    if ("tech.palm.id".equals(mContext.getPackageName())) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    mContext.startActivity(intent);
                }
            } else {
                // Silent and host-mode requests may not show a login screen, so being logged out
                // ends them with 40105.
                if (authRequest.isSilentMode() || authRequest.isHostMode()) {
                    authRequest.setException(40105, "palm id not login");
                } else {
                    Intent loginIntent = new Intent();
                    loginIntent.setClassName(mContext.getPackageName(), "com.transsion.xuanniao.account.login.view.LoginActivity");
                    loginIntent.putExtra("isFinish", true);
                    loginIntent.putExtra("source", authRequest.getAuthParam().getPkgName());
                    loginIntent.putExtra("auth_request", authRequest.getAuthRequestId());
                    if ("tech.palm.id".equals(mContext.getPackageName())) {
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    } else {
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    mContext.startActivity(loginIntent);
                }
            }
        } catch (Exception e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
            // Any failure in the flow above, including a startActivity that cannot resolve, is
            // reported as 40102.
            authRequest.setException(40102, "palm id app error");
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void handleStatusRequest(PalmAuthRequest statusRequest) {
        addAuthRequest(statusRequest);
        try {
            boolean isLogged = XNManager.getInstance().isLogged(mContext);
            PalmIdHelper.logger.d("isLogged = " + isLogged);
            if (!isLogged) {
                Bundle bundle = new Bundle();
                // Status -102 is the only field set when no one is logged in.
                bundle.putInt("status", -102);
                statusRequest.setResult(bundle);
            } else {
                Bundle bundle = new Bundle();
                try {
                    String userInfo = XNManager.getInstance().getAccountInfo(mContext);
                    if (!TextUtils.isEmpty(userInfo)) {
                        JSONObject userInfoObj = new JSONObject(userInfo);
                        // optString yields "" for missing keys, and the keys are renamed to
                        // camelCase for the caller.
                        bundle.putString("user_info", new JSONObject()
                            .put("nickName",userInfoObj.optString("nickname"))
                            .put("userName",userInfoObj.optString("username"))
                            .put("avatarUrl",userInfoObj.optString("avatarUrl"))
                            .toString());
                        // Exposes only the String hash of the id, as decimal text; for example,
                        // "abc" hashes to 96354. getString throws when the key is missing, and the
                        // inner catch then leaves user_info without logged_id.
                        bundle.putString("logged_id", String.valueOf(userInfoObj.getString("xuanniaoId").hashCode()));
                    }
                } catch (Exception e) {
                    PalmIdHelper.logger.e(Log.getStackTraceString(e));
                }
                statusRequest.setResult(bundle);
            }
        } catch (Exception e) {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
            statusRequest.setException(40102, "palm id app error");
        }
    }

    /**
     * The request must have a non-null id; the manager is attached before it is stored.
     */
    public void addAuthRequest(PalmAuthRequest authRequest) {
        authRequest.setAuthManager(this);
        mAuthRequestMap.put(authRequest.getAuthRequestId(), authRequest);
        PalmIdHelper.logger.d("begin request id = " + authRequest.getAuthRequestId());
    }

    public void removeAuthRequest(String authRequestId) {
        // Removing an unknown id does nothing.
        mAuthRequestMap.remove(authRequestId);
        PalmIdHelper.logger.d("end request id = " + authRequestId);
    }

    public PalmAuthRequest getAuthRequest(String id) {
        // This check keeps a null id away from ConcurrentHashMap.get, which would throw.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return mAuthRequestMap.get(id);
    }
}
