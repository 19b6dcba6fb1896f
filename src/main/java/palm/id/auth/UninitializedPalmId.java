/*
 * Acts as the PalmID instance before initialisation: every method only logs an error asking for
 * the initialisation call and does nothing else. Getters return null, 0 or false, and listeners
 * passed in are never invoked, so code waiting on a callback gets no answer.
 */
package palm.id.auth;

import palm.id.auth.util.PalmIdHelper;

import android.app.Activity;
import android.content.Context;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;

import java.util.Map;

public class UninitializedPalmId extends PalmID {

    @Override
    public void authorize(Context context, IPalmAuthListener authListener) {
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    @Deprecated
    public void authorize(PalmAuthParam authParam, IPalmAuthListener authListener) {
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    @Deprecated
    public void listenPalmAppStatus(IPalmStatusListener statusListener) {
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void callOpenApi(String path, String token, Map<String, Object> params, IPalmApiListener<String> apiListener) {
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void refreshToken(IPalmApiListener<String> apiListener) {
        // The token is not refreshed and the listener is never notified.
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public String getToken() {
        PalmIdHelper.logger.e("Please call the initialization method first");
        // Callers must treat null as meaning no token is available.
        return null;
    }

    @Override
    public long getTokenExpiredTs() {
        PalmIdHelper.logger.e("Please call the initialization method first");
        // 0 is returned in place of a real expiry timestamp.
        return 0;
    }

    @Override
    public Profile getProfile() {
        PalmIdHelper.logger.e("Please call the initialization method first");
        // Callers get null instead of a profile and must check for it.
        return null;
    }

    @Override
    public void getLoginRecord(IPalmApiListener<LoginRecord> apiListener) {
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void getLastVerifyTime(IPalmApiListener<Long> apiListener) {
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public boolean isLoggedIn() {
        PalmIdHelper.logger.e("Please call the initialization method first");
        // Reports logged out regardless of the actual account state.
        return false;
    }

    @Override
    public void openPalmCenter(Activity activity, String intentActivity) {
        // No activity is started from the given activity.
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void openUserProfile(Activity activity, String intentActivity) {
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void showBindPhoneDialog(Activity activity) {
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void openBindingPhone(Activity activity, String intentActivity) {
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void logout(IPalmApiListener<Boolean> apiListener) {
        // No logout happens and the listener is not told.
        PalmIdHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void logout(boolean force, IPalmApiListener<Boolean> apiListener) {
        // The force flag is ignored, and the listener is not told either.
        PalmIdHelper.logger.e("Please call the initialization method first");
    }
}
