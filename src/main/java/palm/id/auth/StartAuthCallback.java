/*
 * Receives the result of an interactive auth request built by BindAuthTask and reports it to that
 * task's listener. Its own extras is the bundle shared with AuthListenerProxy. Tracking instead
 * uses the task's caller-supplied extras, which gains a result entry, plus errcode on failure,
 * before the event is submitted.
 */
package palm.id.auth;

import palm.id.auth.remote.AuthCallback;
import palm.id.auth.store.LinkStore;

import android.os.Bundle;
import android.os.RemoteException;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.data.PalmAuthResult;

public class StartAuthCallback extends AuthCallback.AuthCallbackStub {
    public final Bundle extras;
    public final BindAuthTask bindTask;

    public StartAuthCallback(BindAuthTask bindTask, Bundle extras) {
        this.bindTask = bindTask;
        this.extras = extras;
    }

    @Override
    public void onCancel() throws RemoteException {
        bindTask.listener.onCancel();
        bindTask.extras.putString("result", "cancel");
        new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(bindTask.extras, null).submit();
    }

    @Override
    public void onResult(Bundle result) throws RemoteException {
        // Pending entries, such as user_info from the proxy, are merged into the result once and
        // then cleared so later results do not receive them again; on a key clash the extras value
        // wins.
        if (extras.size() > 0) {
            result.putAll(extras);
            extras.clear();
        }
        if (result.containsKey("token_info")) {
            bindTask.listener.onSuccess(new PalmAuthResult(result));
            bindTask.impl.notifyLoggedChanged(true);
            // The linked_bd value is persisted in LinkStore only when the result contains it.
            String linked = result.getString("linked_bd");
            if (linked != null) {
                LinkStore.getInstance(bindTask.impl.appContext).storage.saveString("linked_bd", linked);
            }
            bindTask.extras.putString("result", "success");
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(bindTask.extras, null).submit();
        } else {
            int errorCode = result.getInt("error_code", 0);
            String errorMessage = result.getString("error_message");
            bindTask.listener.onFailure(errorCode, errorMessage);
            bindTask.extras.putString("result", "failure");
            bindTask.extras.putInt("errcode", errorCode);
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(bindTask.extras, null).submit();
        }
    }
}
