/*
 * Shows the OAuth authorization page for a pending request in a WebView and turns the redirect
 * back into that request's result. onCreate finds the request by the "auth_request" extra, builds
 * an /oauth/authorize URL from its parameters plus fixed grant and locale fields, and loads it.
 * PalmWebViewClient watches each navigation. A URL starting with the request's redirect URI is
 * parsed into a Bundle and passed to handleResult, which checks the state, sets a result,
 * exception or cancel, and finishes. The PalmID_SDK JavaScript interface stays attached only while
 * the URL's scheme, host and port match the authorize URL.
 */
package com.transsion.palmsdk.ui;

import app.login.http.HttpClient;
import palm.id.auth.bridge.PalmJsBridge;
import palm.id.auth.util.PalmIdHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.transsion.palmsdk.R;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

import java.util.Map;

import org.json.JSONObject;

public class PalmAuthWebActivity extends Activity implements View.OnClickListener {
    public String redirectUri;
    public WebView webView;
    public ProgressBar progressBar;

    public PalmAuthRequest authRequest;
    public String authorizeUrl;
    private PalmJsBridge jsBridge;
    /**
     * Records whether PalmID_SDK is currently registered, so updateJsBridge can report when that
     * changes.
     */
    private boolean jsBridgeAdded;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        String authRequestId = getIntent().getStringExtra("auth_request");
        authRequest = PalmAuthManager.getInstance(this).getAuthRequest(authRequestId);
        // Without a registered request there is nothing to report to, so the activity closes at
        // once. A missing or empty extra ends up here too.
        if (authRequest == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_webview_palm);
        findViewById(R.id.ivClose).setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        Map<String, String> queryMap = authRequest.getAuthParam().toMap();
        queryMap.put("grant_type", "authorization_code");
        queryMap.put("response_type", "code");
        queryMap.put("view", "H5");
        String lang;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lang = getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            lang = getResources().getConfiguration().locale.getLanguage();
        }
        String country;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            country = getResources().getConfiguration().locale.getCountry();
        }
        // The language and region are joined; for example, English in the US gives "en-rUS", while
        // a locale with no country gives just "en".
        if (!TextUtils.isEmpty(country)) {
            lang += "-r" + country;
        }
        queryMap.put("lang", lang);
        queryMap.put("AppSign",authRequest.getAuthParam().getAppSign());
        queryMap.put("AppPackage", authRequest.getAuthParam().getPkgName());
        authorizeUrl = HttpClient.getInstance().getBaseUrl() + "/oauth/authorize?" + PalmIdHelper.buildQuery(queryMap);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("Palm ID");
        redirectUri = authRequest.getAuthParam().getRedirectUri();

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the bridge to work. Saved passwords and form data are turned
        // off for the login page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMinimumFontSize(1);
        webView.setWebViewClient(new PalmWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        jsBridge = new PalmJsBridge(getApplicationContext());
        // The bridge is attached before the first load so the authorize page already has it.
        updateJsBridge(webView, authorizeUrl);
        webView.loadUrl(authorizeUrl);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Cookies are flushed or synced so the web login session persists.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivClose) {
            handleResult(RESULT_CANCELED, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and cancels only when there is no page to go
        // back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            handleResult(RESULT_CANCELED, null);
        }
    }

    /**
     * With RESULT_OK, data must be non-null, because it is read without a check. A code whose
     * state matches the request yields token_info {"auth_code": code}, and a state mismatch yields
     * 40104. TextUtils.equals treats two null states as equal. A Bundle with neither code nor
     * error sets nothing, yet the activity still finishes.
     */
    public final void handleResult(int resultCode, Bundle data) {
        if (resultCode == RESULT_CANCELED) {
            authRequest.onCancel();
        } else {
            if (data.containsKey("code")) {
                String state = data.getString("state");
                if (TextUtils.equals(state, authRequest.getAuthParam().getState())) {
                    String code = data.getString("code");
                    Bundle bundle = new Bundle();
                    try {
                        bundle.putString("token_info", new JSONObject().put("auth_code", code).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    authRequest.setResult(bundle);
                } else {
                    authRequest.setException(40104, "state data error");
                }
            } else if (data.containsKey("error")) {
                String errorSub = data.getString("error");
                String errorMsg = data.getString("error_description");
                // For example, error=access_denied with description "denied" gives
                // "access_denied:denied", and with no description just "access_denied".
                String errMsg = errorSub + (errorMsg == null ? "" : ":" + errorMsg);
                if ("reject".equals(errorSub)) {
                    authRequest.onCancel();
                } else {
                    authRequest.setException(40104, errMsg);
                }
            }
        }
        finish();
    }

    /**
     * Ports are compared as parsed, so an implicit port (-1) does not match an explicit 443, even
     * on the same https host.
     */
    private boolean isAuthorizeOrigin(String url) {
        if (authorizeUrl == null || url == null) {
            return false;
        }
        Uri base = Uri.parse(authorizeUrl);
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getHost() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    /** Returns whether the bridge changed; a change reaches only pages loaded after it. */
    private boolean updateJsBridge(WebView view, String url) {
        boolean wasAdded = jsBridgeAdded;
        jsBridgeAdded = isAuthorizeOrigin(url);
        if (jsBridgeAdded) {
            view.addJavascriptInterface(jsBridge, "PalmID_SDK");
        } else {
            view.removeJavascriptInterface("PalmID_SDK");
        }
        // The caller ignores this in onCreate and shouldOverrideUrlLoading, which run before their
        // page loads.
        return wasAdded != jsBridgeAdded;
    }

    public static int resultCode;

    public class PalmWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A page loaded without shouldOverrideUrlLoading (back, history) is reloaded when
            // the bridge has to change for it.
            if (updateJsBridge(view, url)) {
                view.reload();
            }
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only URLs pointing at the redirect URI carry the authorization result
            if (redirectUri != null && !url.toLowerCase().startsWith(redirectUri.toLowerCase())) {
                updateJsBridge(view, url);
                return super.shouldOverrideUrlLoading(view, url);
            }
            Bundle bundle = PalmIdHelper.parseRedirectBundle(url);
            // A null Bundle means the URL holds no result, so it loads normally after the bridge
            // is updated for it.
            if (bundle == null) {
                updateJsBridge(view, url);
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                handleResult(RESULT_OK, bundle);
            }
            // Returning true stops the WebView from loading the redirect URI itself.
            return true;
        }
    }
}
