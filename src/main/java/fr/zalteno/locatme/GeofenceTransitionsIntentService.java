/*
 * Takes geofencing intents off the main thread through JobIntentService and stores each transition
 * in SaveSharedPreference. An enter saves the geofence's request id and the triggering
 * coordinates; an exit sets the exit flag. Errored events are only logged, and other transition
 * types are ignored.
 */
package fr.zalteno.locatme;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.internal.AppLog;

/**
 * Handles the geofence transitions that GeofenceBroadcastReceiver forwards:
 * entering a zone keeps its key and position, leaving it marks the zone as exited.
 */
public class GeofenceTransitionsIntentService extends JobIntentService {
    /**
     * JobIntentService needs the same job id on every enqueue of this class.
     */
    private static final int JOB_ID = 573;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GeofenceTransitionsIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An errored event is logged by its status code name and goes no further.
        if (geofencingEvent.hasError()) {
            AppLog.e(Config.TAG, GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Location location = geofencingEvent.getTriggeringLocation();
            // Only the first triggering geofence's request id is kept, with the triggering
            // location; a later enter overwrites all three values.
            SaveSharedPreference.setGeofenceKey(this, geofencingEvent.getTriggeringGeofences().get(0).getRequestId());
            SaveSharedPreference.setLatitude(this, location.getLatitude());
            SaveSharedPreference.setLongitude(this, location.getLongitude());
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            SaveSharedPreference.setExitGeofence(this, true);
        }
    }
}
