/*
 * Forwards the result of a silent auth request to the task's listener, which may be null, then
 * records the outcome in the task's extras and submits that bundle as a tracking event. A result
 * counts as success only when it holds token_info.
 */
package palm.id.auth;

import palm.id.auth.remote.AuthCallback;

import android.os.Bundle;
import android.os.RemoteException;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmAuthResult;

public class SilentAuthCallback extends AuthCallback.AuthCallbackStub {

    public final SilentAuthTask task;

    public SilentAuthCallback(SilentAuthTask task) {
        this.task = task;
    }

    @Override
    public void onCancel() throws RemoteException {
        PalmID.IPalmAuthListener listener = task.listener;
        if (listener != null) {
            listener.onCancel();
        }
        task.extras.putString("result", "cancel");
        new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(task.extras, null).submit();
    }

    @Override
    public void onResult(Bundle result) throws RemoteException {
        if (result.containsKey("token_info")) {
            PalmID.IPalmAuthListener listener = task.listener;
            if (listener != null) {
                listener.onSuccess(new PalmAuthResult(result));
            }
            task.extras.putString("result", "success");
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(task.extras, null).submit();
        } else {
            // A missing error_code is reported as 0, and error_message may be null.
            int errorCode = result.getInt("error_code", 0);
            String errorMessage = result.getString("error_message");
            PalmID.IPalmAuthListener listener = task.listener;
            if (listener != null) {
                listener.onFailure(errorCode, errorMessage);
            }
            // The failure event carries the error code under errcode alongside the result tag,
            // unlike the success and cancel events.
            task.extras.putString("result", "failure");
            task.extras.putInt("errcode", errorCode);
            new AthenaCust("sdk_start_auth_callback", 7710).trackCommon(task.extras, null).submit();
        }
    }

}
