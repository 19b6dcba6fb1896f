/*
 * Robolectric tests that start the SDK through PalmTestBase against its loopback server and use it
 * the way an app would. They sign the shared local account in with PalmInitialize.ACCOUNT, send
 * broadcasts, and call listeners and the content provider, then check the recorded events. Each
 * test begins from the fresh SDK that the base class's setup leaves. settle or await runs before
 * any assertion that reads background results.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.login.receiver.AccountChangeReceiver;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.xuanniao.account.api.PalmInitialize;
import com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity;
import com.transsion.xuanniao.account.center.view.PersonInfoActivity;
import com.transsion.xuanniao.account.center.view.UserCenterActivity;
import palm.id.auth.PalmIdImpl;
import palm.id.auth.UninitializedPalmId;
import palm.id.auth.receiver.TimeNetworkReceiver;
import palm.id.auth.store.LinkStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/** The SDK's start, tokens, account state, listeners and logout. */
public class AccountTest extends PalmTestBase {

    @Test
    public void startCachesCloudConfigAndRegistersReceivers() {
        // Before start, instance returns an uninitialized placeholder whose token is null.
        PalmID before = PalmID.instance(app);
        assertTrue(before instanceof UninitializedPalmId);
        assertNull(before.getToken());
        PalmIdImpl palmId = start(param().build());
        assertSame(palmId, PalmID.instance(app));
        assertTrue(palmId.isFullSdk && palmId.isMainProcess);
        // Start's first request is the cloud config POST. The base class answers it with an entry
        // whose configMap {"apps": "tech.palm.id"} ends up cached as JSON under palm_app_array.
        assertTrue(requests.get(0).startsWith("POST /app/cloud/config packageName=com.transsion.palmsdk"));
        assertEquals("{\"apps\":\"tech.palm.id\"}",
                app.getSharedPreferences("palm_config", Context.MODE_PRIVATE).getString("palm_app_array", null));
        List<Class<?>> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers.add(wrapper.getBroadcastReceiver().getClass());
        }
        assertTrue(receivers.contains(AccountChangeReceiver.class) && receivers.contains(TimeNetworkReceiver.class));
    }

    @Test
    public void tokensRefreshOnRequestAndBeforeExpiry() {
        PalmIdImpl palmId = start(param().build());
        Recorder<String> listener = new Recorder<>();
        // Refreshing before anyone signs in fails with 40105. After signIn, the second refresh
        // succeeds with a token different from the one read just before.
        palmId.refreshToken(listener);
        PalmInitialize.ACCOUNT.signIn("ann");
        String first = palmId.getToken();
        assertTrue(palmId.getTokenExpiredTs() > System.currentTimeMillis());
        palmId.refreshToken(listener);
        assertEquals(List.of("failure 40105", "success"), listener.events);
        assertNotEquals(first, listener.result);
        assertEquals(listener.result, palmId.getToken());
        // A time tick while the token is far from expiry leaves it unchanged.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();
        assertEquals(listener.result, palmId.getToken());
        // This provider reports expiry one minute ahead. After a connectivity broadcast the token
        // is expected to differ, so near-expiry tokens get replaced.
        PalmInitialize.LocalAccount expiring = new PalmInitialize.LocalAccount() {
            @Override
            public long getTokenExpiredTs(Context context) {
                return System.currentTimeMillis() + 60_000;
            }
        };
        expiring.signIn("ann");
        XNManager.getInstance().setAccountProvider(expiring);
        String expiringToken = palmId.getToken();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertNotEquals(expiringToken, palmId.getToken());
    }

    @Test
    public void accountStateInMainProcessAndThroughProvider() throws Exception {
        PalmIdImpl palmId = start(param().build());
        Recorder<PalmID.LoginRecord> record = new Recorder<>();
        Recorder<Long> verified = new Recorder<>();
        // With nobody signed in, the login record comes back null.
        palmId.getLoginRecord(record);
        assertNull(record.result);
        PalmInitialize.ACCOUNT.signIn("ann");
        palmId.getLoginRecord(record);
        palmId.getLastVerifyTime(verified);
        // A null listener is accepted without throwing.
        palmId.getLastVerifyTime(null);
        assertEquals("name", record.result.loginType);
        assertEquals(record.result.loginTime, (long) verified.result);
        assertEquals("ann", palmId.getProfile().nickname);
        // Dropping the instances and starting with a ":remote" process name acts as a second
        // process. It is not the main process, yet it sees the same sign-in, profile and token.
        resetInstances();
        PalmIdImpl remote = start(param().setAppProcess("com.transsion.palmsdk:remote").build());
        assertFalse(remote.isMainProcess);
        assertTrue(remote.isLoggedIn());
        assertEquals("ann", remote.getProfile().username);
        assertEquals(palmId.getToken(), remote.getToken());
        // Logging out from the non-main process without force fails with 40106.
        assertEquals(List.of("failure 40106"), logout(remote, false));
    }

    @Test
    public void changeBroadcastsReachListeners() {
        PalmIdImpl palmId = start(param().build());
        PalmInitialize.ACCOUNT.signIn("ann");
        Recorder<Object> listener = new Recorder<>();
        // The same Recorder receives both profile and logged events, so their order in one list
        // can be checked.
        palmId.addProfileListener(listener);
        palmId.addLoggedListener(listener);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // The first change broadcast yields only "profile ann", because the logged state has not
        // changed. The second broadcast, sent after the profile listener is removed, adds nothing.
        broadcasts.sendBroadcast(new Intent("intent.action.PALM_ID_CHANGE"));
        settle();
        palmId.removeProfileListener(listener);
        broadcasts.sendBroadcast(new Intent("intent.action.PALM_ID_CHANGE"));
        settle();
        // A linked_id that no longer matches the signed-in account makes the next change broadcast
        // report "logged false".
        LinkStore.getInstance(app).storage.saveString("linked_id", "another-account");
        broadcasts.sendBroadcast(new Intent("intent.action.PALM_ID_CHANGE"));
        settle();
        assertEquals(List.of("profile ann", "logged false"), listener.events);
    }

    /**
     * A null force calls the one-argument logout; otherwise the overload taking the flag is used.
     */
    private List<String> logout(PalmIdImpl palmId, Boolean force) {
        Recorder<Boolean> listener = new Recorder<>();
        if (force == null) {
            palmId.logout(listener);
        } else {
            palmId.logout(force, listener);
        }
        settle();
        return listener.events;
    }

    @Test
    public void logoutSignsOutAndClearsLink() {
        PalmIdImpl palmId = start(param().build());
        // Logout succeeds even with nobody signed in.
        assertEquals(List.of("success"), logout(palmId, null));
        PalmInitialize.ACCOUNT.signIn("ann");
        LinkStore.getInstance(app).storage.saveString("linked_id", "linked");
        assertEquals(List.of("success"), logout(palmId, null));
        assertFalse(palmId.isLoggedIn());
        // After logout, the link id is stored as the empty string, not removed.
        assertEquals("", LinkStore.getInstance(app).storage.loadString("linked_id"));
    }

    @Test
    public void logoutOfflineOrFailed() {
        PalmIdImpl palmId = start(param().build());
        PalmInitialize.ACCOUNT.signIn("ann");
        goOffline();
        // Offline, a logout without force fails with 40103 and keeps the account signed in.
        assertEquals(List.of("failure 40103"), logout(palmId, false));
        assertTrue(palmId.isLoggedIn());
        Recorder<Boolean> listener = new Recorder<>();
        // The receiver's pending listener is set directly. A local SILENT_LOGOUT broadcast
        // carrying error_code 40102 should then reach it as that failure.
        palmId.authReceiver.pendingListener = listener;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("intent.action.SILENT_LOGOUT").putExtra("error_code", 40102));
        settle();
        assertEquals(List.of("failure 40102"), listener.events);
        // Forced logout succeeds while the device is still offline.
        assertEquals(List.of("success"), logout(palmId, true));
        assertFalse(palmId.isLoggedIn());
    }

    @Test
    public void accountScreensOpen() {
        PalmIdImpl palmId = start(param().build());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With a null activity, neither call starts anything.
        palmId.openPalmCenter(null, null);
        palmId.showBindPhoneDialog(null);
        assertNull(shadowOf(app).getNextStartedActivity());
        palmId.openPalmCenter(activity, null);
        assertEquals(UserCenterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        palmId.openUserProfile(activity, null);
        assertEquals(PersonInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        palmId.showBindPhoneDialog(activity);
        assertEquals(BindingPhoneActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        palmId.openBindingPhone(activity, null);
        // The binding screen is started for a result with request code 200.
        assertEquals(200, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    private String query(String path) {
        // Reads the first column of the first row for a provider path; try-with-resources closes
        // the cursor.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.transsion.palmsdk.PalmAccProvider/" + path), null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void providerAnswersAndStores() {
        start(param().build());
        // Status is "0" before a token is inserted and "1" after. The inserted aToken also becomes
        // XNManager's token.
        assertEquals("0", query("status"));
        ContentValues token = new ContentValues();
        token.put("aToken", "access");
        token.put("rToken", "refresh");
        app.getContentResolver().insert(Uri.parse("content://com.transsion.palmsdk.PalmAccProvider/token"), token);
        assertEquals("1", query("status"));
        assertEquals("access", query("token"));
        assertEquals("access", XNManager.getInstance().getToken());
        PalmInitialize.ACCOUNT.signIn("ann");
        assertTrue(query("profile").contains("\"nickname\":\"ann\""));
        ContentValues linked = new ContentValues();
        linked.put("linkedPkg", HOST_PKG);
        linked.put("linkedId", "42");
        linked.put("linkedBd", "bd");
        // The linkedPkg, linkedId and linkedBd values land in LinkStore as linked_pkg, linked_id
        // and linked_bd.
        app.getContentResolver().insert(Uri.parse("content://com.transsion.palmsdk.PalmAccProvider/linked"), linked);
        LinkStore.Storage storage = LinkStore.getInstance(app).storage;
        assertEquals(List.of(HOST_PKG, "42", "bd"),
                List.of(storage.loadString("linked_pkg"), storage.loadString("linked_id"), storage.loadString("linked_bd")));
    }
}
