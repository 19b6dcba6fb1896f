/*
 * Implements the account SDK behind the PalmID API: the constructor prepares the auth parameters
 * and runs initSdk. initSdk fixes two flags that later calls read, isMainProcess and isFullSdk,
 * and on the main process it also starts a background config and token refresh and registers the
 * broadcast receivers. Each public method records a tracking event and checks its preconditions,
 * such as network, process or arguments. It then either answers directly or passes the work to the
 * shared TaskExecutor. Account state comes from XNManager in the main process and from
 * content-provider queries in other processes.
 */
package palm.id.auth;

import app.login.http.ApiRequestTask;
import app.login.http.HttpCallback;
import app.login.http.HttpClient;
import app.login.receiver.AccountChangeReceiver;
import app.login.receiver.AuthServiceConnection;
import palm.id.auth.receiver.PalmStatusTask;
import palm.id.auth.receiver.TimeNetworkReceiver;
import palm.id.auth.receiver.TokenManager;
import palm.id.auth.store.LinkStore;
import palm.id.auth.util.PalmIdHelper;
import palm.id.auth.util.TaskExecutor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.transsion.athenacust.AthenaCust;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.gslb.GslbSdk;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PalmIdImpl extends PalmID
{
    /**
     * Application context rather than the caller's context, so this long-lived object does not
     * hold an Activity. Every system service, broadcast registration and provider query goes
     * through it.
     */
    public final Context appContext;
    /**
     * Set once in the constructor. Its appid goes into every tracking bundle, and its process name
     * decides isMainProcess in initSdk.
     */
    public final PalmAuthParam authParam;
    /**
     * Becomes true in initSdk only when the login activity class loads by name, and on the main
     * process the initializer class as well. It gates logout, the account screens and the startup
     * token refresh.
     */
    public boolean isFullSdk = false;
    /**
     * True when no app process is configured, or when the configured name equals the current
     * process name. When false, getToken, getProfile and isLoggedIn query the content provider
     * instead of XNManager.
     */
    public boolean isMainProcess = false;
    /**
     * Created and registered only on the main process in initSdk, so it stays null elsewhere. Both
     * logout overloads return before touching it when isMainProcess is false.
     */
    public AccountChangeReceiver authReceiver;

    /**
     * setupApp runs before initSdk, so the parameters are prepared before initSdk reads the appid,
     * app process and server mode from them.
     */
    public PalmIdImpl(Context context, PalmAuthParam palmAuthParam)
    {
        appContext = context.getApplicationContext();
        this.authParam = palmAuthParam;
        palmAuthParam.setupApp(context);
        initSdk(appContext);
    }

    /**
     * Wraps the caller's listener and then takes one of three paths. With no network it fails at
     * once with 40103. If already logged in, it succeeds at once with the stored token and account
     * info. Otherwise it binds the auth service on the executor.
     */
    @Override
    public void authorize(Context context, IPalmAuthListener palmAuthListener)
    {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        new AthenaCust("sdk_start_auth", 7710).
                trackCommon(bundle, null).submit();

        // The wrapper lets a configured intent activity receive the success result in place of the
        // caller; failures and cancels are always forwarded unchanged.
        IPalmAuthListener listener = new IPalmAuthListener()
        {
            @Override
            public void onSuccess(PalmAuthResult palmAuthResult)
            {
                PalmIdHelper.logger.d("onSuccess");
                // When an intent activity is configured, the result goes to that activity as
                // extras and the caller's onSuccess is never called.
                String intentActivity = authParam.getIntentActivity();
                if (!TextUtils.isEmpty(intentActivity))
                {
                    // Both strings start empty, so if building the JSON throws, the activity still
                    // starts: with two empty strings, or with token info only when just the user
                    // part failed.
                    String tokenInfo = "";
                    String userInfo = "";
                    try
                    {
                        tokenInfo = new JSONObject()
                                .put("access_token", palmAuthResult.getAccessToken())
                                .put("refresh_token", palmAuthResult.getRefreshToken())
                                .put("open_id", palmAuthResult.getOpenid()).toString();
                        // User info is built only when a nickname or user name is present;
                        // otherwise user_info is sent as an empty string.
                        if (palmAuthResult.getNickName() != null
                                || palmAuthResult.getUserName() != null)
                        {
                            userInfo = new JSONObject()
                                    .put("nickName", palmAuthResult.getNickName())
                                    .put("userName", palmAuthResult.getUserName())
                                    .put("avatarUrl", palmAuthResult.getAvatarUrl())
                                    .toString();
                        }
                    }
                    catch (Exception e)
                    {
                        PalmIdHelper.logger.e(Log.getStackTraceString(e));
                    }
                    // A new bundle for the intent extras, separate from the outer tracking bundle.
                    Bundle bundle = new Bundle();
                    bundle.putString("token_info", tokenInfo);
                    bundle.putString("user_info", userInfo);
                    try
                    {
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context, not from an Activity.
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setClassName(appContext, intentActivity)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
                        appContext.startActivity(intent);

                    }
                    catch (Exception e)
                    {
                        PalmIdHelper.logger.e(Log.getStackTraceString(e));
                    }
                }
                else if (palmAuthListener != null)
                {
                    palmAuthListener.onSuccess(palmAuthResult);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage)
            {
                PalmIdHelper.logger.d("onFailure errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                if (palmAuthListener != null)
                {
                    palmAuthListener.onFailure(errorCode, errorMessage);
                }
            }

            @Override
            public void onCancel()
            {
                PalmIdHelper.logger.d("onCancel");
                if (palmAuthListener != null)
                {
                    palmAuthListener.onCancel();
                }
            }
        };
        // The network check comes first, so an offline device is reported as failed even when a
        // login is already stored.
        if (!PalmIdHelper.isNetworkAvailable(appContext))
        {
            listener.onFailure(40103, "network unavailable");
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40103);
            new AthenaCust("sdk_start_auth_callback", 7710).
                    trackCommon(bundle, null).submit();
        }
        else if (isLoggedIn())
        {
            // In a non-main process the isLoggedIn check above reads the provider, while the token
            // and account info here still come from XNManager.
            listener.onSuccess(new PalmAuthResult(XNManager.getInstance().getToken(),
                    XNManager.getInstance().getAccountInfo(appContext)));
            PalmIdHelper.logger.d("palm id is already logged in");
        }
        else
        {
            // Only the main process applies the key again before binding; other processes skip
            // this step.
            if (isMainProcess)
            {
                XNManager.getInstance().applyKey(appContext, authParam.getAppid(),
                        authParam.getServerMode());
            }
            // The binding work is moved to the shared executor so the caller's thread does not
            // wait on it. The task receives the wrapped listener and the tracking bundle.
            TaskExecutor.getInstance().executor.execute(new BindAuthTask(this, listener, bundle));
        }
    }

    /**
     * Tracks both this instance's appid and the one passed in. It has no logged-in shortcut and no
     * redirect wrapper; the passed parameters go straight to SilentAuthTask.
     */
    @Override
    @Deprecated
    public void authorize(PalmAuthParam palmAuthParam, IPalmAuthListener palmAuthListener)
    {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("appid_v", palmAuthParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        new AthenaCust("sdk_start_auth", 7710).
                trackCommon(bundle, null).submit();
        // Offline is reported synchronously with code 40103, followed by a failure tracking event.
        if (!PalmIdHelper.isNetworkAvailable(appContext))
        {
            if (palmAuthListener != null)
            {
                palmAuthListener.onFailure(40103, "network unavailable");
            }
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40103);
            new AthenaCust("sdk_start_auth_callback", 7710).
                    trackCommon(bundle, null).submit();
        }
        else
        {
            TaskExecutor.getInstance().executor
                    .execute(new SilentAuthTask(this, palmAuthParam, palmAuthListener, bundle));
        }
    }

    /**
     * Only the main process may listen. It connects a keep-alive status task to the app found by
     * findPalmIntent and tracks each sign-in or sign-out.
     */
    @Override
    @Deprecated
    public void listenPalmAppStatus(IPalmStatusListener palmStatusListener)
    {
        if (!isMainProcess)
        {
            PalmIdHelper.logger.d("only allow main process to listen PalmID status");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        new AthenaCust("sdk_listen", 7710).
                trackCommon(bundle, null).submit();

        // When ignorePalmApp is set, the lookup is skipped, the intent is null and the method
        // returns without any callback.
        Intent intent = authParam.ignorePalmApp() ? null : PalmIdHelper.findPalmIntent(appContext,
                true);
        PalmIdHelper.logger.d("palm id intent = " + intent);
        if (intent != null)
        {
            // The wrapper both forwards and tracks. It writes into the shared bundle, so a status
            // key set by a sign-out stays on later sign-in events.
            IPalmStatusListener iPalmStatusListener = new IPalmStatusListener()
            {
                @Override
                public void onSignIn(int status, String loggedId)
                {
                    if (palmStatusListener != null)
                    {
                        palmStatusListener.onSignIn(status, loggedId);
                    }
                    bundle.putString("result", "in");
                    new AthenaCust("sdk_listen_callback", 7710).
                            trackCommon(bundle, null).submit();
                }

                @Override
                public void onSignOut(int cause)
                {
                    if (palmStatusListener != null)
                    {
                        palmStatusListener.onSignOut(cause);
                    }
                    bundle.putString("result", "out");
                    bundle.putInt("status", cause);
                    new AthenaCust("sdk_listen_callback", 7710).
                            trackCommon(bundle, null).submit();
                }
            };
            PalmStatusTask statusTask = new PalmStatusTask(appContext, intent, authParam,
                    iPalmStatusListener);
            // keepAlive is set before connect so the connection is made in keep-alive mode.
            statusTask.keepAlive = true;
            // At most two connect attempts, and the first success returns. If both fail, the
            // wrapper reports a sign-out with cause -109.
            for (int i = 0; i < 2; i++)
            {
                if (statusTask.connect())
                {
                    return;
                }
            }
            iPalmStatusListener.onSignOut(-109);
            bundle.putString("result", "out");
            bundle.putInt("status", -109);
            new AthenaCust("sdk_listen_callback", 7710).
                    trackCommon(bundle, null).submit();
        }
    }

    /**
     * Checks run in a fixed order. A non-main process fails with 40106, then no network fails with
     * 40103. If the SDK is not full or nobody is logged in, it reports success(true) because there
     * is nothing to log out. Otherwise it starts a silent logout.
     */
    @Override
    public void logout(IPalmApiListener<Boolean> iPalmApiListener)
    {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        new AthenaCust("sdk_logout", 7710).
                trackCommon(bundle, null).submit();
        if (!isMainProcess)
        {
            if (iPalmApiListener != null)
            {
                iPalmApiListener.onFailure(40106, "not main process");
            }
            return;
        }
        if (!PalmIdHelper.isNetworkAvailable(appContext))
        {
            if (iPalmApiListener != null)
            {
                iPalmApiListener.onFailure(40103, "network unavailable");
            }
            return;
        }
        if (!isFullSdk || !XNManager.getInstance().isLogged(appContext))
        {
            if (iPalmApiListener != null)
            {
                iPalmApiListener.onSuccess(true);
            }
            return;
        }
        if (iPalmApiListener != null)
        {
            // The listener is kept on the receiver instead of being called here, so the outcome is
            // delivered from there. A second logout before the first completes replaces the
            // earlier pending listener.
            authReceiver.pendingListener = iPalmApiListener;
        }
        PalmIdHelper.logger.d("logout");
        XNManager.getInstance().silentLogout(appContext, false);
    }

    /**
     * Same checks as the single-argument overload, except that force skips the network check and
     * is passed on to silentLogout. With force false it behaves like the other overload.
     */
    @Override
    public void logout(boolean force, IPalmApiListener<Boolean> iPalmApiListener)
    {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        new AthenaCust("sdk_logout", 7710).
                trackCommon(bundle, null).submit();
        if (!isMainProcess)
        {
            if (iPalmApiListener != null)
            {
                iPalmApiListener.onFailure(40106, "not main process");
            }
            return;
        }
        if (!force && !PalmIdHelper.isNetworkAvailable(appContext))
        {
            if (iPalmApiListener != null)
            {
                iPalmApiListener.onFailure(40103, "network unavailable");
            }
            return;
        }
        if (!isFullSdk || !XNManager.getInstance().isLogged(appContext))
        {
            if (iPalmApiListener != null)
            {
                iPalmApiListener.onSuccess(true);
            }
            return;
        }
        if (iPalmApiListener != null)
        {
            authReceiver.pendingListener = iPalmApiListener;
        }
        PalmIdHelper.logger.d("logout");
        XNManager.getInstance().silentLogout(appContext, force);
    }

    /**
     * Validates the arguments, then the network, builds the auth headers and runs the request on
     * the executor. ResultCallback reports failures and tracks them on the same bundle.
     */
    @Override
    public void callOpenApi(String path, String token, Map<String, Object> properties,
                            IPalmApiListener<String> iPalmApiListener)
    {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        bundle.putString("param", path);
        new AthenaCust("sdk_openapi", 7710).
                trackCommon(bundle, null).submit();
        // Empty arguments are checked before the network, so invalid arguments report 40101 even
        // when offline.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(token))
        {
            if (iPalmApiListener != null)
            {
                iPalmApiListener.onFailure(40101, "invalid arguments");
            }
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40101);
            new AthenaCust("sdk_openapi_callback", 7710).
                    trackCommon(bundle, null).submit();
            return;
        }
        if (!PalmIdHelper.isNetworkAvailable(appContext))
        {
            if (iPalmApiListener != null)
            {
                iPalmApiListener.onFailure(40103, "network unavailable");
            }
            bundle.putString("result", "failure");
            bundle.putInt("errcode", 40103);
            new AthenaCust("sdk_openapi_callback", 7710).
                    trackCommon(bundle, null).submit();
            return;
        }
        Map<String, String> headers = new HashMap<>();
        // The caller's token is sent as a Bearer credential, and Client-ID carries this instance's
        // appid.
        headers.put("Authorization", "Bearer " + token);
        headers.put("Client-ID", this.authParam.getAppid());
        HttpClient client = HttpClient.getInstance();
        HttpCallback<String> callback = new ResultCallback(iPalmApiListener, bundle);
        TaskExecutor.getInstance().executor.execute(
                new ApiRequestTask(client, properties, path, headers, callback));
    }

    /**
     * Forwards HTTP failures to the API listener and records the failure code in the tracking
     * bundle it was given.
     */
    public static class ResultCallback implements HttpCallback<String>
    {
        public final IPalmApiListener<String> listener;
        /**
         * The bundle built in callOpenApi, already holding the appid and path. The result and
         * error code are added to it.
         */
        public final Bundle trackParams;

        public ResultCallback(IPalmApiListener<String> listener, Bundle trackParams)
        {
            this.listener = listener;
            this.trackParams = trackParams;
        }

        public void onFailure(int code, String message)
        {
            if (listener != null)
            {
                listener.onFailure(code, message);
            }
            trackParams.putString("result", "failure");
            trackParams.putInt("errcode", code);
            new AthenaCust("sdk_openapi_callback", 7710).
                    trackCommon(trackParams, null).submit();
        }
    }

    /**
     * Records a tracking event, then delegates to TokenManager with false. initSdk makes the
     * startup call with a null listener and true.
     */
    @Override
    public void refreshToken(IPalmApiListener<String> iPalmApiListener)
    {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        new AthenaCust("sdk_refresh_token", 7710).
                trackCommon(bundle, null).submit();
        TokenManager.getInstance(appContext).refreshToken(iPalmApiListener, false);
    }

    /**
     * The main process reads the token from XNManager; other processes read the first column of
     * the first row of the provider's /token path. Returns null when there are no rows, the cursor
     * is null or anything throws. The finally block closes the cursor on every path.
     */
    @Override
    public String getToken()
    {
        Cursor cursor = null;
        try
        {
            String result = null;
            if (isMainProcess)
            {
                result = XNManager.getInstance().getToken();
            }
            else
            {
                cursor = appContext.getContentResolver().query(Uri.parse(
                                "content://" + PalmAccProvider.getAuthority(appContext) + "/token"),
                        null, null, null, null);
                // An empty cursor leaves result null, and that null is returned without an
                // exception.
                if (cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
            }
            return result;
        }
        catch (Exception e)
        {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * There is no process branch here: every process asks XNManager directly.
     */
    @Override
    public long getTokenExpiredTs()
    {
        return XNManager.getInstance().getTokenExpiredTs(appContext);
    }

    /**
     * Reads the account JSON from the same sources as getToken, using the /profile path, and
     * parses it into a Profile with Gson. Missing data, malformed JSON or a failed query all give
     * null.
     */
    @Override
    public Profile getProfile()
    {
        Cursor cursor = null;
        Profile profile;
        try
        {
            String result = null;
            if (isMainProcess)
            {
                result = XNManager.getInstance().getAccountInfo(appContext);
            }
            else
            {
                cursor = appContext.getContentResolver().query(Uri.parse(
                                "content://" + PalmAccProvider.getAuthority(appContext) + "/profile"),
                        null, null, null, null);
                if (cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    result = cursor.getString(0);
                }
            }
            if (result != null)
            {
                profile = new Gson().fromJson(result, Profile.class);
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
            return null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return profile;
    }

    /**
     * A null listener is logged and the method returns without calling XNManager. Mode 0 asks for
     * the login record. An empty reply gives onSuccess(null), and a parse failure gives 40104 with
     * the exception message.
     */
    @Override
    public void getLoginRecord(IPalmApiListener<LoginRecord> iPalmApiListener)
    {
        if (iPalmApiListener == null)
        {
            Log.e("PalmID", "invalid arguments");
            return;
        }

        XNManager.getInstance().getLoginRecord(appContext, 0, new IPalmApiListener<String>()
        {
            @Override
            public void onFailure(int code, String message)
            {
                iPalmApiListener.onFailure(code, message);
            }

            @Override
            public void onSuccess(String record)
            {
                try
                {
                    if (TextUtils.isEmpty(record))
                    {
                        iPalmApiListener.onSuccess(null);
                    }
                    else
                    {
                        LoginRecord loginRecord = new Gson().fromJson(record, LoginRecord.class);
                        iPalmApiListener.onSuccess(loginRecord);
                    }
                }
                catch (Exception e)
                {
                    iPalmApiListener.onFailure(40104, e.getMessage());
                }
            }
        });
    }

    /**
     * Uses the same XNManager call with mode 1. An empty reply gives 0L, and "42" gives 42L. A
     * non-numeric reply such as "abc" throws NumberFormatException and is reported as 40104.
     */
    @Override
    public void getLastVerifyTime(IPalmApiListener<Long> iPalmApiListener)
    {
        if (iPalmApiListener == null)
        {
            Log.e("PalmID", "invalid arguments");
            return;
        }

        XNManager.getInstance().getLoginRecord(appContext, 1, new IPalmApiListener<String>()
        {
            @Override
            public void onFailure(int code, String message)
            {
                iPalmApiListener.onFailure(code, message);
            }

            @Override
            public void onSuccess(String time)
            {
                try
                {
                    if (TextUtils.isEmpty(time))
                    {
                        iPalmApiListener.onSuccess(0L);
                    }
                    else
                    {
                        iPalmApiListener.onSuccess(Long.valueOf(time));
                    }
                }
                catch (Exception e)
                {
                    iPalmApiListener.onFailure(40104, e.getMessage());
                }
            }
        });
    }

    /**
     * The main process asks XNManager. Other processes read an int from the provider's /status
     * path, and only 1 counts as logged in: 0 or 2 give false. No rows, a null cursor or an
     * exception also give false.
     */
    @Override
    public boolean isLoggedIn()
    {
        Cursor cursor = null;
        try
        {
            int state;
            if (isMainProcess)
            {
                return XNManager.getInstance().isLogged(appContext);
            }
            else
            {
                cursor = appContext.getContentResolver().query(Uri.parse(
                                "content://" + PalmAccProvider.getAuthority(appContext) + "/status"),
                        null, null, null, null);
                if (cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    state = cursor.getInt(0);
                }
                else
                {
                    return false;
                }
            }
            return state == 1;
        }
        catch (Exception e)
        {
            PalmIdHelper.logger.e(Log.getStackTraceString(e));
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Runs from the constructor. It starts analytics and host resolution, decides isMainProcess,
     * probes for the full SDK, then on the main process starts background work and registers
     * receivers. In other processes it only sets the server mode.
     */
    public final void initSdk(Context context)
    {
        // Analytics is initialized before the first tracking event below is submitted.
        AthenaAnalytics.init(context, "", 7710, false);

        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        new AthenaCust("sdk_init", 7710).
                trackCommon(bundle, null).submit();
        // The service hostnames are registered with the resolution library before any request is
        // made.
        GslbSdk.init(context, new String[]{"account.id-service.example",
                "auth-account.id-service.example", "api-cloud.id-service.example"}, null);

        // An empty app process means this is the main process. Otherwise the names are compared:
        // with appProcess "com.example.app", the current process "com.example.app:remote" is not
        // main.
        String appProcess = authParam.getAppProcess();
        if (TextUtils.isEmpty(appProcess))
        {
            isMainProcess = true;
        }
        else
        {
            String curProcess = null;
            try
            {
                // API 28 and later expose the process name directly. Older versions scan the
                // running processes for an entry with this pid.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    curProcess = Application.getProcessName();
                }
                else
                {
                    int myPid = android.os.Process.myPid();
                    List<ActivityManager.RunningAppProcessInfo> processes =
                            ((ActivityManager) appContext.getSystemService(
                                    Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
                    if (processes != null)
                    {
                        for (ActivityManager.RunningAppProcessInfo info : processes)
                        {
                            if (info.pid == myPid)
                            {
                                curProcess = info.processName;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // If the lookup fails or finds nothing, the package name is used, which is the default
            // process name, so the default process can still match.
            if (TextUtils.isEmpty(curProcess))
            {
                curProcess = appContext.getPackageName();
            }
            isMainProcess = TextUtils.equals(appProcess, curProcess);
        }
        try
        {
            // The initializer class is required only on the main process, and the login activity
            // everywhere. If either class is missing, the exception is caught and isFullSdk stays
            // false.
            if (isMainProcess)
            {
                Class.forName("com.transsion.xuanniao.account.api.PalmInitialize");
            }
            Class.forName("com.transsion.xuanniao.account.login.view.LoginActivity");
            isFullSdk = true;
        }
        catch (Exception ignored)
        {
        }
        if (isMainProcess)
        {
            TaskExecutor.getInstance().executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // The main process sets the server mode inside this background task; other
                    // processes set it synchronously in the else branch.
                    PalmConstants.SERVER_MODE = authParam.getServerMode();
                    boolean needUpdate;
                    try
                    {
                        // Before the user unlocks the device on API 24 and later,
                        // credential-protected storage is unavailable, so the preferences are read
                        // from device-protected storage instead.
                        Context storageCtx = appContext;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            if (!((UserManager) storageCtx.getSystemService(
                                    Context.USER_SERVICE)).isUserUnlocked())
                            {
                                storageCtx = appContext.createDeviceProtectedStorageContext();
                            }
                        }
                        SharedPreferences sp = storageCtx.getSharedPreferences("palm_config",
                                Context.MODE_PRIVATE);
                        String appArray = sp.getString("palm_app_array", null);
                        long lastUpdateTime = sp.getLong("palm_update_time", 0);
                        // the cached cloud config is fetched again after a day
                        needUpdate = appArray == null || Math.abs(
                                System.currentTimeMillis() - lastUpdateTime) > DateUtils.DAY_IN_MILLIS;

                        // Fetches only when the cache is stale and the network is up. A cache
                        // updated 25 hours ago exceeds one day and is fetched again. Because of
                        // abs, a stored time more than a day in the future also triggers a fetch.
                        if (needUpdate && PalmIdHelper.isNetworkAvailable(appContext))
                        {
                            Map<String, Object> param = PalmIdHelper.buildParams(appContext);
                            Map<String, String> headers = new HashMap<>();
                            // The config request uses a fixed Client-ID, not the app's appid.
                            headers.put("Client-ID", "palmid");

                            HttpClient client = HttpClient.getInstance();
                            String result = null;
                            try
                            {
                                // If the post throws, result stays null and the cache is left
                                // untouched. The update time is not written, so the next start
                                // tries again.
                                result = client.doPost(client.getBaseUrl() + "/app/cloud/config",
                                        headers, param);
                            }
                            catch (Exception e)
                            {
                                PalmIdHelper.logger.e(Log.getStackTraceString(e));
                            }
                            if (result != null)
                            {
                                try
                                {
                                    JSONArray cloudClientConfigs = new JSONObject(
                                            result).getJSONArray("cloudClientConfigs");
                                    // The whole response is always stored. palm_app_array and the
                                    // update time are written only for the first entry of type 17,
                                    // and break stops at that entry. With no such entry the time
                                    // is not updated, so the next init fetches again.
                                    SharedPreferences.Editor editor = sp.edit()
                                            .putString("cloudClientConfigs", result);
                                    for (int i = 0; i < cloudClientConfigs.length(); i++)
                                    {
                                        JSONObject jsonObject = cloudClientConfigs.getJSONObject(i);
                                        if (jsonObject.getInt("type") == 17)
                                        {
                                            editor.putString("palm_app_array", jsonObject.getJSONObject(
                                                    "configMap").toString()).putLong(
                                                    "palm_update_time", System.currentTimeMillis());
                                            break;
                                        }
                                    }
                                    editor.apply();
                                }
                                catch (Exception e)
                                {
                                    PalmIdHelper.logger.e(Log.getStackTraceString(e));
                                }
                            }
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                    // Only the full SDK applies the key, gives TokenManager the parameters and
                    // runs the startup refresh.
                    if (isFullSdk)
                    {
                        XNManager.getInstance().applyKey(appContext, authParam.getAppid(),
                                authParam.getServerMode());
                        TokenManager tokenManager = TokenManager.getInstance(appContext);
                        // The parameters are assigned before refreshToken is called.
                        tokenManager.authParam = authParam;
                        tokenManager.refreshToken(null, true);
                        // When TransID binding is on and a user is logged in, it reconnects to the
                        // found app only if that app's package equals the linked_pkg stored
                        // earlier. The keep-alive connection is made with a null listener.
                        if (authParam.isBindTransID() && XNManager.getInstance().isLogged(
                                appContext))
                        {
                            String linkedPkg = LinkStore.getInstance(context).storage.loadString("linked_pkg");
                            Intent intent = PalmIdHelper.findPalmIntent(context, true);
                            PalmIdHelper.logger.d(
                                    "palm id intent = " + intent + " linkedPkg = " + linkedPkg);
                            if (intent != null && TextUtils.equals(intent.getPackage(), linkedPkg))
                            {
                                PalmStatusTask statusTask = new PalmStatusTask(context, intent,
                                        authParam, null);
                                statusTask.keepAlive = true;
                                statusTask.connect();
                            }
                        }
                    }
                }
            });
            // PALM_ID_CHANGE is registered system-wide only when the app is not ignored.
            // SILENT_LOGOUT is added to the same filter afterwards, so only the local registration
            // covers both actions.
            authReceiver = new AccountChangeReceiver(authParam);
            IntentFilter filter = new IntentFilter();
            filter.addAction("intent.action.PALM_ID_CHANGE");

            if (!authParam.ignorePalmApp())
            {
                appContext.registerReceiver(authReceiver, filter);
            }
            filter.addAction("intent.action.SILENT_LOGOUT");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(authReceiver, filter);

            // A fresh filter for time ticks and connectivity changes. The receiver instance is not
            // kept in a field.
            filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(new TimeNetworkReceiver(), filter);
        }
        else
        {
            PalmConstants.SERVER_MODE = authParam.getServerMode();
        }
        PalmIdHelper.logger.d(
                "initSDK isFullSDK = " + isFullSdk + ", version = 2.0.0.06");
    }

    /**
     * Parses the JSON into a Profile and calls each listener in the inherited profileListeners. A
     * null parse result is only logged. An exception from parsing or from any listener ends the
     * loop, and the remaining listeners are skipped.
     */
    public void notifyProfileChanged(String accountInfo)
    {
        try
        {
            Profile newProfile = new Gson().fromJson(accountInfo, Profile.class);
            if (newProfile != null)
            {
                for (IPalmProfileListener profileListener : profileListeners)
                {
                    profileListener.onChanged(newProfile);
                }
            }
            else
            {
                Log.d("PalmSDK", "notifyProfileListener newProfile = null");
            }
        }
        catch (Exception e)
        {
            PalmIdHelper.logger.d(Log.getStackTraceString(e));
        }
    }

    /**
     * An exception thrown by one listener is caught outside the loop, so the listeners after it
     * are not notified.
     */
    public void notifyLoggedChanged(boolean login)
    {
        try
        {
            for (IPalmLoggedListener loggedListener : loggedListeners)
            {
                loggedListener.onChanged(login);
            }
        }
        catch (Exception e)
        {
            PalmIdHelper.logger.d(Log.getStackTraceString(e));
        }
    }

    /**
     * Arguments are invalid when activity is null, or when the SDK is not full and intentActivity
     * is empty, because && binds tighter than ||. With the full SDK the center screen is started;
     * without it the method passes the check but starts nothing.
     */
    @Override
    public void openPalmCenter(Activity activity, String intentActivity)
    {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        new AthenaCust("sdk_open_palm_center", 7710).
                trackCommon(bundle, null).submit();
        if (activity == null || !isFullSdk && TextUtils.isEmpty(intentActivity))
        {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try
        {
            // isLoggedIn is called here only for the log line; its result does not change what is
            // started.
            PalmIdHelper.logger.d("isLogged = " + isLoggedIn());
            if (isFullSdk)
            {
                // The activity class is loaded by name, so a missing class ends up in the catch
                // and is logged.
                Class<?> clazz = Class.forName(
                        "com.transsion.xuanniao.account.center.view.UserCenterActivity");
                activity.startActivity(new Intent(appContext, clazz));
            }
        }
        catch (Exception e)
        {
            Log.e("PalmSDK", Log.getStackTraceString(e));
        }
    }

    /**
     * Same checks and launch pattern as openPalmCenter, but it opens the personal info screen.
     */
    @Override
    public void openUserProfile(Activity activity, String intentActivity)
    {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        new AthenaCust("sdk_open_user_profile", 7710).
                trackCommon(bundle, null).submit();
        if (activity == null || !isFullSdk && TextUtils.isEmpty(intentActivity))
        {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try
        {
            PalmIdHelper.logger.d("isLogged = " + isLoggedIn());
            if (isFullSdk)
            {
                Class<?> clazz = Class.forName(
                        "com.transsion.xuanniao.account.center.view.PersonInfoActivity");
                activity.startActivity(new Intent(appContext, clazz));
            }
        }
        catch (Exception e)
        {
            Log.e("PalmSDK", Log.getStackTraceString(e));
        }
    }

    /**
     * No tracking event is recorded here, and a null activity is simply ignored.
     */
    @Override
    public void showBindPhoneDialog(Activity activity)
    {
        if (activity != null)
        {
            XNManager.getInstance().showBindPhoneDialog(activity);
        }
    }

    /**
     * Same checks as openPalmCenter. The binding screen is started for a result with request code
     * 200, so the result comes back to the calling activity.
     */
    @Override
    public void openBindingPhone(Activity activity, String intentActivity)
    {
        Bundle bundle = new Bundle();
        bundle.putString("appid", authParam.getAppid());
        bundle.putString("version", "2.0.0.06");
        new AthenaCust("sdk_open_bind_phone", 7710).
                trackCommon(bundle, null).submit();
        if (activity == null || !isFullSdk && TextUtils.isEmpty(intentActivity))
        {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try
        {
            PalmIdHelper.logger.d("isLogged = " + isLoggedIn());
            if (isFullSdk)
            {
                Class<?> clazz = Class.forName(
                        "com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity");
                activity.startActivityForResult(new Intent(appContext, clazz), 200);
            }
        }
        catch (Exception e)
        {
            Log.e("PalmSDK", Log.getStackTraceString(e));
        }
    }

    /**
     * Puts the auth parameters in a bundle: a copy for the full SDK, the instance itself
     * otherwise. It then binds this app's auth service at most twice, each time with a new
     * connection, and stops at the first bind that returns true.
     */
    public static void bindAuthService(PalmIdImpl palmID,
                                       IPalmAuthListener palmAuthListener)
    {
        Bundle bundle = new Bundle();
        if (palmID.isFullSdk)
        {
            bundle.putParcelable("auth_param", palmID.authParam.copy());
        }
        else
        {
            bundle.putParcelable("auth_param", palmID.authParam);
        }
        Intent intent = new Intent("intent.action.PALM_ACCOUNT_AUTH");
        // The intent is made explicit to this app's package, which bindService requires on Android
        // 5.0 and later.
        intent.setPackage(palmID.appContext.getPackageName());
        // binding is attempted at most twice
        for (int i = 0; i < 2; i++)
        {
            // A new connection is made for each attempt, so a failed one is never reused.
            AuthServiceConnection connection = new AuthServiceConnection(palmID.appContext, intent,
                    bundle, palmAuthListener, palmID.isMainProcess);
            boolean bound;
            try
            {
                // A bindService exception counts as a failed attempt, the same as a false return.
                bound = connection.context.bindService(connection.intent, connection,
                        Context.BIND_AUTO_CREATE);
            }
            catch (Exception e)
            {
                PalmIdHelper.logger.e(Log.getStackTraceString(e));
                bound = false;
            }
            if (bound)
            {
                break;
            }
        }
    }
}
