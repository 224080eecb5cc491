/*
 * Optional file logger that also mirrors messages to logcat. initialize builds a single instance
 * writing to locatme.log under the app's external files directory, and only when the debug
 * preference is on; until then every d and e call does nothing. Each call reads logging.level from
 * the current configuration to decide whether to write, so the level can change while the app
 * runs, and AppLogFormatter lays out each record.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.util.Log;

import fr.zalteno.locatme.SaveSharedPreference;
import fr.zalteno.locatme.config.Config;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONException;

public class AppLog {
    /**
     * Ordered thresholds: a message is written when its level is at or above the configured one.
     * Example: with the level at LOG_WARN (2) an error passes (3 >= 2) but a debug message does
     * not (0 >= 2 fails).
     */
    public static final int LOG_DEBUG = 0;
    public static final int LOG_INFO = 1;
    public static final int LOG_WARN = 2;
    public static final int LOG_ERROR = 3;

    private static AppLog sInstance = null;
    private String fileName;

    public static void initialize(Context context) {
        try {
            // Later calls keep the first instance even if the preference changes.
            if (null != sInstance) {
                return;
            }

            if (!SaveSharedPreference.getPrefEnableDebug(context)) {
                return;
            }

            String path = context.getExternalFilesDir(null)+"/locatme.log";
            sInstance = new AppLog(path, "fr.zalteno.locatme: " + context.getPackageName());
        } catch (IOException e) {
            Log.e(Config.TAG, "Could not create AppLog", e);
        }
    }

    public static AppLog getInstance() {
        return sInstance;
    }

    private Logger mLogger;

    private AppLog(String fileName, String namespace) throws IOException {


    this.fileName = fileName;
    FileHandler fh = new FileHandler(
      fileName,
      1024 * 1024 * 20, // 20MB limit
      1, // maximum nb of files
      true // append to the end of the logfile
    );
    Log.d(Config.TAG, "Logging in " + fileName);

    // The logger name includes the host package name.
    mLogger = Logger.getLogger(namespace);
    mLogger.addHandler(fh);
    // Level.ALL lets every record through; the filtering happens in the static methods through
    // logLevel.
    mLogger.setLevel(Level.ALL);
    fh.setFormatter(new AppLogFormatter());
  }

  public File getLogFile() {
        return new File(this.fileName);
  }

  private int logLevel() {
      try {
          // A missing or unrecognised level, or a JSON error, falls back to LOG_ERROR, so only
          // errors are written.
          String logLevel = (String) Configuration.getManager().getCurrentJSONData().getValueForKeyPath("logging.level");
          if ("debug".equals(logLevel)) {
              return LOG_DEBUG;
          } else if ("info".equals(logLevel)) {
              return LOG_INFO;
          } else if ("warn".equals(logLevel)) {
              return LOG_WARN;
          }
          return LOG_ERROR;
      } catch (JSONException e) {
          return LOG_ERROR;
      }
  }

  /**
   * The tag argument is not used: logcat output goes under Config.TAG. Returns 0 whether or not
   * anything was written.
   */
  public static int d(String tag, String msg, Throwable tr) {
        AppLog instance = AppLog.getInstance();
        if (null != instance && LOG_DEBUG >= instance.logLevel()) {
            instance.mLogger.log(java.util.logging.Level.FINE, msg, tr);
            Log.d(Config.TAG, msg, tr);
        }

        return 0;
    }

    public static int d(String tag, String msg) {
        AppLog instance = AppLog.getInstance();
        if (null != instance && LOG_DEBUG >= instance.logLevel()) {
            instance.mLogger.log(java.util.logging.Level.FINE, msg);
            Log.d(Config.TAG, msg);
        }

        return 0;
    }

    /**
     * LOG_ERROR is the highest threshold, so errors are written whenever an instance exists.
     */
    public static int e(String tag, String msg) {
        AppLog instance = AppLog.getInstance();
        if (null != instance && LOG_ERROR >= instance.logLevel()) {
            instance.mLogger.log(java.util.logging.Level.SEVERE, msg);
            Log.e(Config.TAG, msg);
        }

        return 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        AppLog instance = AppLog.getInstance();
        if (null != instance && LOG_ERROR >= instance.logLevel()) {
            instance.mLogger.log(java.util.logging.Level.SEVERE, msg, tr);
            Log.e(Config.TAG, msg, tr);
        }

        return 0;
    }



    private static class AppLogFormatter extends Formatter {
    private static DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);

        @Override
        public String format(LogRecord r) {
            StringBuilder sb = new StringBuilder();
            // The timestamp is the time of formatting, not the record's own time.
            sb.append(sDateFormat.format(new Date()))
                    .append(' ');
            String methodName = r.getSourceMethodName();
            // Each record is laid out as timestamp and source method, a blank line, level and
            // message, then two blank lines and any stack trace.
            sb.append(methodName).append("\n\n");
            sb.append(r.getLevel().getName())
                    .append(": ");
            sb.append(formatMessage(r)).append("\n\n\n");
            if(r.getThrown() != null) {
                sb.append("Throwable occurred: ");
                Throwable t = r.getThrown();
                PrintWriter pw = null;
                try {
                    StringWriter sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    // The stack trace is written into the StringWriter, whose text is then
                    // appended.
                    t.printStackTrace(pw);
                    sb.append(sw.toString());
                } finally {
                    if (pw != null) {
                        try {
                            pw.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
            return sb.toString();
        }
    }
}
