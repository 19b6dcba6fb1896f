/*
 * Tests status exchange with the host package tech.palm.id, which installPalmApp serves with this
 * app's own PalmAuthService over a shadowed binding. Because both sides share
 * PalmInitialize.ACCOUNT, signing in locally also changes what the host reports. Covered here are
 * the status listener, the start and change checks that sign out when the host's account differs
 * from the stored link, and the service's status and auth answers.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.palmsdk.auth.PalmAuthService;
import com.transsion.xuanniao.account.api.PalmInitialize;
import palm.id.auth.PalmIdImpl;
import palm.id.auth.remote.AuthCallback;
import palm.id.auth.remote.AuthService;
import palm.id.auth.store.LinkStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The Palm ID app's status, the linked-account check and the auth service. */
public class PalmAppStatusTest extends PalmTestBase {
    /**
     * The logged id the tests expect for "ann": the decimal string of "xn-ann".hashCode().
     */
    private static final String ANN_ID = String.valueOf("xn-ann".hashCode());

    @Test
    public void listenReportsHostStatusAndLaterChanges() {
        installPalmApp(HOST_PKG);
        PalmIdImpl palmId = start(param().build());
        Recorder<Object> listener = new Recorder<>();
        palmId.listenPalmAppStatus(listener);
        // The first event reports sign-out cause -102. After sign-in and a local SIGN_IN
        // broadcast, a second event carries ann's id.
        await(() -> listener.events.size() == 1);
        PalmInitialize.ACCOUNT.signIn("ann");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("intent.action.inner.SIGN_IN"));
        await(() -> listener.events.size() == 2);
        assertEquals(List.of("signOut -102", "signIn " + ANN_ID), listener.events);
    }

    @Test
    public void listenWithoutBindOrOutsideMainProcess() throws Exception {
        installPalmApp(HOST_PKG);
        // The auth action is made unbindable, so the listener hears sign-out cause -109 at once.
        shadowOf(app).declareActionUnbindable("intent.action.PALM_ACCOUNT_AUTH");
        Recorder<Object> listener = new Recorder<>();
        start(param().build()).listenPalmAppStatus(listener);
        assertEquals(List.of("signOut -109"), listener.events);
        resetInstances();
        // The same listener is reused. Still one event means nothing is reported outside the main
        // process.
        start(param().setAppProcess("com.transsion.palmsdk:other").build()).listenPalmAppStatus(listener);
        settle();
        assertEquals(1, listener.events.size());
    }

    /**
     * Writes only the package and id; linked_bd is left as it was.
     */
    private void link(String linkedId) {
        LinkStore.getInstance(app).storage.saveString("linked_pkg", HOST_PKG);
        LinkStore.getInstance(app).storage.saveString("linked_id", linkedId);
    }

    @Test
    public void startSignsOutWhenHostHasAnotherAccount() {
        installPalmApp(HOST_PKG);
        PalmInitialize.ACCOUNT.signIn("ann");
        link("other-account");
        // With setBindTransID on, start compares the host's account with the stored link. The host
        // reports ann's id, not "other-account", so the SDK signs out and sets linked_id to "".
        PalmIdImpl palmId = start(param().setBindTransID(true).build());
        await(() -> !palmId.isLoggedIn());
        assertEquals("", LinkStore.getInstance(app).storage.loadString("linked_id"));
    }

    @Test
    public void palmIdChangeChecksLinkedAccount() {
        installPalmApp(HOST_PKG);
        PalmInitialize.ACCOUNT.signIn("ann");
        link(ANN_ID);
        PalmIdImpl palmId = start(param().setBindTransID(true).build());
        assertTrue(palmId.isLoggedIn());
        Recorder<Object> listener = new Recorder<>();
        palmId.addLoggedListener(listener);
        // The Palm ID app now holds another account.
        PalmInitialize.ACCOUNT.signIn("bob");
        // A system-wide change broadcast with is_local false triggers the check. After bob signs
        // in, the host's id no longer equals the linked ANN_ID.
        app.sendBroadcast(new Intent("intent.action.PALM_ID_CHANGE").putExtra("is_local", false));
        await(() -> !listener.events.isEmpty());
        assertEquals(List.of("logged false"), listener.events);
        assertFalse(palmId.isLoggedIn());
    }

    /**
     * The tests read the first answer right after the call, so they rely on the service answering
     * before it returns.
     */
    private List<Bundle> ask(PalmAuthService service, boolean status) throws Exception {
        List<Bundle> answers = new ArrayList<>();
        Bundle params = new Bundle();
        params.putParcelable("auth_param", param().build());
        AuthCallback callback = new AuthCallback.AuthCallbackStub() {
            @Override
            public void onResult(Bundle result) {
                answers.add(result);
            }

            @Override
            public void onCancel() {
            }
        };
        AuthService binder = AuthService.AuthServiceStub.asInterface(service.onBind(null));
        if (status) {
            binder.status(params, callback);
        } else {
            binder.auth(params, callback);
        }
        return answers;
    }

    @Test
    public void serviceAnswersStatusAndAuth() throws Exception {
        PalmAuthService service = installPalmApp(HOST_PKG);
        // Not started: this app has no account module to sign anybody in with.
        assertEquals(49999, ask(service, false).get(0).getInt("error_code"));
        start(param().build());
        // Once started, status with nobody signed in is -102. After sign-in it carries ann's
        // logged_id and user_info JSON with nickName "ann".
        assertEquals(-102, ask(service, true).get(0).getInt("status"));
        PalmInitialize.ACCOUNT.signIn("ann");
        Bundle status = ask(service, true).get(0);
        assertEquals(ANN_ID, status.getString("logged_id"));
        assertEquals("ann", new JSONObject(status.getString("user_info")).getString("nickName"));
    }
}
