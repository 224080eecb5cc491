/*
 * Drives the components that Play services feeds by handing them intents like the ones it
 * delivers. An activity recognition result goes to DetectedActivitiesIntentService. Geofence
 * transitions go first to GeofenceBroadcastReceiver and then to GeofenceTransitionsIntentService.
 * The extras use the Play services extra names, so the components read these intents as real
 * deliveries, and the tests check what each one broadcasts, schedules or stores in
 * SaveSharedPreference.
 */
package fr.zalteno.locatme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Play services is absent under Robolectric: these tests hand the services what it would deliver.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest extends SdkTestBase {

    @Test
    public void activityRecognitionResultsAreBroadcastLocally() {
        List<Intent> received = new ArrayList<>();
        // The service answers through LocalBroadcastManager, so a local receiver registered for
        // its action collects what it sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("fr.zalteno.locatme.BROADCAST_ACTION"));

        ActivityRecognitionResult result = new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.WALKING, 80), new DetectedActivity(DetectedActivity.STILL, 20)), 1000L, 1000L);
        Intent intent = new Intent(app, DetectedActivitiesIntentService.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        // onHandleIntent is called directly on the created service, without going through
        // startService.
        Robolectric.buildService(DetectedActivitiesIntentService.class).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before
        // received is read.
        idleMainLooper();

        ArrayList<DetectedActivity> activities = received.get(0).getParcelableArrayListExtra("fr.zalteno.locatme.ACTIVITY_EXTRA");
        assertEquals(2, activities.size());
        // getActivityString turns the WALKING constant into the lower-case name the SDK uses.
        assertEquals("walking", DetectedActivitiesIntentService.getActivityString(activities.get(0).getType()));
        assertEquals(80, activities.get(0).getConfidence());
    }

    /**
     * Builds an intent in the form of a geofence transition: the transition type, the triggering
     * location, and a list holding the geofence marshalled to bytes. The geofence is a 50 m circle
     * that never expires and watches both entry and exit.
     */
    private static Intent transition(int transition, String key, Location location) {
        Geofence geofence = new Geofence.Builder().setRequestId(key)
                .setCircularRegion(location.getLatitude(), location.getLongitude(), 50)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    @Test
    public void geofenceTransitionsAreKept() {
        Location location = new Location("fused");
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        Intent enter = transition(Geofence.GEOFENCE_TRANSITION_ENTER, "zone-1", location);

        // The receiver only enqueues work, so its effect is a pending job for the transitions
        // service in JobScheduler.
        new GeofenceBroadcastReceiver().onReceive(app, enter);
        JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);
        assertEquals(GeofenceTransitionsIntentService.class.getName(),
                jobScheduler.getAllPendingJobs().get(0).getService().getClassName());

        GeofenceTransitionsIntentService service = Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get();
        // The service's work is run directly with the same intent that the job would carry.
        service.onHandleWork(enter);
        assertEquals("zone-1", SaveSharedPreference.getGeofenceKey(app));
        assertEquals(48.8566, SaveSharedPreference.getLatitude(app), 1e-9);
        assertEquals(2.3522, SaveSharedPreference.getLongitude(app), 1e-9);
        assertFalse(SaveSharedPreference.getExitGeofence(app));

        // An intent carrying only an error code must leave the stored exit flag unchanged.
        service.onHandleWork(new Intent().putExtra("gms_error_code", 1000));
        assertFalse(SaveSharedPreference.getExitGeofence(app));

        // An exit transition for the same key sets the exit flag.
        service.onHandleWork(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "zone-1", location));
        assertTrue(SaveSharedPreference.getExitGeofence(app));
    }
}
