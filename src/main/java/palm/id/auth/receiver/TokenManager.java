/*
 * Keeps one process-wide instance that refreshes the signed-in account's token through XNManager.
 * A requested refresh runs whenever someone is signed in; an automatic one is skipped until expiry
 * falls within the window, and failures reach the listener when one is given.
 */
package palm.id.auth.receiver;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

import android.content.Context;

/**
 * Refreshes the signed-in account's token, on request or when it is about to expire.
 */
public class TokenManager {
    // An automatic refresh runs only within this time of the token's expiry.
    public static final long AUTO_REFRESH_WINDOW_MS = 30 * 60 * 1000L;

    private static volatile TokenManager sInstance;
    private final Context context;
    public PalmAuthParam authParam;

    private TokenManager(Context context) {
        // Keeps the application context so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked locking on a volatile field; only the first call's context is used.
     */
    public static TokenManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TokenManager.class) {
                if (sInstance == null) {
                    sInstance = new TokenManager(context);
                }
            }
        }
        return sInstance;
    }

    public void refreshToken(PalmID.IPalmApiListener<String> listener, boolean auto) {
        XNManager manager = XNManager.getInstance();
        if (!manager.isLogged(context)) {
            if (listener != null) {
                listener.onFailure(40105, "palm id not login");
            }
            return;
        }
        // With expiry 40 minutes away, 40 > 30 and the call returns; at 20 minutes, or already
        // expired with a negative gap, the refresh goes ahead.
        if (auto && manager.getTokenExpiredTs(context) - System.currentTimeMillis() > AUTO_REFRESH_WINDOW_MS) {
            return;
        }
        // A false return means the refresh could not start, reported with a fixed code.
        if (!manager.refreshToken(context, manager.getToken(), listener) && listener != null) {
            listener.onFailure(40102, "refresh token failed");
        }
    }
}
