/*
 * Each test gets a loopback HttpServer on a free port, with gslb.domain pointing at it. The server
 * answers with canned responses by path and logs every request. SDK singletons are then cleared by
 * reflection and the local account signed out. Helpers start the SDK, take the device offline,
 * fake installed host apps, and pump the main looper and the SDK executor until quiet. Recorder
 * turns every listener callback into one text event.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.login.http.HttpClient;
import com.sun.net.httpserver.HttpServer;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.auth.PalmAuthService;
import com.transsion.palmsdk.data.PalmAuthResult;
import com.transsion.xuanniao.account.api.PalmInitialize;
import palm.id.auth.PalmIdImpl;
import palm.id.auth.receiver.TokenManager;
import palm.id.auth.util.TaskExecutor;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each test from a clean SDK: Robolectric keeps static singletons between tests, and the
 * SDK's server is a loopback HttpServer reached through "gslb.domain".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PalmTestBase {
    protected static final String HOST_PKG = "tech.palm.id";
    protected Application app;
    protected HttpServer server;
    // path -> {status, body, Location}
    protected final Map<String, String[]> responses = new HashMap<>();
    /**
     * Copy-on-write because the server's handler thread appends while the test thread reads.
     */
    protected final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back below to build gslb.domain.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A missing header is logged as "null", and a GET shows an empty body between two
            // spaces.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body
                    + " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
                    + " client=" + exchange.getRequestHeaders().getFirst("Client-ID"));
            // Paths without a canned answer get 404 with body "{}".
            String[] response = responses.getOrDefault(exchange.getRequestURI().getPath(), new String[]{"404", "{}", null});
            if (response[2] != null) {
                exchange.getResponseHeaders().add("Location", response[2]);
            }
            byte[] bytes = response[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(response[0]), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("gslb.domain", "http://127.0.0.1:" + server.getAddress().getPort());
        // Every test starts with this cloud config answer, since start posts to it first.
        responses.put("/app/cloud/config", new String[]{"200",
                "{\"cloudClientConfigs\":[{\"type\":3,\"configMap\":{}},{\"type\":17,\"configMap\":{\"apps\":\"tech.palm.id\"}}]}", null});

        // LocalBroadcastManager is cleared too, so receivers registered by an earlier test cannot
        // hear this test's broadcasts.
        resetInstances();
        setStatic(PalmAuthManager.class, "sPalmAuthManager", null);
        setStatic(TokenManager.class, "sInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        HttpClient.instance = null;
        // Server mode and account provider are restored so a change made in one test does not
        // carry into the next.
        PalmConstants.SERVER_MODE = PalmID.SERVER_ONLINE;
        XNManager.getInstance().setAccountProvider(PalmInitialize.ACCOUNT);
        PalmInitialize.ACCOUNT.silentLogout(app, false);
    }

    @After
    public void stopServer() {
        // Settling first lets background tasks finish against a live server before it stops.
        settle();
        server.stop(0);
        System.clearProperty("gslb.domain");
    }

    /** Forgets the SDK instances, as a new process would. */
    protected static void resetInstances() throws Exception {
        // Clearing the instance map and app context makes the next createInstance build anew.
        // Tests also call this mid-way to act as a fresh process.
        Field instances = PalmID.class.getDeclaredField("sInstanceMap");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        setStatic(PalmID.class, "sAppContext", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static PalmAuthParam.Builder param() {
        return new PalmAuthParam.Builder().setAppid("demo-app").setRedirectUri("palmdemo://auth");
    }

    /** Starts the SDK as an app does and waits for its background start to finish. */
    protected PalmIdImpl start(PalmAuthParam param) {
        PalmIdImpl palmId = (PalmIdImpl) PalmID.createInstance(app, param);
        settle();
        return palmId;
    }

    protected void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper and the SDK's background tasks until both stay idle. */
    protected void settle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) TaskExecutor.getInstance().executor;
        // Runs at most 3000 rounds of about 10 ms each, roughly 30 s. It ends once five rounds in
        // a row see no active executor thread and an idle main looper. A busy round resets the
        // count to 0, because a task that just finished may have posted more work.
        for (int i = 0, idle = 0; i < 3000 && idle < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean quiet = executor.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            idle = quiet ? idle + 1 : 0;
            sleep();
        }
    }

    protected void await(BooleanSupplier condition) {
        // Polls up to 3000 times, idling the main looper and waiting about 10 ms each time, then
        // fails the test.
        for (int i = 0; i < 3000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        fail("condition not met in time");
    }

    // Robolectric turns Thread.sleep into a step of its own clock; this waits for real.
    private static void sleep() {
        try {
            // The latch is never counted down, so each call simply waits 10 ms.
            new CountDownLatch(1).await(10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Installs another app whose Palm ID auth service is served by this app's PalmAuthService. */
    protected PalmAuthService installPalmApp(String pkg) {
        PalmAuthService service = Robolectric.buildService(PalmAuthService.class).create().get();
        installPalmApp(pkg, service.onBind(null));
        return service;
    }

    protected void installPalmApp(String pkg, IBinder binder) {
        // The service component, with a PALM_ACCOUNT_AUTH filter, makes queryIntentServices find
        // pkg. Binding that action with pkg set returns the given binder.
        ComponentName component = new ComponentName(pkg, pkg + ".AuthService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter("intent.action.PALM_ACCOUNT_AUTH"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("intent.action.PALM_ACCOUNT_AUTH").setPackage(pkg), component, binder);
    }

    /** Records what reaches each kind of SDK listener, one line an event. */
    public static class Recorder<T> implements PalmID.IPalmAuthListener, PalmID.IPalmApiListener<T>,
            PalmID.IPalmStatusListener, PalmID.IPalmLoggedListener, PalmID.IPalmProfileListener {
        /**
         * Copy-on-write because callbacks may arrive on SDK threads while the test reads.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public volatile PalmAuthResult authResult;
        /**
         * Volatile so a value set on another thread is seen by the test thread.
         */
        public volatile T result;

        @Override
        public void onSuccess(PalmAuthResult result) {
            authResult = result;
            events.add("success");
        }

        @Override
        public void onSuccess(T result) {
            this.result = result;
            events.add("success");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        @Override
        public void onFailure(int code, String message) {
            // Only the code is recorded; the message is dropped.
            events.add("failure " + code);
        }

        @Override
        public void onSignIn(int type, String verifyCode) {
            events.add("signIn " + verifyCode);
        }

        @Override
        public void onSignOut(int cause) {
            events.add("signOut " + cause);
        }

        @Override
        public void onChanged(boolean login) {
            events.add("logged " + login);
        }

        @Override
        public void onChanged(PalmID.Profile profile) {
            events.add("profile " + profile.nickname);
        }
    }
}
