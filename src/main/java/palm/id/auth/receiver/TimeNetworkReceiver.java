package palm.id.auth.receiver;

import palm.id.auth.util.PalmIdHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On the time tick and on connectivity changes, refreshes a token that expires soon.
 */
public class TimeNetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PalmIdHelper.isNetworkAvailable(context)) {
            // Auto mode has no listener and does nothing unless the token expires within the
            // refresh window.
            TokenManager.getInstance(context).refreshToken(null, true);
        }
    }
}
