// Stand-in for the Palm ID account module's start (a sign-in service, not rebuilt here). Loading
// this class registers an account provider that keeps one signed-in account in memory.
package com.transsion.xuanniao.account.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity;

import java.util.UUID;

import org.json.JSONObject;

public final class PalmInitialize {
    public static final LocalAccount ACCOUNT = new LocalAccount();

    static {
        XNManager.getInstance().setAccountProvider(ACCOUNT);
    }

    public static class LocalAccount implements XNManager.AccountProvider {
        private static final long TOKEN_LIFETIME_MS = 2 * 3600 * 1000L;
        private String name;
        private String accessToken;
        private String refreshToken;
        private long expiredTs;
        private long loginTime;
        private String clientKey;

        /** Signs the named account in, as the login screen does. */
        public synchronized void signIn(String name) {
            this.name = name;
            setToken(null, UUID.randomUUID().toString(), UUID.randomUUID().toString());
            loginTime = System.currentTimeMillis();
        }

        /** token_info and user_info of the signed-in account, as an auth result. */
        public synchronized Bundle authResult() {
            Bundle bundle = new Bundle();
            try {
                bundle.putString("token_info", new JSONObject().put("access_token", accessToken)
                        .put("refresh_token", refreshToken).put("open_id", openId()).toString());
                bundle.putString("user_info", new JSONObject().put("nickName", name)
                        .put("userName", name).put("avatarUrl", "").toString());
            } catch (Exception ignored) {
            }
            return bundle;
        }

        private String openId() {
            return name == null ? null : "open-" + Integer.toHexString((name + clientKey).hashCode());
        }

        @Override
        public synchronized void applyKey(Context context, String clientKey, int serverMode) {
            this.clientKey = clientKey;
        }

        @Override
        public synchronized boolean isLogged(Context context) {
            return accessToken != null;
        }

        @Override
        public synchronized boolean refreshToken(Context context, String rToken, PalmID.IPalmApiListener<String> listener) {
            if (accessToken == null) {
                return false;
            }
            setToken(context, UUID.randomUUID().toString(), UUID.randomUUID().toString());
            if (listener != null) {
                listener.onSuccess(accessToken);
            }
            return true;
        }

        @Override
        public synchronized void setToken(Context context, String aToken, String rToken) {
            accessToken = aToken;
            refreshToken = rToken;
            expiredTs = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        }

        @Override
        public synchronized String getToken() {
            return accessToken;
        }

        @Override
        public synchronized long getTokenExpiredTs(Context context) {
            return expiredTs;
        }

        @Override
        public void getLoginRecord(Context context, int type, PalmID.IPalmApiListener<String> listener) {
            String record = "";
            synchronized (this) {
                try {
                    if (accessToken != null && type == 0) {
                        record = new JSONObject().put("loginType", "name").put("loginTime", loginTime).toString();
                    } else if (accessToken != null) {
                        record = String.valueOf(loginTime);
                    }
                } catch (Exception ignored) {
                }
            }
            listener.onSuccess(record);
        }

        @Override
        public synchronized String getAccountInfo(Context context) {
            if (accessToken == null) {
                return null;
            }
            try {
                return new JSONObject().put("xuanniaoId", "xn-" + name).put("openId", openId())
                        .put("nickname", name).put("username", name).put("avatarUrl", "").toString();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void silentLogin(Context context, String requestId) {
            PalmAuthRequest request = PalmAuthManager.getInstance(context).getAuthRequest(requestId);
            if (request != null) {
                request.setResult(authResult());
            }
        }

        @Override
        public void silentLogout(Context context, boolean force) {
            synchronized (this) {
                name = null;
                accessToken = null;
                refreshToken = null;
                expiredTs = 0;
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.SILENT_LOGOUT"));
        }

        @Override
        public void showBindPhoneDialog(Activity activity) {
            activity.startActivity(new Intent(activity, BindingPhoneActivity.class));
        }
    }
}
