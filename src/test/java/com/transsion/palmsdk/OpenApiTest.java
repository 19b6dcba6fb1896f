/*
 * Tests callOpenApi against PalmTestBase's loopback server, which answers by path and logs each
 * request as "METHOD uri body auth=… client=…". Setup clears the cloud-config request, so requests
 * holds only this test's calls. call blocks until the shared listener records one more event.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import palm.id.auth.PalmIdImpl;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** callOpenApi through HttpClient against a loopback server. */
public class OpenApiTest extends PalmTestBase {
    private PalmIdImpl palmId;
    private final Recorder<String> listener = new Recorder<>();

    @Before
    public void startSdk() {
        palmId = start(param().build());
        requests.clear();
    }

    private void call(String path, Map<String, Object> params) {
        // Counting events first lets each call wait for its own answer even though the listener is
        // shared across calls.
        int before = listener.events.size();
        palmId.callOpenApi(path, "tok", params, listener);
        await(() -> listener.events.size() > before);
    }

    @Test
    public void getWithoutParamsPostWithParams() {
        responses.put("/open/user", new String[]{"200", "{\"name\":\"ann\"}", null});
        call("/open/user", Map.of());
        assertEquals("{\"name\":\"ann\"}", listener.result);
        call("/open/user", Map.of("a", "1&b=2"));
        // Empty params give a GET with an empty body, hence the double space; non-empty params
        // give a form-encoded POST. Both carry the Bearer token and the appid as Client-ID.
        assertEquals(List.of("GET /open/user  auth=Bearer tok client=demo-app",
                "POST /open/user a=1%26b%3D2 auth=Bearer tok client=demo-app"), requests);
        assertEquals(List.of("success", "success"), listener.events);
    }

    @Test
    public void errorBodyGivesCodeAndMessage() {
        responses.put("/open/denied", new String[]{"403", "{\"code\":41001,\"message\":\"denied\"}", null});
        responses.put("/open/broken", new String[]{"500", "oops", null});
        call("/open/denied", Map.of());
        call("/open/broken", Map.of("a", "1"));
        // A JSON error body supplies its own code. A non-JSON body falls back to the HTTP status,
        // here 500.
        assertEquals(List.of("failure 41001", "failure 500"), listener.events);
    }

    @Test
    public void redirectCarriesCodeOrError() throws Exception {
        // Each 302 carries a Location. A code redirect succeeds with its query as JSON, errorCode
        // becomes the failure code, and a URL with no result keys fails with 40104.
        responses.put("/open/code", new String[]{"302", "", "palmdemo://auth?code=abc&state=s1"});
        responses.put("/open/error", new String[]{"302", "", "palmdemo://auth?errorCode=40011&error_description=no"});
        responses.put("/open/nowhere", new String[]{"302", "", "palmdemo://auth?x=1"});
        call("/open/code", Map.of());
        JSONObject json = new JSONObject(listener.result);
        assertEquals("abc", json.getString("code"));
        assertEquals("s1", json.getString("state"));
        call("/open/error", Map.of("a", "1"));
        call("/open/nowhere", Map.of());
        assertEquals(List.of("success", "failure 40011", "failure 40104"), listener.events);
    }

    @Test
    public void invalidArgumentsOrOfflineFailAtOnce() {
        palmId.callOpenApi("", "tok", Map.of(), listener);
        palmId.callOpenApi("/open/user", null, Map.of(), listener);
        goOffline();
        palmId.callOpenApi("/open/user", "tok", Map.of(), listener);
        assertEquals(List.of("failure 40101", "failure 40101", "failure 40103"), listener.events);
        // Bad arguments and being offline both fail before any request is sent.
        assertTrue(requests.isEmpty());
    }
}
