/*
 * Defines the SDK's public entry point: an abstract account client, the callback interfaces and
 * the data classes it hands back. A static map keyed by application context holds one instance per
 * application. createInstance builds and registers a PalmIdImpl, and instance() looks it up,
 * falling back to a fresh UninitializedPalmId when nothing is registered, so createInstance must
 * run first. parseIntent is static and turns the extras of an authorization result Intent into
 * exactly one listener callback. Each instance keeps its own profile and login-state listener
 * lists, which the add and remove methods manage.
 */
package com.transsion.palmsdk;

import palm.id.auth.PalmIdImpl;
import palm.id.auth.UninitializedPalmId;
import palm.id.auth.util.PalmIdHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PalmID {

    /**
     * Registry of created instances keyed by application context, so every context of one
     * application resolves to the same entry. It is read and written only inside a lock on
     * PalmID.class; 4 is just the initial capacity.
     */
    private static final HashMap<Context, PalmID> sInstanceMap = new HashMap<>(4);
    /**
     * Set from the first createInstance call and never replaced afterwards; it stays null until
     * then.
     */
    private static Context sAppContext;

    /**
     * 获取Context
     *
     * @return Context 或 null
     */
    public static Context getContext() {
        // Returns null if createInstance has not been called yet.
        return sAppContext;
    }

    /**
     * 初始化，获取实例
     *
     * @param context   Context
     * @param authParam 授权配置数据
     */
    public static PalmID createInstance(Context context, PalmAuthParam authParam) {
        // Both arguments are required, and a null fails fast with an exception rather than
        // returning a placeholder.
        if (context == null || authParam == null) {
            throw new IllegalArgumentException("invalid arguments");
        }
        // This check runs outside the lock, and only the first caller's application context is
        // stored.
        if (sAppContext == null) {
            sAppContext = context.getApplicationContext();
        }
        synchronized (PalmID.class) {
            // Normalising to the application context makes calls from two different Activities
            // share one entry. A later call with a different authParam returns the existing
            // instance and ignores the new parameters.
            Context appContext = context.getApplicationContext();
            if (!sInstanceMap.containsKey(appContext)) {
                // The implementation receives the caller's original context, not the normalised
                // application context.
                sInstanceMap.put(appContext, new PalmIdImpl(context, authParam));
            }
            return sInstanceMap.get(appContext);
        }
    }

    /**
     * 获取实例
     *
     * @param context Context
     */
    public static PalmID instance(Context context) {
        // A null context yields a new placeholder that is never registered, rather than an
        // exception.
        if (context == null) {
            return new UninitializedPalmId();
        }
        PalmID instance;
        synchronized (PalmID.class) {
            context = context.getApplicationContext();
            instance = sInstanceMap.get(context);
            // The fallback is not stored in the map, so a later createInstance still registers the
            // real implementation.
            if (instance == null) {
                instance = new UninitializedPalmId();
            }
        }
        return instance;
    }

    /**
     * 开始授权。
     *
     * @param activity 当前Activity
     * @param listener 授权结果回调
     */
    public abstract void authorize(Context activity, IPalmAuthListener listener);

    /**
     * 开始授权。
     *
     * @param authParam 授权配置数据
     * @param listener  授权结果回调
     */
    @Deprecated
    public abstract void authorize(PalmAuthParam authParam, IPalmAuthListener listener);

    /**
     * 解析授权结果intent
     *
     * @param intent   要解析的Intent
     * @param listener 授权结果回调
     */
    public static void parseIntent(Intent intent, IPalmAuthListener listener) {
        // Invalid input is only logged, and no callback fires.
        if (intent == null || listener == null) {
            PalmIdHelper.logger.e("invalid arguments");
            return;
        }
        // Missing extras become an empty Bundle, which ends in onFailure(0, null).
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        // The presence of the "token_info" key alone decides success, and its value is not checked
        // here.
        if (bundle.containsKey("token_info")) {
            listener.onSuccess(new PalmAuthResult(bundle));
        } else {
            // 授权失败(包括用户取消授权)
            int errorCode = bundle.getInt("error_code", 0);
            String errorMessage = bundle.getString("error_message");
            // Error code 30000 means the user cancelled and triggers only onCancel. For example, a
            // bundle with no error_code reads as 0 and goes to onFailure(0, null).
            if (errorCode == 30000) {
                listener.onCancel();
                return;
            }
            listener.onFailure(errorCode, errorMessage);
        }
    }

    /**
     * 监听Palm状态。
     */
    @Deprecated
    public abstract void listenPalmAppStatus(IPalmStatusListener listener);

    /**
     * 调用PalmAuth OpenApi。
     *
     * @param path       请求路径。
     * @param token      访问Token。
     * @param params     请求数据内容。
     * @param listener   接口执行结果回调。
     */
    public abstract void callOpenApi(String path, String token, Map<String, Object> params, IPalmApiListener<String> listener);

    /**
     * 刷新Token。
     *
     * @param listener 刷新结果回调
     */
    public abstract void refreshToken(IPalmApiListener<String> listener);

    /**
     * 获取Token。
     *
     * @return Token字符串
     */
    public abstract String getToken();

    /**
     * 获取Token到期时间。
     *
     * @return 时间戳
     */
    public abstract long getTokenExpiredTs();

    /**
     * 获取一个Profile。
     */
    public abstract Profile getProfile();

    /**
     * 获取登录记录。
     */
    public abstract void getLoginRecord(IPalmApiListener<LoginRecord> listener);

    public abstract void getLastVerifyTime(IPalmApiListener<Long> listener);

    /**
     * Palm是否处于登录状态。
     *
     * @return true，已登录；false，未登录。
     */
    public abstract boolean isLoggedIn();

    /**
     * 获取此实例中使用的授权配置数据。
     *
     * @return AuthParam或null。
     */
    public PalmAuthParam getAuthParam() {
        // Only a PalmIdImpl carries auth parameters, so an uninitialized placeholder returns null.
        if (this instanceof PalmIdImpl) {
            return ((PalmIdImpl) this).authParam;
        } else {
            return null;
        }
    }

    /**
     * 添加Profile变化监听器
     */
    public void addProfileListener(IPalmProfileListener listener) {
        // Null is ignored, and a listener that is already present (by equals) is not added a
        // second time.
        if (listener != null) {
            if (!profileListeners.contains(listener)) {
                profileListeners.add(listener);
            }
        }
    }

    /**
     * 移除Profile变化监听器
     */
    public void removeProfileListener(IPalmProfileListener listener) {
        // Null is ignored, and removing a listener that was never added has no effect.
        if (listener != null) {
            profileListeners.remove(listener);
        }
    }

    /**
     * 添加登录状态变化监听器
     */
    public void addLoggedListener(IPalmLoggedListener listener) {
        if (listener != null && !loggedListeners.contains(listener)) {
            loggedListeners.add(listener);
        }
    }

    /**
     * 移除登录状态变化监听器
     */
    public void removeLoggedListener(IPalmLoggedListener listener) {
        if (listener != null) {
            loggedListeners.remove(listener);
        }
    }

    /**
     * 打开账户中心页面
     */
    public abstract void openPalmCenter(Activity parentActivity, String intentActivity);

    /**
     * 打开个人信息页面
     */
    public abstract void openUserProfile(Activity activity, String intentActivity);

    /**
     * 展示绑定手机号弹窗
     */
    public abstract void showBindPhoneDialog(Activity activity);

    /**
     * 打开绑定手机号页面
     */
    public abstract void openBindingPhone(Activity activity, String intentActivity);

    /**
     * 登出操作。
     */
    public abstract void logout(IPalmApiListener<Boolean> listener);

    /**
     * 登出操作。
     */
    public abstract void logout(boolean force, IPalmApiListener<Boolean> listener);

    /**
     * Server environment modes numbered 1 to 4, from development to production.
     */
    public static final int SERVER_DEV = 1;     // 开发环境
    public static final int SERVER_TEST = 2;    // 测试环境
    public static final int SERVER_PRE = 3;     // 预发环境
    public static final int SERVER_ONLINE = 4;  // 线上环境


    /**
     * Copy-on-write lists let the lists be iterated while listeners are added or removed without
     * failing. Each instance owns its own lists.
     */
    public List<IPalmProfileListener> profileListeners = new CopyOnWriteArrayList<>();
    public List<IPalmLoggedListener> loggedListeners = new CopyOnWriteArrayList<>();

    /**
     * parseIntent calls exactly one of these methods for each Intent it accepts.
     */
    public interface IPalmAuthListener {
        /**
         * 授权成功回调。
         *
         * @param result 授权结果。
         */
        void onSuccess(PalmAuthResult result);

        /**
         * 用户取消授权。
         */
        void onCancel();

        /**
         * 授权失败回调。
         * @param errorCode    错误码
         * @param errorMessage 错误信息
         */
        void onFailure(int errorCode, String errorMessage);
    }

    /**
     * Status callbacks are taken by the deprecated listenPalmAppStatus.
     */
    public interface IPalmStatusListener {
        void onSignIn(int status, String loggedId);

        void onSignOut(int cause);
    }

    /**
     * 监听回调
     */
    public interface IPalmProfileListener {
        void onChanged(Profile profile);
    }

    public interface IPalmLoggedListener {
        void onChanged(boolean login);
    }

    /**
     * Api回调
     */
    public interface IPalmApiListener<T> {
        void onSuccess(T result);

        void onFailure(int code, String message);
    }

    /**
     * 个人信息
     */
    public static class Profile implements Serializable {
        public String openId;
        /**
         * Gson reads either "username" or "userName" and writes "username".
         */
        @SerializedName(value = "username", alternate = "userName")
        public String username;
        /**
         * Gson reads either "nickname" or "nickName" and writes "nickname".
         */
        @SerializedName(value = "nickname", alternate = "nickName")
        public String nickname;
        public String fullName;
        public String phone;
        public String email;
        public String avatarUrl;
        public String countryCode;
        public String countryName;
        public int gender;
        public String signature;
        public String birthday;
        public String state;
        public String city;
        public String country;
    }

    /**
     * 登录记录
     */
    public static class LoginRecord implements Serializable {
        public String loginType;      // 登录方式
        public long loginTime;        // 登录时间
    }
}
