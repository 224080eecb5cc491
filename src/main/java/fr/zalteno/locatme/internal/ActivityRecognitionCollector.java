/*
 * Reports the device's recognised activities, as type and confidence, under activities.detected
 * through the Play services activity recognition API. The constructor connects a client. collect
 * checks context, client and the ACTIVITY_RECOGNITION permission and then requests updates, or
 * onConnected makes the request once the client connects while a collection is pending. Updates go
 * to DetectedActivitiesIntentService through a PendingIntent and come back as a local broadcast to
 * the inner receiver. The first batch is serialised and reported, then updates are removed and the
 * receiver is unregistered.
 */
package fr.zalteno.locatme.internal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import fr.zalteno.locatme.DetectedActivitiesIntentService;
import fr.zalteno.locatme.config.Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecognitionCollector extends Collector
  implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    ResultCallback<Status>
{
    /**
     * Interval passed to requestActivityUpdates; 0 when detectionInterval is absent.
     */
    Long mDetectionIntervalMilliseconds;
    GoogleApiClient mGoogleClient;
    /**
     * Created once and reused, so each unregister call in this class refers to the same registered
     * instance.
     */
    ActivityDetectionBroadcastReceiver mBroadcastReceiver;

    ActivityRecognitionCollector(Collector.Delegate delegate, JSONObject configuration) {
        super(delegate, configuration);

        this.mDetectionIntervalMilliseconds = configuration.optLong("detectionInterval", 0);
        mBroadcastReceiver = new ActivityDetectionBroadcastReceiver();

        // Without a context no client is built, and collect then reports an empty array.
        if (null != getContext()) {
            // We monitor here onConnected/onConnectionSuspended/onConnectionFailure (see below)
            mGoogleClient = new GoogleApiClient.Builder(getContext())
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
            // Connecting is asynchronous; the outcome arrives in onConnected or
            // onConnectionFailed.
            mGoogleClient.connect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Covers a collect that ran before the client was connected: requestUpdates returned early
        // then, so the request is made here.
        if (isCollecting()) {
            requestUpdates(getContext());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once; onConnected reissues the request if a collection is still pending.
        mGoogleClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        AppLog.d(Config.TAG, "Google client connection failed:" + connectionResult.toString());
        // An empty array gives a pending collection a result even though no client is available.
        if (isCollecting()) {
            collected("activities.detected", new JSONArray());
        }
    }

    private PendingIntent getActivityDetectionPendingIntent(Context context) {
        Intent intent = new Intent(context, DetectedActivitiesIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on each call, which
        // lets removeActivityUpdates match the one used to request updates.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    void collect() throws CollectException {
        super.collect();

        Context context = getContext();

        if (null == context) {
            // @TODO inform for unfeasibility
            collected("activities.detected", new JSONArray());
            return;
        }

        if (null == mGoogleClient) {
            AppLog.e(Config.TAG, "Could not collect detected activities: null google client");
            collected("activities.detected", new JSONArray());
            return;
        }

        // This check comes after the null checks, so a missing context or client reports an empty
        // result while a missing permission throws to the caller.
        if (ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACTIVITY_RECOGNITION") != PackageManager.PERMISSION_GRANTED) {
            // @TODO consent to grant permission
            throw new CollectException(new Exception("ACTIVITY_RECOGNITION permission not set"));
        }

        // If the client is still connecting this returns without effect, and onConnected makes the
        // request later.
        requestUpdates(getContext());
    }

    /**
     * Each activity becomes an object with its type name and confidence; after a JSON error the
     * entries built so far are still reported. Updates are removed after this first batch, so one
     * collect yields one report.
     */
    void updateDetectedActivitiesList(List<DetectedActivity> detectedActivities) {
        JSONArray detectedArray = new JSONArray();
        try {
            for (DetectedActivity activity : detectedActivities) {
                String activityType = DetectedActivitiesIntentService.getActivityString(activity.getType());
                int confidence = activity.getConfidence();

                JSONObject activityJSON = new JSONObject();
                activityJSON.put("type", activityType);
                activityJSON.put("confidence", confidence);

                detectedArray.put(activityJSON);
            }
        } catch (JSONException e) {
            AppLog.e(Config.TAG, "Could not serialize detected activities", e);
        }

        collected("activities.detected", detectedArray);

        stopUpdates(getContext());
    }


    /**
     * Synchronized because both collect and the onConnected callback reach it.
     */
    private synchronized void requestUpdates(Context context) {
        if (null == context) {
            AppLog.d(Config.TAG, "Could not request updates: null context");
            return;
        }

        if (!mGoogleClient.isConnected()) {
            AppLog.d(Config.TAG, "Could not request updates: google client not connected");
            return;
        }

        // registered once, however often collect and onConnected get here
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(
                mBroadcastReceiver,
                new IntentFilter(DetectedActivitiesIntentService.BROADCAST_ACTION));

        // The registration result only goes to onResult, which logs it.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                mGoogleClient,
                mDetectionIntervalMilliseconds,
                getActivityDetectionPendingIntent(context)
        )
        .setResultCallback(this);
    }

    private void stopUpdates(Context context) {
        if (null == context) {
            AppLog.d(Config.TAG, "Could not stop updates: null context");
            return;
        }

    /*
     * Remove all activity updates for the PendingIntent that was used to request activity
     * updates.
     */
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                mGoogleClient,
                getActivityDetectionPendingIntent(context)
        ).setResultCallback(this);

        // Broadcasts from the service no longer reach this collector until the next request
        // registers the receiver again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    void invalidate() {
        // The context is fetched before the base invalidate runs and then used for unregistering.
        Context context = getContext();
        super.invalidate();

        if (null != context) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        }
        if (null != mGoogleClient) {
            // This class reconnects only after a suspension, so after invalidate requestUpdates
            // logs that the client is not connected and returns.
            mGoogleClient.disconnect();
        }
    }

    @Override
    public void onResult(@NonNull Status status) {
        AppLog.d(Config.TAG, "Activity recognition registration status:" + status.toString());
    }

    public class ActivityDetectionBroadcastReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            ArrayList<DetectedActivity> updatedActivities =
                    intent.getParcelableArrayListExtra(DetectedActivitiesIntentService.ACTIVITY_EXTRA);

            // The list comes from the service's broadcast extra; each entry is logged before being
            // passed on.
            for (DetectedActivity activity : updatedActivities) {
                AppLog.d(Config.TAG, activity.toString());
            }
            updateDetectedActivitiesList(updatedActivities);
        }
    }
}
