/*
 * Static helpers shared by the SDK's auth code. They turn redirect URLs and parameter maps to and
 * from query form, check connectivity, and choose which installed app's auth service to bind. The
 * parsing and encoding helpers catch their own exceptions and log them through the shared logger.
 * Callers therefore get null or a partial string instead of an exception.
 */
package palm.id.auth.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PalmIdHelper {
    public static final Logger logger = new Logger();

    public static class Logger {
        /**
         * String.valueOf logs a null message as the text "null".
         */
        public void d(String msg) {
            Log.d("PalmSDK", String.valueOf(msg));
        }

        public void e(String msg) {
            Log.e("PalmSDK", String.valueOf(msg));
        }
    }

    /**
     * The query parameters of a redirect, or null when it carries no result.
     */
    public static Bundle parseRedirectBundle(String url) {
        try {
            Uri uri = Uri.parse(url);
            Bundle bundle = new Bundle();
            for (String name : uri.getQueryParameterNames()) {
                bundle.putString(name, uri.getQueryParameter(name));
            }
            if (bundle.containsKey("code") || bundle.containsKey("error") || bundle.containsKey("errorCode")) {
                return bundle;
            }
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
        }
        return null;
    }

    public static String buildQuery(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Entries with a null value are dropped, not sent empty: {a: null, b: "1"} gives
                // "b=1".
                if (entry.getValue() == null) {
                    continue;
                }
                // The separator goes before every written pair except the first, so a skipped null
                // never leaves a stray "&".
                if (builder.length() > 0) {
                    builder.append("&");
                }
                // Keys and values are both encoded, so {"a": "1&b=2"} becomes "a=1%26b%3D2" rather
                // than two parameters. An encoding exception ends the loop, and the text built so
                // far is returned.
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
        }
        return builder.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no active network, so the method returns false
        // instead of throwing.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Form data of the cloud config request.
     */
    public static Map<String, Object> buildParams(Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put("packageName", context.getPackageName());
        params.put("version", "2.0.0.06");
        return params;
    }

    /**
     * The bind intent for another app's Palm ID auth service, the host app first; null when none is
     * installed.
     */
    public static Intent findPalmIntent(Context context, boolean hostOnly) {
        // This app's own service is skipped. The host package tech.palm.id wins as soon as it is
        // seen; otherwise, unless hostOnly is set, the first other package is kept. For example,
        // [other.a, tech.palm.id] picks tech.palm.id, and [other.a] picks other.a, or null when
        // hostOnly is set.
        Intent query = new Intent("intent.action.PALM_ACCOUNT_AUTH");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        String found = null;
        for (ResolveInfo info : services) {
            String pkg = info.serviceInfo.packageName;
            if (pkg.equals(context.getPackageName())) {
                continue;
            }
            if ("tech.palm.id".equals(pkg)) {
                found = pkg;
                break;
            }
            if (!hostOnly && found == null) {
                found = pkg;
            }
        }
        if (found == null) {
            return null;
        }
        // host_mode is true only when the chosen package is the host package.
        return query.setPackage(found).putExtra("host_mode", "tech.palm.id".equals(found));
    }
}
