/*
 * Drives PalmIdImpl sign-in from the calling app's side and checks what each listener receives.
 * Each test builds a PalmIdImpl with start(param()...), calls authorize, and then answers the
 * request in one of several ways: the stub LoginActivity started by the SDK, the in-memory
 * PalmInitialize.ACCOUNT, a Palm app installed by installPalmApp, or an intent read back with
 * PalmID.parseIntent. Recorder keeps its callbacks as strings in events, in the order they came,
 * and keeps the last result in authResult. Replies that come later are waited for with await,
 * while replies that come at once are asserted straight after the call.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.transsion.xuanniao.account.api.PalmInitialize;
import com.transsion.xuanniao.account.login.view.LoginActivity;
import palm.id.auth.PalmIdImpl;
import palm.id.auth.remote.AuthCallback;
import palm.id.auth.remote.AuthService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Interactive, remote and silent sign-in, and parseIntent. */
public class SignInTest extends PalmTestBase {

    /**
     * The one-element array lets the lambda store the intent, since a lambda can only capture
     * effectively final locals. getNextStartedActivity removes the intent it returns, so each call
     * waits for the start that comes after the one before.
     */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * The "auth_request" extra is the id that the stub LoginActivity uses to find its
     * PalmAuthRequest, so without it signing in or going back would answer nothing. setup() runs
     * onCreate, which builds nameField and signInButton.
     */
    private ActivityController<LoginActivity> openLogin() {
        Intent intent = nextStarted();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getStringExtra("auth_request"));
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /**
     * The listener is added both as a logged listener and as the authorize listener, so one list
     * records both kinds of callback in order.
     */
    @Test
    public void authorizeOpensLoginScreenAndSignsIn() {
        PalmIdImpl palmId = start(param().build());
        Recorder<Object> listener = new Recorder<>();
        palmId.addLoggedListener(listener);
        palmId.authorize(app, listener);
        LoginActivity login = openLogin().get();
        // LoginActivity returns early when the trimmed name is empty, so this click must add no
        // events.
        login.signInButton.performClick();
        assertTrue("an empty name signs nobody in", listener.events.isEmpty());
        login.nameField.setText("ann");
        login.signInButton.performClick();
        // Two events are awaited: the auth success, and after it the logged-state change.
        await(() -> listener.events.size() == 2);
        assertEquals(Arrays.asList("success", "logged true"), listener.events);
        assertEquals(palmId.getToken(), listener.authResult.getAccessToken());
        assertEquals("ann", listener.authResult.getNickName());
    }

    /**
     * When already signed in, authorize answers at once: the result is checked with no await.
     */
    @Test
    public void authorizeAnswersAtOnceOfflineOrSignedIn() {
        PalmIdImpl palmId = start(param().build());
        PalmInitialize.ACCOUNT.signIn("ann");
        Recorder<Object> listener = new Recorder<>();
        palmId.authorize(app, listener);
        assertEquals("ann", listener.authResult.getUserName());
        assertEquals(palmId.getToken(), listener.authResult.getAccessToken());
        goOffline();
        // The listener keeps the first call's authResult. Once offline, the only new event is
        // failure 40103.
        palmId.authorize(app, listener);
        assertEquals(Arrays.asList("success", "failure 40103"), listener.events);
    }

    /**
     * Going back calls onCancel on the pending request, which gives "cancel" and stores no token.
     */
    @Test
    public void backOnLoginScreenCancels() {
        PalmIdImpl palmId = start(param().build());
        Recorder<Object> listener = new Recorder<>();
        palmId.authorize(app, listener);
        openLogin().get().onBackPressed();
        await(() -> !listener.events.isEmpty());
        assertEquals(Arrays.asList("cancel"), listener.events);
        assertNull(palmId.getToken());
    }

    /**
     * With an intent activity set, the result goes into the started intent and not to the
     * listener, so events stay empty until parseIntent reads that intent.
     */
    @Test
    public void intentActivityReceivesResultThatParseIntentReads() {
        PalmIdImpl palmId = start(param().setIntentActivity("com.example.ResultActivity").build());
        PalmInitialize.ACCOUNT.signIn("ann");
        Recorder<Object> listener = new Recorder<>();
        palmId.authorize(app, listener);
        assertTrue(listener.events.isEmpty());
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.ResultActivity", result.getComponent().getClassName());
        PalmID.parseIntent(result, listener);
        assertEquals(palmId.getToken(), listener.authResult.getAccessToken());
        assertEquals("ann", listener.authResult.getNickName());
    }

    /**
     * The expected list shows how parseIntent maps codes: error_code 30000 gives cancel, any other
     * code gives failure with that code, and an intent with no error_code gives failure 0.
     */
    @Test
    public void parseIntentTellsCancelFromFailure() {
        Recorder<Object> listener = new Recorder<>();
        Intent cancel = new Intent().putExtra("error_code", 30000);
        Intent failure = new Intent().putExtra("error_code", 40104).putExtra("error_message", "state data error");
        PalmID.parseIntent(cancel, listener);
        PalmID.parseIntent(failure, listener);
        PalmID.parseIntent(new Intent(), listener);
        assertEquals(Arrays.asList("cancel", "failure 40104", "failure 0"), listener.events);
    }

