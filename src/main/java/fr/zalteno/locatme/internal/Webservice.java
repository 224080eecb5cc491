/*
 * Makes backend calls over one OkHttp client, held by a singleton that initialize creates;
 * getInstance returns null until then. getRules sends an asynchronous GET with the device id as a
 * query parameter. It puts the parsed body into RulesJsonObject and reports "ok" or "failed" to
 * its callback on OkHttp's thread. setDevice builds a JSON description of the device and posts it
 * synchronously on the client it is given, only logging failures.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.os.Build;

import fr.zalteno.locatme.SaveSharedPreference;
import fr.zalteno.locatme.config.Config;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's API: rules and device registration, through the SDK's OkHttp client.
 */
public class Webservice {
    private static Webservice sInstance;

    final OkHttpClient mClient;

    private Webservice(OkHttpClient client) {
        mClient = client;
    }

    public static void initialize(OkHttpClient client, Context context) {
        sInstance = new Webservice(client);
    }

    public static Webservice getInstance() {
        return sInstance;
    }

    public interface CallbackGetRules {
        void complete(String value);
    }

    /**
     * Serialises the body with toString and sends it as an application/json POST.
     */
    static Request postRequest(String url, JSONObject body) {
        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();
    }

    /**
     * Fetches the rules document into RulesJsonObject; completes "ok", or "failed".
     */
    public void getRules(String deviceId, final CallbackGetRules callback) {
        // The relative path is appended by concatenation, so the API root must end with a slash
        // for "rules" to become its own path segment.
        HttpUrl url = HttpUrl.get(Config.instance.getApiRoot() + "rules").newBuilder()
                .addQueryParameter("deviceId", deviceId)
                .build();
        mClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLog.e(Config.TAG, "Could not fetch rules", e);
                callback.complete("failed");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        AppLog.e(Config.TAG, "Could not fetch rules: HTTP " + response.code());
                        callback.complete("failed");
                        return;
                    }
                    // RulesJsonObject is replaced only after a 2xx status and a body that parses;
                    // on any failure the previous document stays.
                    RulesJsonObject.instance.setRules(new JSONObject(response.body().string()));
                } catch (JSONException | IOException e) {
                    AppLog.e(Config.TAG, "Could not read rules", e);
                    callback.complete("failed");
                    return;
                } finally {
                    // The finally block closes the response on every path, so "ok" is reported
                    // only after the body has been parsed and the response closed.
                    response.close();
                }
                callback.complete("ok");
            }
        });
    }

    /**
     * Registers the device, its user and its push token.
     */
    public void setDevice(Context context, OkHttpClient client) {
        try {
            JSONObject device = new JSONObject();
            device.put("deviceId", DeviceIdentifier.get(context));
            device.put("userId", SaveSharedPreference.getPrefCollectionUserID(context));
            device.put("pushToken", SaveSharedPreference.getToken(context));
            device.put("platform", "android");
            device.put("osVersion", Build.VERSION.RELEASE);
            // execute blocks the calling thread until the server answers, and try-with-resources
            // closes the response even when the status is not 2xx.
            try (Response response = client.newCall(postRequest(Config.instance.getApiRoot() + "device", device)).execute()) {
                if (!response.isSuccessful()) {
                    AppLog.e(Config.TAG, "Could not register the device: HTTP " + response.code());
                }
            }
        } catch (JSONException | IOException e) {
            AppLog.e(Config.TAG, "Could not register the device", e);
        }
    }
}
