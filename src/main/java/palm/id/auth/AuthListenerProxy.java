/*
 * Receives the auth outcome from a bound service connection and relays it to the caller's listener
 * held by a BindAuthTask. In full-SDK mode a success first stores the tokens, either directly in
 * the main process or through a content provider insert elsewhere. It also writes the user's names
 * and avatar as JSON into the bundle it shares with StartAuthCallback, which merges that bundle
 * into the next result it receives. A failure with code 49999 is not passed on but rerouted to the
 * in-process auth flow, or to a fresh service bind outside the main process.
 */
package palm.id.auth;

import palm.id.auth.util.PalmIdHelper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.palmsdk.data.PalmAuthResult;

import org.json.JSONObject;

public class AuthListenerProxy implements PalmID.IPalmAuthListener {
    public final BindAuthTask bindTask;
    public final Bundle extras;
    public final PalmAuthRequest request;

    public AuthListenerProxy(BindAuthTask bindTask, Bundle extras, PalmAuthRequest request) {
        this.bindTask = bindTask;
        this.extras = extras;
        this.request = request;
    }

    @Override
    public void onSuccess(PalmAuthResult result) {
        if (bindTask.impl.isFullSdk) {
            if (bindTask.impl.isMainProcess) {
                XNManager.getInstance().setToken(bindTask.impl.appContext, result.getAccessToken(), result.getRefreshToken());
            } else {
                try {
                    ContentResolver resolver = bindTask.impl.appContext.getContentResolver();
                    // Outside the main process the tokens are sent to the provider's /token path
                    // under the keys aToken and rToken; a failing insert is only logged, and the
                    // success is still delivered below.
                    Uri authUri = Uri.parse("content://" + PalmAccProvider.getAuthority(bindTask.impl.appContext) + "/token");
                    ContentValues cv = new ContentValues(2);
                    cv.put("aToken", result.getAccessToken());
                    cv.put("rToken", result.getRefreshToken());
                    resolver.insert(authUri, cv);
                } catch (Exception e) {
                    PalmIdHelper.logger.e(Log.getStackTraceString(e));
                }
            }
            // JSONObject.put drops a key whose value is null, so a result with only a user name
            // yields JSON without nickName.
            if (result.getNickName() != null || result.getUserName() != null) {
                try {
                    extras.putString("user_info", new JSONObject().put("nickName", result.getNickName()).put("userName", result.getUserName()).put("avatarUrl", result.getAvatarUrl()).toString());
                } catch (Exception e) {
                    PalmIdHelper.logger.e(Log.getStackTraceString(e));
                }
            }
        }
        // The listener hears of the success before the logged-in change is announced, and this
        // happens in every SDK mode.
        bindTask.listener.onSuccess(result);
        bindTask.impl.notifyLoggedChanged(true);
    }

    @Override
    public void onCancel() {
        bindTask.listener.onCancel();
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        // 49999 makes the request fall back to the SDK's own auth flow
        if (errorCode == 49999) {
            // Outside full-SDK mode the 49999 case ends here without any listener call.
            if (bindTask.impl.isFullSdk) {
                if (bindTask.impl.isMainProcess) {
                    PalmAuthManager.getInstance(bindTask.impl.appContext).handleAuthRequest(request);
                } else {
                    PalmIdImpl.bindAuthService(bindTask.impl, bindTask.listener);
                }
            }
            return;
        }
        bindTask.listener.onFailure(errorCode, errorMessage);
    }

}