    /**
     * The listener gets only "success" here because no logged listener is added.
     */
    @Test
    public void authorizeThroughInstalledPalmApp() {
        installPalmApp("com.other.palm");
        PalmIdImpl palmId = start(param().build());
        Recorder<Object> listener = new Recorder<>();
        palmId.authorize(app, listener);
        // The other app's service asks its user to sign in.
        LoginActivity login = openLogin().get();
        login.nameField.setText("bob");
        login.signInButton.performClick();
        await(() -> !listener.events.isEmpty());
        assertEquals(Arrays.asList("success"), listener.events);
        assertEquals("bob", listener.authResult.getUserName());
        assertEquals(listener.authResult.getAccessToken(), palmId.getToken());
        // After the result comes back, at least one service connection has been unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
    }

    /**
     * When the installed Palm app is the host package itself, the test expects failure 40105 and
     * no login screen.
     */
    @Test
    public void hostPalmAppFailureReachesListener() {
        installPalmApp(HOST_PKG);
        PalmIdImpl palmId = start(param().build());
        Recorder<Object> listener = new Recorder<>();
        // The host app signs nobody in for another app: not signed in there is 40105.
        palmId.authorize(app, listener);
        await(() -> !listener.events.isEmpty());
        assertEquals(Arrays.asList("failure 40105"), listener.events);
    }

    /** Another Palm ID app whose service answers every auth request with the given error. */
    private List<Bundle> installFailingPalmApp(int errorCode) {
        // The list records the params Bundle of every auth call, so tests can count the calls and
        // read what the SDK sent.
        List<Bundle> asked = new ArrayList<>();
        installPalmApp("com.lite.palm", new AuthService.AuthServiceStub() {
            @Override
            public void auth(Bundle params, AuthCallback callback) throws RemoteException {
                asked.add(params);
                // An errorCode of 0 makes the call throw RemoteException instead of answering,
                // which stands for a service whose binder broke.
                if (errorCode == 0) {
                    throw new RemoteException("palm id app died");
                }
                Bundle answer = new Bundle();
                answer.putInt("error_code", errorCode);
                callback.onResult(answer);
            }

            @Override
            public void status(Bundle params, AuthCallback callback) {
            }
        });
        return asked;
    }

    /**
     * With a Palm app whose service answers 49999, the SDK asks it once, with an "auth_param"
     * whose appid is "demo-app", and then opens the local login screen. Events stay empty because
     * nobody signs in on that screen.
     */
    @Test
    public void palmAppWithoutAccountModuleFallsBackToLocalFlow() {
        List<Bundle> asked = installFailingPalmApp(49999);
        PalmIdImpl palmId = start(param().build());
        Recorder<Object> listener = new Recorder<>();
        palmId.authorize(app, listener);
        openLogin();
        assertEquals(1, asked.size());
        assertEquals("demo-app", ((PalmAuthParam) asked.get(0).getParcelable("auth_param")).getAppid());
        assertTrue(listener.events.isEmpty());
    }

    /**
     * The first round is cancelled through the other app's login screen. Next, the test installs
     * an app whose auth throws and removes com.other.palm's service. It expects the second
     * authorize to fail with 40102.
     */
    @Test
    public void palmAppCancelOrBrokenBinderReachesListener() {
        installPalmApp("com.other.palm");
        PalmIdImpl palmId = start(param().build());
        Recorder<Object> listener = new Recorder<>();
        palmId.authorize(app, listener);
        openLogin().get().onBackPressed();
        await(() -> !listener.events.isEmpty());
        installFailingPalmApp(0);
        shadowOf(app.getPackageManager()).removeService(new ComponentName("com.other.palm", "com.other.palm.AuthService"));
        palmId.authorize(app, listener);
        await(() -> listener.events.size() == 2);
        assertEquals(Arrays.asList("cancel", "failure 40102"), listener.events);
    }

    /**
     * authorize with a PalmAuthParam starts no screen. It gives failure 40105 when nobody is
     * signed in and success once ACCOUNT is signed in. Offline it fails with 40103 at once, with
     * no await before the assertion.
     */
    @Test
    public void silentAuthorizeUsesSignedInAccount() {
        PalmIdImpl palmId = start(param().build());
        Recorder<Object> listener = new Recorder<>();
        palmId.authorize(param().build(), listener);
        await(() -> !listener.events.isEmpty());
        PalmInitialize.ACCOUNT.signIn("ann");
        palmId.authorize(param().build(), listener);
        await(() -> listener.events.size() == 2);
        goOffline();
        palmId.authorize(param().build(), listener);
        assertEquals(Arrays.asList("failure 40105", "success", "failure 40103"), listener.events);
        // The token and name come from the success event, because failures leave authResult as it
        // was.
        assertEquals(palmId.getToken(), listener.authResult.getAccessToken());
        assertEquals("ann", listener.authResult.getNickName());
    }
}
