package palm.id.auth.bridge;

import android.content.Context;

/**
 * The object the authorize page sees as "PalmID_SDK"; it exposes no method to the page.
 */
public class PalmJsBridge {
    /**
     * Stored exactly as given; no application context is taken here.
     */
    public final Context context;

    public PalmJsBridge(Context context) {
        this.context = context;
    }
}
