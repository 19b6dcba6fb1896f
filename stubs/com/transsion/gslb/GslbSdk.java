// Stand-in for the GSLB server-selection SDK (not served by any registry). getDomain keeps the
// given URL, or returns the system property "gslb.domain" when it is set: the setting that points
// the SDK at a server on this machine.
package com.transsion.gslb;

import android.content.Context;
import android.text.TextUtils;

public class GslbSdk {
    public interface InitListener {
        void onInitFinished(String[] domains);
    }

    public static void init(Context context, String[] domains, InitListener listener) {
        if (listener != null) {
            listener.onInitFinished(domains);
        }
    }

    public static String getDomain(String url, boolean useCache) {
        String domain = System.getProperty("gslb.domain");
        return TextUtils.isEmpty(domain) ? url : domain;
    }
}
