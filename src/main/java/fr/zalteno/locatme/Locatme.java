/*
 * Public entry point of the SDK: one process-wide instance plus static fields holding the key,
 * language, user id and HTTP client. configure must run first. It saves the key and debug flag,
 * creates the instance and an OkHttp client that adds the key header, and fetches rules, storing
 * the returned configuration and reporting through a callback. startCollection and stopCollection
 * start and stop CollectorService, whose onCreate calls initialize to configure again from stored
 * preferences. The survey calls post JSON with Volley to the stored user management URL. Other
 * helpers mail the log, store a push token and request permissions.
 */
package fr.zalteno.locatme;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.internal.AppLog;
import fr.zalteno.locatme.internal.DeviceIdentifier;
import fr.zalteno.locatme.internal.DeviceState;
import fr.zalteno.locatme.internal.RulesJsonObject;
import fr.zalteno.locatme.internal.RulesStorage;
import fr.zalteno.locatme.internal.Webservice;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Locatme {
    protected final static String TAG = "SDKV2 Locatme : ";
    /**
     * Set by the first configure call only; the survey calls and rule fetch read its context.
     */
    private static Locatme sInstance;

    private Context mContext;

    private String mSecret;
    /**
     * Static, so the interceptor built once reads whatever key the most recent configure call
     * stored, at the moment each request is sent.
     */
    private static String mKey, serverId;
    private static String mUserID, mLanguage;
    private static okhttp3.OkHttpClient mClient;

    private Intent alarmIntent;

    String getKey() {
        return mKey;
    }

    /**
     * A null id is replaced by the empty string and that value is kept, so callers never receive
     * null. A non-null id is logged.
     */
    public String getmUserID() {
        if (mUserID != null){
            AppLog.d(TAG, "sdk user_id is " + mUserID);
        }else {
            mUserID ="";
        }
        return mUserID;
    }

    OkHttpClient getClient() {
        return mClient;
    }

    public static Locatme getInstance() {
        return sInstance;
    }

    /**
     * Every call overwrites language and key and saves key and debug flag. Only the first call
     * creates the instance, client and Webservice. The callback gets "ok" with appKey, appName,
     * vendorClientId and vendorSecretKey, or "failed" with an empty object. Example: a second call
     * with a new key keeps the first context and client, yet its requests carry the new key.
     */
    public static void configure(final Context context, String key, String language, boolean enableDebugging, final configueCallback callback) {
        mLanguage = language;
        mKey = key;

        SaveSharedPreference.setAppKey(context, key);
        SaveSharedPreference.setPrefEnableDebug(context, enableDebugging);

        // once initialized, a new configure fetches the rules again with the same client
        if(null != sInstance) {
            AppLog.e(Config.TAG, "Locatme already initialized.");
        } else {
            sInstance = new Locatme(context);


            mClient = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public okhttp3.Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();

                            // Adds the app key header when a key is set
                            if(null!=mKey)
                                request = request.newBuilder().addHeader("x-locatme-key", mKey).build();

                            return chain.proceed(request);
                        }
                    })
                    .build();

            Webservice.initialize(mClient, context);
        }

        try {
            // Force the user language here in case the language setting is changed.
            Locatme.setUserVariable("user-language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The device id comes from the first configure call's context. An exception thrown
            // while issuing the request is caught below, which reports "failed" and logs it.
            Webservice.getInstance().getRules(DeviceIdentifier.get(getInstance().mContext), new Webservice.CallbackGetRules() {
                @Override
                public void complete(String value) {
                    // matches is a whole-string regular expression test, so only exactly "ok"
                    // counts as success.
                    if(value.matches("ok")){

                        JSONObject result =  new JSONObject();

                        // The fetched rules come from RulesJsonObject's shared instance and are
                        // persisted. Their appKey and appName then overwrite the key saved in
                        // preferences earlier, while mKey keeps the key passed in.
                        JSONObject rules = RulesJsonObject.instance.getRules();
                        RulesStorage.storeRules(rules, getInstance().mContext);
                        final String appKey = rules.optJSONObject("configuration").optString("appKey");
                        final String appName = rules.optJSONObject("configuration").optString("appName");
                        SaveSharedPreference.setAppKey(context, appKey);
                        SaveSharedPreference.setAppName(context, appName);
                        final JSONObject configJsons = rules.optJSONObject("configuration").optJSONObject("rules");
                        final JSONObject sdkJson = configJsons.optJSONObject("sdkConfig");

                        String vendorClientId = "";
                        String vendorSecretKey = "";
                        try {
                            vendorClientId = sdkJson.getString("vendorClientId");
                            vendorSecretKey = sdkJson.getString("vendorSecretKey");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // getString throws if any of the five keys is absent; then the SDK
                        // settings are not saved and the callback gets "failed". Because the
                        // vendor keys are read again here, a missing one always ends in failure.
                        try {
                            SaveSharedPreference.setPrefSdkConfig(context, sdkJson.getString("dataCollectionAPI"), sdkJson.getString("siteAppCode"), sdkJson.getString("userManagementAPI"), sdkJson.getString("vendorClientId"), sdkJson.getString("vendorSecretKey"));
                            // Returns result
                            result.put("appKey", appKey);
                            result.put("appName", appName);
                            result.put("vendorClientId", vendorClientId);
                            result.put("vendorSecretKey", vendorSecretKey);
                            callback.onResponse("ok", result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onResponse("failed", new JSONObject());
                        }

                    }
                    else{
                        callback.onResponse("failed", new JSONObject());

                    }

                }
            });
        } catch (Exception e) {
            callback.onResponse("failed", new JSONObject());
            AppLog.e(Config.TAG, "Could not get rules", e);
        }
    };


    /**
     * Keeps the user id in memory and in preferences before starting the service. Device
     * registration via setDevice runs on a separate thread, off the caller's thread.
     */
    public static void startCollection(final Context context,  String
                                       user_id) {
        mUserID = user_id;
        AppLog.d(TAG, "startCollection");
        SaveSharedPreference.setPrefCollectionUserID(context, user_id);
        Intent serviceIntent = new Intent(context, CollectorService.class);
        // From API 26 a service started from the background must be started in the foreground;
        // CollectorService then posts its notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
            AppLog.d(TAG, TAG + "Android version >= 26 : CollectorService startForegroundService");
        }
        else {
            AppLog.d(Config.TAG, "Android version < 26");
            context.startService(serviceIntent);
            AppLog.d(TAG, TAG + "Android version < 26 : CollectorService startService ");
        }
        Thread thread = new Thread(() -> {
            Webservice.getInstance().setDevice(context, mClient);

        });
        thread.start();
    }


    /**
     * Cancels notification 8887, the id CollectorService posts under, so it does not stay visible
     * after the service stops.
     */
    public static void stopCollection(Context context) {
        Intent serviceIntent = new Intent(context, CollectorService.class);
        context.stopService(serviceIntent);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(8887);
        AppLog.d(TAG, TAG + "CollectorService stopService ");
    }

    /**
     * Only keeps the context; the instance used by the static methods is created by configure.
     */
    public Locatme(Context context) {
        mContext = context;
    }

    /**
     * Callback for the configure result.
     */
    public interface configueCallback {
        void onResponse(String value, JSONObject response);
    }

    /**
     * Called from CollectorService.onCreate. If the host app has not configured this process, it
     * builds the instance from the stored key and debug flag. mLanguage is whatever this process
     * last set, which is null in a fresh process. The outcome is discarded.
     */
    static void initialize(Context context) {
        if (null != sInstance) {
            // already configured in this process: nothing to fetch again
            return;
        }
        AppLog.d(Config.TAG, "Initializing locatme with stored key");
        Locatme.configure(context, SaveSharedPreference.getAppKey(context), mLanguage, SaveSharedPreference.getPrefEnableDebug(context), new configueCallback() {
            @Override
            public void onResponse(String value, JSONObject response) {
            }
        });
    }


    /**
     * Returns null when the package name is null. Otherwise it opens a private file named by
     * prefixing the host package, e.g. "com.example.app" gives
     * "fr.zalteno.locatme.com.example.app".
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        String packageName = context.getPackageName();
        if(null == packageName)
            return null;
        return context.getSharedPreferences("fr.zalteno.locatme." + packageName, Context.MODE_PRIVATE);
    }


    /**
     * Sets a user variable on the device state.
     * @param key
     * @param value
     */
    public static void setUserVariable(String key, Object value) throws JSONException {
        DeviceState.setUserVariable(key, value);

    }
    public interface Callback {
        void onResponse(String value, JSONArray response);
    }


    /**
     * Posts email and appName to the user management URL plus "survey/userlist". The callback gets
     * "ok" with the returned array, or "failed" with an empty array on any Volley error. The key
     * argument, not the configured key, goes in the key header. configure must have run, as the
     * URL and queue use the instance's context.
     */
    public static void getUserSurveys(String email, String key, String appName,  final Callback callback) {

        GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();
        // Tags the request in the queue; both outcomes cancel anything still pending under this
        // tag.
        String tag_json_obj = "json_obj_req_survey_list";

        final JSONArray noSurveys = new JSONArray();
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(
                com.android.volley.Request.Method.POST,
                SaveSharedPreference.getUserManagementAPI(getInstance().mContext) + "survey/userlist",
                null,
                response -> {
                    gestionRequestVolley.cancelPendingRequests(tag_json_obj);
                    callback.onResponse("ok", response);
                },
                error -> {
                    gestionRequestVolley.cancelPendingRequests(tag_json_obj);
                    AppLog.e(Config.TAG,"getUserSurveys : " + error.getLocalizedMessage());
                    callback.onResponse("failed", noSurveys);
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-locatme-key", key);
                headers.put("user-agent", "vscode-restclient");
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            // Built when Volley sends the request, replacing the null body given to the
            // constructor. If building the JSON fails, requestBody stays empty and zero bytes are
            // sent.
            @Override
            public byte[] getBody() {
                JSONObject bodyJson = new JSONObject();
                String requestBody = "";

                try {
                    bodyJson.put("email", email);
                    bodyJson.put("appName", appName);
                    requestBody = bodyJson.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return new byte[0];
            }
        };
        gestionRequestVolley.addToRequestQueue(jsObjRequest, tag_json_obj, getInstance().mContext);
    }


    /**
     * Posts the given object as-is to "survey/status/update". Response and error only cancel
     * pending requests with the same tag, so the caller gets no result.
     */
    public static void updateSurveyStatus(JSONObject userSurvey, String key) {

        GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();
        String tag_json_obj = "json_obj_req_update_survey_status";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.POST,
                SaveSharedPreference.getUserManagementAPI(getInstance().mContext) + "survey/status/update",
                null,
                response -> {
                    gestionRequestVolley.cancelPendingRequests(tag_json_obj);
                },
                error -> {
                    gestionRequestVolley.cancelPendingRequests(tag_json_obj);
                }
        )
        {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-locatme-key", key);
                headers.put("user-agent", "vscode-restclient");
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() {
                String requestBody = userSurvey.toString();
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return new byte[0];
            }
        };
        gestionRequestVolley.addToRequestQueue(jsObjRequest, tag_json_obj, getInstance().mContext);
    }


    /**
     * Opens an e-mail for feedback with the log file attached
     *
     */
    public static void sendLog(final Context context)
    {
        // ACTION_SENDTO with a mailto URI limits the choice to e-mail apps; the subject and empty
        // body are URL-encoded into the query.
        String mailUrl = "mailto:feedback@mail.example?cc=&subject=" + Uri.encode("Feedback GeoSurvey") + "&body=" + Uri.encode("");

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(mailUrl));

        // Without a log instance the mail opens with no attachment.
        if( AppLog.getInstance() != null) {
            File outputFile = AppLog.getInstance().getLogFile();
            // a content URI: a file URI leaving the app throws FileUriExposedException
            Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".locatme.fileprovider", outputFile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, path);
            // The read grant flag covers the intent's data and ClipData but not extras, so the URI
            // is also put in ClipData to reach the mail app.
            emailIntent.setClipData(ClipData.newRawUri("", path));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            AppLog.d("getLogFile", "AppLog.getInstance().getLogFile() is null");
        }
        // Required to start an activity from a context that is not an activity.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(emailIntent);

    }

  /**
   * Stores the push notification token.
   * @param pushNotificationToken
   */
  public static void addPushNotificationToken(Context context, String pushNotificationToken) {

      // Only stored in preferences; nothing is sent from here.
      SaveSharedPreference.setToken(context, pushNotificationToken);
  }

    /**
     * Returns true only when all five permissions are granted. Otherwise it requests the missing
     * ones and returns false at once; the answer arrives in the activity's
     * onRequestPermissionsResult with request code 1024. Example: with only fine location denied,
     * just that one permission is requested.
     */
    public static boolean checkPermission(Activity currentActivity) {

        List<String> missingPermissions = new ArrayList<>();
        String[] requiredPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.BLUETOOTH};

        // Check for any permissions we don't have
        for (int i = 0; i < requiredPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(currentActivity, requiredPermissions[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(requiredPermissions[i]);
            }
        }

        if (missingPermissions.size() > 0) {
            // Request permissions before starting the service
            ActivityCompat.requestPermissions(currentActivity, missingPermissions.toArray(new String[missingPermissions.size()]), 1024);

            return false;
        } else {
            return true;
        }
    }

}
