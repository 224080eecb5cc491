package fr.zalteno.locatme.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalteno.locatme.DateFormat;
import fr.zalteno.locatme.SaveSharedPreference;
import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.jsondata.JSONData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues every device state change and posts the queue to the data collection API
 * every "dataSender.frequency" ms of the configuration.
 */
public class DataSender implements JSONData.Manager.ChangeListener {
    public static DataSender sInstance;

    /**
     * One minute, used when "dataSender.frequency" is missing or not a number.
     */
    private static final long DEFAULT_FREQUENCY = 60000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<JSONData.Change> mQueue = new ArrayList<>();

    public static void initialize(Context context) {
        if (null == sInstance) {
            sInstance = new DataSender(context);
        }
    }

    DataSender(Context context) {
        mContext = context;
        DeviceState.getManager().addChangeListener(this);
        // The first send comes one period after start, not at once.
        mHandler.postDelayed(mSendRunnable, getFrequency());
    }

    private final Runnable mSendRunnable = new Runnable() {
        @Override
        public void run() {
            send();
            // The frequency is read again each round, so a new value applies from the next wait.
            mHandler.postDelayed(this, getFrequency());
        }
    };

    private long getFrequency() {
        try {
            Object frequency = Configuration.getManager().getCurrentJSONData().getValueForKeyPath("dataSender.frequency");
            return (frequency instanceof Number) ? ((Number) frequency).longValue() : DEFAULT_FREQUENCY;
        } catch (JSONException e) {
            return DEFAULT_FREQUENCY;
        }
    }

    @Override
    public void onJSONDataChanged(JSONData.Manager sender, JSONData newState) {
        // Changes may arrive on another thread than send(), so the queue is only touched under
        // this lock.
        synchronized (mQueue) {
            mQueue.addAll(newState.getChangeList());
        }
    }

    private void send() {
        final List<JSONData.Change> changes;
        synchronized (mQueue) {
            if (mQueue.isEmpty()) {
                return;
            }
            // Taken and cleared under the lock, so changes made during the post wait for the next
            // round.
            changes = new ArrayList<>(mQueue);
            mQueue.clear();
        }
        try {
            DateFormat dateFormat = new DateFormat();
            JSONArray data = new JSONArray();
            for (JSONData.Change change : changes) {
                JSONObject item = new JSONObject();
                item.put("keyPath", change.keyPath);
                // JSONObject.NULL keeps the "value" key present. A plain null would remove it.
                item.put("value", null == change.value ? JSONObject.NULL : change.value);
                item.put("timestamp", dateFormat.format(change.createdAt));
                data.put(item);
            }
            JSONObject body = new JSONObject();
            body.put("deviceId", DeviceIdentifier.get(mContext));
            body.put("userId", SaveSharedPreference.getPrefCollectionUserID(mContext));
            body.put("siteAppCode", SaveSharedPreference.getSiteAppCode(mContext));
            body.put("data", data);

            Webservice.getInstance().mClient
                    .newCall(Webservice.postRequest(SaveSharedPreference.getDataCollectionAPI(mContext), body))
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            AppLog.e(Config.TAG, "Could not send data", e);
                            requeue(changes);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            if (!response.isSuccessful()) {
                                AppLog.e(Config.TAG, "Could not send data: HTTP " + response.code());
                                // A failed batch goes back to the front, ahead of newer changes,
                                // keeping its order.
                                requeue(changes);
                            }
                            response.close();
                        }
                    });
        } catch (JSONException e) {
            // On a serialization error the taken changes are not requeued.
            AppLog.e(Config.TAG, "Could not serialize data", e);
        }
    }

    private void requeue(List<JSONData.Change> changes) {
        synchronized (mQueue) {
            mQueue.addAll(0, changes);
        }
    }

    public void stop() {
        // Cancels every post on this handler, then sends whatever is queued one last time.
        mHandler.removeCallbacksAndMessages(null);
        DeviceState.getManager().removeChangeListener(this);
        send();
    }
}
