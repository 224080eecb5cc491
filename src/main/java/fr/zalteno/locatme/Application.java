/*
 * Sets up the imported mobile SDK once when the process starts, and logs a debug message when the
 * system reports termination, low memory or a memory trim before handing each event to the
 * platform's own handling.
 */
package fr.zalteno.locatme;

import com.confirmit.mobilesdk.ConfirmitSDK;

import fr.zalteno.locatme.internal.AppLog;

public class Application extends android.app.Application {
    public Application() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        new ConfirmitSDK.Setup(this).configure();
    }

    @Override
    public void onTerminate() {
        AppLog.d("","Application is on terminate!!!");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        AppLog.d("","Application is on Low Memory!!!");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        AppLog.d("","Application is on trim memory!!!");
        super.onTrimMemory(level);
    }
}
