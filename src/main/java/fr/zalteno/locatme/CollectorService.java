/*
 * Runs collection as a foreground service that owns the lifetime of the internal managers.
 * onCreate records the running instance, makes sure Locatme is configured and posts the foreground
 * notification. It then initializes the log, collectors, rules, rule updater and data sender, each
 * with this service as context. onDestroy undoes this in reverse: it destroys the collector
 * runners, stops the rule updater and data sender, and nulls each manager's static instance.
 * Binding is refused, and the system does not restart the service after killing it.
 */
package fr.zalteno.locatme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.internal.AppLog;
import fr.zalteno.locatme.internal.CollectorManager;
import fr.zalteno.locatme.internal.Configuration;
import fr.zalteno.locatme.internal.DataSender;
import fr.zalteno.locatme.internal.DeviceState;
import fr.zalteno.locatme.internal.RulesManager;
import fr.zalteno.locatme.internal.RulesUpdater;

public class CollectorService extends Service {
    /* Running instance of this service */
    private static CollectorService sInstance;

    /**
     * Null until the first onCreate has run.
     */
    static CollectorService getInstance() {
        return sInstance;
    }

    /**
     *  On service creation, initialize all managers
     */
    @Override
    public void onCreate() {
        sInstance = this;

        Locatme.initialize(this);
        // Runs early in onCreate because a service launched with startForegroundService must call
        // startForeground shortly afterwards, or the system raises an error.
        startForgroundService(this);
        AppLog.initialize(this);
        CollectorManager.initialize(this);
        RulesManager.initialize(this);
        RulesUpdater.initialize(this);
        DataSender.initialize(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.d(Config.TAG, "SDK V2 Service created onStartCommand");

        // Not recreated by the system if it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // not allowing clients to bind to this service
        return null;
    }

    /**
     *  On destroy, stop all managers
     */
    @Override
    public void onDestroy() {
        // Stop collectors
        for(CollectorManager.CollectorRunner collectorRunner : CollectorManager.mCollectorRunners.values()){
            collectorRunner.destroy();
        }
        // Each static manager reference is set to null once its own teardown has run, so these
        // fields no longer hold objects from this run.
        CollectorManager.sInstance = null;

        RulesUpdater.sInstance.stop();
        RulesUpdater.sInstance = null;

        RulesManager.sInstance = null;
        DeviceState.sManager = null;
        Configuration.sManager = null;

        // Stop the data sender last
        DataSender.sInstance.stop();
        DataSender.sInstance = null;

        // Remove the foreground notification
        stopForeground(true);
        this.stopSelf();

        AppLog.d(Config.TAG, "Service exiting gracefully");
    }

    /**
     * Posts the ongoing notification under id 8887, the same id Locatme.stopCollection cancels.
     * From API 26 a notification needs a channel, so one is created with default importance, using
     * the channel id as its name and description. Creating an existing channel again changes
     * nothing. Below 26 the platform ignores the channel id given to the builder.
     */
    public void startForgroundService(Service context){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "channel_1";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);

            // Configure the notification channel.
            notificationChannel.setDescription(NOTIFICATION_CHANNEL_ID);

            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

            // The service_text resource fills both the collapsed line and the expanded big-text
            // view.
            Notification notification = notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getResources().getString(R.string.service_text)))
                    .setContentText(getResources().getString(R.string.service_text))
                    .setAutoCancel(true)
                    .build();
            // Start foreground service.
            startForeground(8887, notification);

        }else {

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getString(R.string.service_text)))
                    .setContentText(getString(R.string.service_text))
                    .setAutoCancel(false)

                    .build();

            // Start foreground service.
            startForeground(8887, notification);
        }
    }

}
