// Stand-in for the Athena analytics SDK's start (not served by any registry): it only logs.
package com.transsion.ga;

import android.content.Context;
import android.util.Log;

public class AthenaAnalytics {
    public static void init(Context context, String channel, int tid, boolean debug) {
        Log.d("Athena", "init " + context.getPackageName() + " tid = " + tid);
    }
}
