/*
 * Base class for the Robolectric tests. Before each test it clears the singletons the SDK keeps in
 * static fields, starts a fresh MockWebServer and puts the server's root URL in the
 * locatme.apiRoot system property. After each test it shuts the server down. Helpers let a test
 * wait for a request by path, build a rules document aimed at the server, and run the main looper,
 * where Robolectric runs posted tasks only when idled.
 */
package fr.zalteno.locatme;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fr.zalteno.locatme.internal.AppLog;
import fr.zalteno.locatme.internal.CollectorManager;
import fr.zalteno.locatme.internal.Configuration;
import fr.zalteno.locatme.internal.DataSender;
import fr.zalteno.locatme.internal.DeviceState;
import fr.zalteno.locatme.internal.RulesManager;
import fr.zalteno.locatme.internal.RulesUpdater;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Puts the SDK's singletons back in their first state, and points the SDK at a MockWebServer
 * that answers each path from {@link #routes} (404 otherwise).
 */
public abstract class SdkTestBase {
    protected final MockWebServer server = new MockWebServer();
    protected final Map<String, MockResponse> routes = new HashMap<>();
    protected android.app.Application app;

    @Before
    public void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Locatme and AppLog keep sInstance private, so reflection clears them; the other
        // singletons below are reachable and are set directly.
        for (Class<?> type : new Class<?>[] {Locatme.class, AppLog.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        DeviceState.sManager = null;
        Configuration.sManager = null;
        RulesManager.sInstance = null;
        CollectorManager.sInstance = null;
        RulesUpdater.sInstance = null;
        DataSender.sInstance = null;

        // The dispatcher looks up routes on every request, so a test can change an answer between
        // calls.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // encodedPath leaves out the query string, so a request such as /rules?deviceId=…
                // matches the /rules route.
                MockResponse response = routes.get(request.getRequestUrl().encodedPath());
                return null != response ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Set after start, so the port is known; server.url("/") ends with a slash, which the
        // SDK's concatenated paths need.
        System.setProperty("locatme.apiRoot", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The next request to that path, skipping the others; null after 10 s. */
    protected RecordedRequest takeRequest(String path) throws InterruptedException {
        // Requests to other paths are taken from the queue and dropped, so a later call cannot
        // find them; a 10 s gap with no request ends the loop with null.
        for (RecordedRequest request; null != (request = server.takeRequest(10, TimeUnit.SECONDS)); ) {
            if (path.equals(request.getRequestUrl().encodedPath())) {
                return request;
            }
        }
        return null;
    }

    /** A rules document whose sdkConfig points at the server. */
    protected JSONObject rulesDocument(String version, String rules) throws Exception {
        // dataCollectionAPI and userManagementAPI point back at this server, so data posts reach
        // /data and survey calls reach the server root.
        JSONObject sdkConfig = new JSONObject()
                .put("dataCollectionAPI", server.url("/data").toString())
                .put("siteAppCode", "site-1")
                .put("userManagementAPI", server.url("/").toString())
                .put("vendorClientId", "vc")
                .put("vendorSecretKey", "vs");
        // rules appears twice: inside configuration, as an object holding sdkConfig, and at the
        // top level, as the array RulesStorage parses. The array text is parsed with JSONArray, so
        // tests may pass it in lenient form, as CollectionTest does with unquoted keys.
        return new JSONObject()
                .put("version", version)
                .put("configuration", new JSONObject().put("appKey", "key-1").put("appName", "Demo")
                        .put("rules", new JSONObject().put("sdkConfig", sdkConfig)))
                .put("rules", new JSONArray(rules));
    }

    protected static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Idles the main looper until the check holds (what other threads post to it runs too); fails after 10 s. */
    protected static void idleUntil(Check check) throws Exception {
        // Sleeps 10 ms between rounds so other threads can post, and checks the condition after
        // each idle.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idleMainLooper();
            if (check.holds()) {
                return;
            }
        }
        throw new AssertionError("condition never held");
    }
}
