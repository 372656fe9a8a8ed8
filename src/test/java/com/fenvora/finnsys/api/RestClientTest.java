/*
 * Starts a local `HttpServer` on a free port before each test. It records each request as
 * "path?body" in `hits` and replies `{"code":1}` with 200, or "down" with 500 for paths under
 * /broken. Tests point `RestClient` at it through the session's `COMPANY_WEBSITE` or the vendor
 * origin system property. `Outcome.await` then idles the main looper until one callback has
 * recorded its result.
 */
package com.fenvora.finnsys.api;

import android.app.Application;
import android.os.Looper;

import com.fenvora.finnsys.common.SessionUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** RestClient's routing and GenericCallBackWrapper's three outcomes, against a fixed-reply server. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private HttpServer http;
    private String origin;
    /**
     * Server handler threads add to this list, so adds are synchronized on it.
     */
    private final List<String> hits = new ArrayList<>();
    private Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (hits) {
                hits.add(exchange.getRequestURI().getPath() + "?" + body);
            }
            // The path prefix alone decides between the 200 reply and the 500 reply.
            boolean broken = exchange.getRequestURI().getPath().startsWith("/broken");
            byte[] reply = (broken ? "down" : "{\"code\":1}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(broken ? 500 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        // The origin is built from the port actually bound.
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        http.stop(0);
        // System properties are JVM-wide, so this one is cleared to keep it out of later tests.
        System.clearProperty(RestClient.VENDOR_ORIGIN_PROPERTY);
    }

    @Test
    public void okReplyReachesOnResponseOnMainThreadWithoutNullFields() {
        SessionUtil.saveValueForKey(app, "COMPANY_WEBSITE", origin);
        Map<String, Object> params = new HashMap<>();
        params.put("svc", "home");
        // A null value must be left out of the body, which then holds only `svc=home`.
        params.put("log", null);
        Outcome outcome = new Outcome();
        RestClient.callAdminService(app, params, new GenericCallBackWrapper<>(app, outcome));
        assertEquals("response {\"code\":1} on main", outcome.await());
        assertEquals("/finnsys/app/admin.service.asp?svc=home", hits.get(0));
    }

    @Test
    public void vendorCallsGoToTheConfiguredOrigin() {
        // The origin is set with a trailing slash; the recorded paths below show no doubled slash.
        System.setProperty(RestClient.VENDOR_ORIGIN_PROPERTY, origin + "/");
        Outcome arn = new Outcome();
        RestClient.callWrapper("12345", new GenericCallBackWrapper<>(app, arn));
        arn.await();
        Outcome parent = new Outcome();
        RestClient.callFinnsysParent("master.scheme.php", new HashMap<String, Object>(), new GenericCallBackWrapper<>(app, parent));
        parent.await();
        assertEquals("/wrapper/getArnInfo.php?arn=12345", hits.get(0));
        // Empty params give an empty body after the "?".
        assertEquals("/master.scheme.php?", hits.get(1));
    }

    @Test
    public void httpErrorReachesOnResponseError() {
        // A website under /broken makes the server answer 500.
        SessionUtil.saveValueForKey(app, "COMPANY_WEBSITE", origin + "/broken");
        Outcome outcome = new Outcome();
        RestClient.callAdminService(app, new HashMap<String, Object>(), new GenericCallBackWrapper<>(app, outcome));
        assertEquals("error", outcome.await());
    }

    @Test
    public void refusedConnectionReachesOnFailure() throws Exception {
        int closedPort;
        // Binding a socket and then closing it leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SessionUtil.saveValueForKey(app, "COMPANY_WEBSITE", "http://127.0.0.1:" + closedPort);
        Outcome outcome = new Outcome();
        RestClient.callAdminService(app, new HashMap<String, Object>(), new GenericCallBackWrapper<>(app, outcome));
        assertEquals("failure", outcome.await());
    }

    /** Records which callback ran, and for a reply its body and thread. */
    private static class Outcome implements GenericResponseInterface<String> {
        /**
         * Stays null until a callback runs.
         */
        private String result;

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            // Records whether the reply was delivered on the main looper.
            result = "response " + response.body() + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main");
        }

        @Override
        public void onResponseError() {
            result = "error";
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            result = "failure";
        }

        String await() {
            // Polls for up to 10 seconds, idling the main looper every 20 ms so that callbacks
            // posted to it can run; the test fails if none ran.
            long end = System.currentTimeMillis() + 10000;
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            if (result == null) {
                fail("no callback ran");
            }
            return result;
        }
    }
}
