/*
 * Provides a process-wide singleton that forwards every account operation to a pluggable
 * AccountProvider. Until setAccountProvider is called, every method does nothing and returns a
 * default of false, null or 0, and no listener is invoked. PalmAccProvider calls it to answer
 * queries and store tokens.
 */
package com.transsion.palmsdk.account;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.transsion.palmsdk.PalmID;

public class XNManager {


    /**
     * Null until setAccountProvider is called, and every method checks it before forwarding.
     */
    private AccountProvider accountProvider;

    /**
     * The holder class is initialised on first access, which creates the instance lazily once.
     */
    public static XNManager getInstance() {
        return SingletonHolder.instance;
    }

    private XNManager() {
    }

    public static class SingletonHolder {
        public static XNManager instance = new XNManager();
    }

    /**
     * Replaces any earlier provider, and passing null turns all calls back into no-ops.
     */
    public void setAccountProvider(AccountProvider accountProvider) {
        this.accountProvider = accountProvider;
    }

    public void applyKey(Context context, String clientKey, int serverMode) {
        if (accountProvider != null) {
            accountProvider.applyKey(context, clientKey, serverMode);
        }
    }

    /**
     * Reports false when no provider is set.
     */
    public boolean isLogged(Context context) {
        return accountProvider != null && accountProvider.isLogged(context);
    }

    /**
     * Returns false without a provider, and the listener is then never called.
     */
    public boolean refreshToken(Context context, String rToken, PalmID.IPalmApiListener<String> listener) {
        if (accountProvider != null) {
            return accountProvider.refreshToken(context, rToken, listener);
        }

        return false;
    }

    /**
     * 存储新授权的Token
     */
    public void setToken(Context context, String aToken, String rToken) {
        if (accountProvider != null) {
            accountProvider.setToken(context, aToken, rToken);
        }
    }

    @Nullable
    public String getToken() {
        if (accountProvider != null) {
            return accountProvider.getToken();
        }

        return null;
    }

    /**
     * 获取过期时间戳
     */
    public long getTokenExpiredTs(Context context) {
        // Returns 0 when no provider is set.
        if (accountProvider != null) {
            return accountProvider.getTokenExpiredTs(context);
        }

        return 0;
    }

    /**
     * Without a provider the listener is never called.
     */
    public void getLoginRecord(Context context, int type, PalmID.IPalmApiListener<String> listener) {
        if (accountProvider != null) {
            accountProvider.getLoginRecord(context, type, listener);
        }
    }

    @Nullable
    public String getAccountInfo(Context context) {
        if (accountProvider != null) {
            return accountProvider.getAccountInfo(context);
        }

        return null;
    }

    public void silentLogin(Context context, String requestId) {
        if (accountProvider != null) {
            accountProvider.silentLogin(context, requestId);
        }
    }

    public void silentLogout(Context context, boolean force) {
        if (accountProvider != null) {
            accountProvider.silentLogout(context, force);
        }
    }

    /**
     * Implemented by the code that actually stores tokens and talks to the account backend; each
     * XNManager method forwards to the method with the same name.
     */
    public interface AccountProvider {
        void applyKey(Context context, String clientKey, int serverMode);

        boolean isLogged(Context context);

        boolean refreshToken(Context context, String rToken, PalmID.IPalmApiListener<String> listener);

        /**
         * 存储新授权的Token
         */
        void setToken(Context context, String aToken, String rToken);

        @Nullable
        String getToken();

        /**
         * 获取过期时间戳
         */
        long getTokenExpiredTs(Context context);

        void getLoginRecord(Context context, int type, PalmID.IPalmApiListener<String> listener);

        @Nullable
        String getAccountInfo(Context context);

        void silentLogin(Context context, String requestId);

        void silentLogout(Context context, boolean force);

        void showBindPhoneDialog(Activity activity);
    }

    /**
     * Does nothing when no provider is set.
     */
    public void showBindPhoneDialog(Activity activity) {
        if (accountProvider != null) {
            accountProvider.showBindPhoneDialog(activity);
        }
    }
}
