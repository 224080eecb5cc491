/*
 * Starts CollectorService for any broadcast this receiver gets, since the action is never checked.
 * On API 26 and later it uses startForegroundService, because plain background starts are rejected
 * there.
 */
package fr.zalteno.locatme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.internal.AppLog;

public class BootBroadcastReceiver extends BroadcastReceiver {

    /**
     * Used both as the log tag and as a prefix inside the message text below.
     */
    protected final static String TAG = "SDKV2 Locatme BootBroadcastReceiver : ";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.d(Config.TAG, "Ensuring service started");
        Intent newIntent = new Intent(context, CollectorService.class);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(newIntent);
            AppLog.d(TAG, TAG + "Android version >= 26 : CollectorService startForegroundService");
        }
        else {
            context.startService(newIntent);
            AppLog.d(TAG, TAG + "Android version < 26 : CollectorService startService ");
        }
    }
}
