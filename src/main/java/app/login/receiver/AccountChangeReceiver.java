/*
 * Handles two broadcasts about the signed-in account. On an account change, a non-local event may
 * start a PalmStatusTask for the linked package's intent. A local event instead compares the
 * stored linked id with the logged-in account and sends a sign-in, a profile update, or a silent
 * logout plus sign-out over local broadcasts. A silent logout settles the single pending listener.
 * On success it also clears the stored link and reports a logged-out state.
 */
package app.login.receiver;

import palm.id.auth.store.LinkStore;
import palm.id.auth.util.PalmIdHelper;
import palm.id.auth.PalmIdImpl;
import palm.id.auth.receiver.PalmStatusTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

import org.json.JSONObject;

public class AccountChangeReceiver extends BroadcastReceiver {
    /**
     * Supplied at construction; its isBindTransID flag decides whether non-local changes are
     * handled at all.
     */
    public final PalmAuthParam authParam;
    /**
     * Set from outside this class. The next SILENT_LOGOUT answers it and clears it, so it is
     * answered at most once.
     */
    public PalmID.IPalmApiListener<Boolean> pendingListener;
    public AccountChangeReceiver(PalmAuthParam authParam) {
        this.authParam = authParam;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PalmIdHelper.logger.d("onReceive action = " + action);
        if ("intent.action.PALM_ID_CHANGE".equals(action)) {
            // A missing is_local extra counts as local, and a missing is_login counts as not a
            // login.
            boolean isLocal = intent.getBooleanExtra("is_local", true);
            boolean isPalmLogin = intent.getBooleanExtra("is_login", false);
            PalmIdHelper.logger.d("palm id change isLocal = " + isLocal + " isPalmLogin = " + isPalmLogin);
            if (!isLocal) {
                // Non-local changes are dropped unless binding is enabled and an account is
                // currently logged in.
                if (!authParam.isBindTransID() || !XNManager.getInstance().isLogged(context)) {
                    return;
                }
                String linkedPkg = LinkStore.getInstance(context).storage.loadString("linked_pkg");
                Intent palmIntent = PalmIdHelper.findPalmIntent(context, true);
                PalmIdHelper.logger.d("palm id intent = " + palmIntent + " linkedPkg = " + linkedPkg);
                // The status task starts only when the found intent's package equals the stored
                // linked_pkg, and it carries the is_login flag.
                if (palmIntent != null && TextUtils.equals(palmIntent.getPackage(), linkedPkg)) {
                    PalmStatusTask task = new PalmStatusTask(context, palmIntent, authParam, null);
                    task.palmLogin = isPalmLogin;
                    task.connect();
                }
            } else {
                if (XNManager.getInstance().isLogged(context)) {
                    String linkedId = LinkStore.getInstance(context).storage.loadString("linked_id");
                    String loggedId = null;
                    String accountInfo = "";
                    try {
                        accountInfo = XNManager.getInstance().getAccountInfo(context);
                        if (!TextUtils.isEmpty(accountInfo)) {
                            // The id is compared as the decimal text of String.hashCode, for
                            // example "-12345", which is the form linked_id must be stored in. A
                            // missing key or bad JSON is logged and leaves loggedId null.
                            loggedId = new JSONObject(accountInfo).getString("xuanniaoId").hashCode() + "";
                        }
                    } catch (Exception e) {
                        PalmIdHelper.logger.e(Log.getStackTraceString(e));
                    }
                    PalmIdHelper.logger.d("linkedId = " + linkedId + " loggedId = " + loggedId);
                    // An empty value on either side counts as a match, so only two known ids that
                    // differ lead to a logout.
                    if (TextUtils.isEmpty(linkedId) || TextUtils.isEmpty(loggedId)
                            || TextUtils.equals(linkedId, loggedId)) {
                        if (isPalmLogin) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_IN"));
                        } else {
                            PalmID palmID = PalmID.instance(context);
                            // accountInfo stays "" when the lookup threw, so the profile notice
                            // then carries ""; it is skipped only when the lookup returned null.
                            if (palmID instanceof PalmIdImpl && accountInfo != null) {
                                ((PalmIdImpl) palmID).notifyProfileChanged(accountInfo);
                            }
                        }
                    } else {
                        // A different account is logged in: the silent logout is broadcast before
                        // the inner sign-out.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.SILENT_LOGOUT"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));
                    }
                } else {
                    // No account is logged in at all, which gets the same pair of broadcasts in
                    // the same order.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.SILENT_LOGOUT"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));
                }
            }
        } else if ("intent.action.SILENT_LOGOUT".equals(action)) {
            // The presence of error_code alone decides failure versus success; its value is read
            // with -1 as the fallback.
            if (intent.hasExtra("error_code")) {
                int errorCode = intent.getIntExtra("error_code", -1);
                String msg = intent.getStringExtra("error_message");
                if (pendingListener != null) {
                    pendingListener.onFailure(errorCode, msg);
                    pendingListener = null;
                }
            } else {
                if (pendingListener != null) {
                    pendingListener.onSuccess(true);
                    pendingListener = null;
                }
                // Only a successful logout clears the link, saving "" so that a later local change
                // treats linked_id as empty and matches any account.
                LinkStore.getInstance(context).storage.saveString("linked_id", "");
                LinkStore.getInstance(context).storage.saveString("linked_pkg", "");
                PalmID palmID = PalmID.instance(context);
                if (palmID instanceof PalmIdImpl) {
                    ((PalmIdImpl) palmID).notifyLoggedChanged(false);
                }
            }
        }
    }
}
