/*
 * Robolectric tests of the public Locatme entry points against the mock server set up by
 * SdkTestBase. They cover the foreground service and the permission activity, starting on boot,
 * the log mail, configure with accepted and refused keys, and survey listing and status updates.
 * Callback results arrive on other threads and reach the test thread through a blocking queue.
 * Each test adds its routes before the call that needs them.
 */
package fr.zalteno.locatme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import fr.zalteno.locatme.internal.AppLog;
import fr.zalteno.locatme.internal.DeviceIdentifier;
import fr.zalteno.locatme.internal.RulesStorage;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocatmeTest extends SdkTestBase {

    /**
     * Shared by configure and the survey callbacks; each entry holds the callback's value and
     * response, in that order.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

    private Object[] configure(String key) throws Exception {
        Locatme.configure(app, key, "fr", false, (value, response) -> results.add(new Object[] {value, response}));
        // Waits up to 10 s; poll returns null on timeout, so a test indexing the result then fails
        // instead of hanging.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void applicationServiceAndDetectionActivityStart() {
        assertTrue(app instanceof Application);

        CollectorService service = Robolectric.buildService(CollectorService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // 8887 is the id the service gives its foreground notification; CollectionTest checks that
        // the same id is gone after destroy.
        assertEquals(8887, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.service_text), shadowOf(notification).getContentText());

        DetectionActivity activity = Robolectric.buildActivity(DetectionActivity.class).setup().get();
        // With nothing granted, checkPermission is false and the activity has already asked for
        // five permissions; granting exactly those makes it true.
        assertFalse(Locatme.checkPermission(activity));
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(5, requested.length);
        shadowOf(app).grantPermissions(requested);
        assertTrue(Locatme.checkPermission(activity));
    }

    @Test
    public void bootInAFreshProcessStartsTheServiceWithTheStoredKey() throws Exception {
        SaveSharedPreference.setAppKey(app, "stored-key");

        // This mimics a fresh process: configure is never called, so the boot receiver can only
        // use the key stored by setAppKey.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CollectorService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(CollectorService.class, started).create().startCommand(0, 1);
        // The stored key in the x-locatme-key header of the rules request shows that the service
        // set itself up from preferences.
        assertEquals("stored-key", takeRequest("/rules").getHeader("x-locatme-key"));
    }

    @Test
    public void sendLogAttachesTheLogOnlyWhenDebugging() throws Exception {
        // Debugging is off at this point, so the mail is expected to have no attachment.
        Locatme.sendLog(app);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        SaveSharedPreference.setPrefEnableDebug(app, true);
        // AppLog is created only after the debug preference is set, because SdkTestBase cleared
        // its instance before the test.
        AppLog.initialize(app);
        Locatme.sendLog(app);
        mail = shadowOf(app).getNextStartedActivity();
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // a content URI that the mail app may read: a file URI would throw FileUriExposedException
        assertEquals("content", attached.getScheme());
        // The URI is also placed in ClipData and the intent carries the read-grant flag, which
        // passes the mail app permission to open it.
        assertEquals(attached, mail.getClipData().getItemAt(0).getUri());
        assertTrue(0 != (mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
        try (Cursor log = app.getContentResolver().query(attached, null, null, null, null)) {
            assertTrue(log.moveToFirst());
            assertEquals("locatme.log", log.getString(log.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The provider's size column must equal the current length of the log file.
            assertEquals(AppLog.getInstance().getLogFile().length(), log.getLong(log.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void configureStoresTheRulesAndAnswersTheCredentials() throws Exception {
        // Version "2" with an empty rules array; the configuration part of rulesDocument supplies
        // the app name and vendor fields checked below.
        routes.put("/rules", new MockResponse().setBody(rulesDocument("2", "[]").toString()));

        Object[] result = configure("key-1");
        assertEquals("ok", result[0]);
        JSONObject response = (JSONObject) result[1];
        // The callback's response combines the key with the configuration values of the served
        // document.
        assertEquals("key-1", response.getString("appKey"));
        assertEquals("Demo", response.getString("appName"));
        assertEquals("vc", response.getString("vendorClientId"));
        assertEquals("vs", response.getString("vendorSecretKey"));

        RecordedRequest request = takeRequest("/rules");
        assertEquals("key-1", request.getHeader("x-locatme-key"));
        assertEquals(DeviceIdentifier.get(app), request.getRequestUrl().queryParameter("deviceId"));
        // Reading the version back through getStored proves that the document was saved.
        assertEquals("2", RulesStorage.getStored(app).getRight());
    }

    @Test
    public void configureFailsWhenTheServerRefuses() throws Exception {
        // A 401 makes getRules report "failed", so nothing is saved and getStored stays null.
        routes.put("/rules", new MockResponse().setResponseCode(401));

        Object[] result = configure("wrong-key");
        assertEquals("failed", result[0]);
        assertNull(RulesStorage.getStored(app));
    }

    @Test
    public void surveysAreListedAndUpdated() throws Exception {
        routes.put("/rules", new MockResponse().setBody(rulesDocument("2", "[]").toString()));
        configure("key-1");
        // The route is served from the server root that rulesDocument gives as the user management
        // API.
        routes.put("/survey/userlist", new MockResponse().setBody("[{\"id\":\"s1\",\"status\":\"new\"}]"));

        Locatme.getUserSurveys("ana@mail.example", "key-1", "Demo", (value, response) -> results.add(new Object[] {value, response}));
        // idleUntil runs the main looper's tasks and checks the queue repeatedly, for up to 10 s.
        idleUntil(() -> !results.isEmpty());
        Object[] result = results.poll();
        assertEquals("ok", result[0]);
        assertEquals("s1", ((JSONArray) result[1]).getJSONObject(0).getString("id"));
        RecordedRequest list = takeRequest("/survey/userlist");
        assertEquals("key-1", list.getHeader("x-locatme-key"));
        JSONObject listBody = new JSONObject(list.getBody().readUtf8());
        assertEquals("ana@mail.example", listBody.getString("email"));
        assertEquals("Demo", listBody.getString("appName"));

        // updateSurveyStatus takes no callback, so only the recorded request's header and body are
        // checked.
        Locatme.updateSurveyStatus(new JSONObject().put("id", "s1").put("status", "done"), "key-1");
        RecordedRequest update = takeRequest("/survey/status/update");
        assertEquals("key-1", update.getHeader("x-locatme-key"));
        assertEquals("done", new JSONObject(update.getBody().readUtf8()).getString("status"));

        // The route is swapped to a 500 between calls; the callback must then get "failed" with an
        // empty array, not null.
        routes.put("/survey/userlist", new MockResponse().setResponseCode(500));
        Locatme.getUserSurveys("ana@mail.example", "key-1", "Demo", (value, response) -> results.add(new Object[] {value, response}));
        idleUntil(() -> !results.isEmpty());
        result = results.poll();
        assertEquals("failed", result[0]);
        assertEquals(0, ((JSONArray) result[1]).length());
    }
}
