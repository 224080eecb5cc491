/*
 * Takes each Play services activity recognition intent on IntentService's worker thread and
 * re-sends its probable activities as a local broadcast under BROADCAST_ACTION, with the list in
 * ACTIVITY_EXTRA. getActivityString turns an activity type into a lowercase name.
 */
package fr.zalteno.locatme;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

/**
 * Receives the activity recognition results of Play services and broadcasts
 * their probable activities locally to ActivityRecognitionCollector.
 */
public class DetectedActivitiesIntentService extends IntentService {
    public static final String BROADCAST_ACTION = "fr.zalteno.locatme.BROADCAST_ACTION";
    public static final String ACTIVITY_EXTRA = "fr.zalteno.locatme.ACTIVITY_EXTRA";

    public DetectedActivitiesIntentService() {
        super("DetectedActivitiesIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        // An intent without a recognition result gives null and is dropped without a broadcast.
        if (null == result) {
            return;
        }
        // Copied into an ArrayList because putParcelableArrayListExtra takes only that type.
        ArrayList<DetectedActivity> detectedActivities = new ArrayList<>(result.getProbableActivities());

        Intent localIntent = new Intent(BROADCAST_ACTION);
        localIntent.putParcelableArrayListExtra(ACTIVITY_EXTRA, detectedActivities);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Any type not listed, DetectedActivity.UNKNOWN included, gives "unknown".
     */
    public static String getActivityString(int detectedActivityType) {
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.WALKING:
                return "walking";
            default:
                return "unknown";
        }
    }
}
