/*
 * Tests the authorize page this app shows when another app calls its auth service. Setup signs
 * "ann" in and calls auth with a different appid and redirect URI. It then builds
 * PalmAuthWebActivity from the intent that call started. Each test feeds URLs to the page's
 * WebViewClient and checks what reached the caller's callback: "code …", "failure <code>" or
 * "cancel".
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.transsion.palmsdk.data.PalmAuthResult;
import com.transsion.palmsdk.ui.PalmAuthWebActivity;
import com.transsion.xuanniao.account.api.PalmInitialize;
import palm.id.auth.remote.AuthCallback;
import palm.id.auth.remote.AuthService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A signed-in app serving another app's request shows the authorize page. */
public class ConsentPageTest extends PalmTestBase {
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private PalmAuthParam param;
    private PalmAuthWebActivity page;

    @Before
    public void openPage() throws Exception {
        start(param().build());
        PalmInitialize.ACCOUNT.signIn("ann");
        param = param().setAppid("other-app").setRedirectUri("otherapp://auth").build();
        Bundle params = new Bundle();
        params.putParcelable("auth_param", param);
        // The binder of the fake "com.other.palm" install is this app's PalmAuthService, so
        // asInterface gives a client that calls auth directly.
        AuthService service = AuthService.AuthServiceStub.asInterface(installPalmApp("com.other.palm").onBind(null));
        service.auth(params, new AuthCallback.AuthCallbackStub() {
            @Override
            public void onResult(Bundle result) {
                // A result with token_info counts as success and is reduced to its auth code; any
                // other result is recorded by its error_code.
                answers.add(result.containsKey("token_info") ? "code " + new PalmAuthResult(result).getAuthCode()
                        : "failure " + result.getInt("error_code"));
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("intent.action.PALM_ID_AUTH", intent.getAction());
        page = Robolectric.buildActivity(PalmAuthWebActivity.class, intent).setup().get();
    }

    private boolean redirect(String query) {
        // Returns whether the client took over loading the URL, which is built under the
        // requester's redirect URI.
        return shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "otherapp://auth?" + query);
    }

    @Test
    public void codeWithRequestStateAnswersAuthCode() {
        String loaded = shadowOf(page.webView).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(System.getProperty("gslb.domain") + "/oauth/authorize?"));
        assertTrue(loaded, loaded.contains("client_id=other-app") && loaded.contains("state=" + param.getState()));
        WebView view = page.webView;
        // A URL outside the redirect URI returns false, so the WebView loads it itself.
        assertEquals(false, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.invalid/help"));
        // The code is accepted only together with the param's own state. The answer is then sent
        // and the page finishes.
        assertTrue(redirect("code=c0de&state=" + param.getState()));
        assertEquals(List.of("code c0de"), answers);
        assertTrue(page.isFinishing());
    }

    @Test
    public void foreignPageFromHistoryIsReloadedWithoutBridge() {
        WebView view = page.webView;
        assertNotNull(shadowOf(view).getJavascriptInterface("PalmID_SDK"));
        // After two page starts on a foreign URL, the "PalmID_SDK" bridge is expected to be gone
        // and exactly one reload issued.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://example.invalid/help", null);
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://example.invalid/help", null);
        assertNull(shadowOf(view).getJavascriptInterface("PalmID_SDK"));
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void otherStateOrErrorFails() {
        // A state that doesn't match and a server error both fail with 40104.
        redirect("code=c0de&state=forged");
        redirect("error=server_error&error_description=down");
        assertEquals(List.of("failure 40104", "failure 40104"), answers);
    }

    @Test
    public void rejectCloseAndBackCancel() {
        // error=reject, the close button and back each count as a cancel.
        redirect("error=reject");
        page.findViewById(R.id.ivClose).performClick();
        page.onBackPressed();
        assertEquals(List.of("cancel", "cancel", "cancel"), answers);
    }

    @Test
    public void unknownRequestClosesPage() {
        // An auth_request value with no pending request behind it finishes the page already in
        // onCreate.
        Intent intent = new Intent("intent.action.PALM_ID_AUTH").putExtra("auth_request", "gone");
        assertTrue(Robolectric.buildActivity(PalmAuthWebActivity.class, intent).create().get().isFinishing());
    }
}
