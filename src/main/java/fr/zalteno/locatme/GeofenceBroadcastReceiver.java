/*
 * Passes each received intent unchanged to GeofenceTransitionsIntentService.enqueueWork, so it is
 * handled outside the receiver's short onReceive call.
 */
package fr.zalteno.locatme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards geofence transition intents to GeofenceTransitionsIntentService.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
  public GeofenceBroadcastReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    GeofenceTransitionsIntentService.enqueueWork(context, intent);
  }
}
