/*
 * Polls the backend for rules on the main looper. The constructor posts the first fetch, and each
 * run reposts itself with a delay read at that moment; the debug preference picks the debug
 * frequency. A successful fetch leaves the document in RulesJsonObject. The main thread then
 * stores it, reads it back through RulesStorage, and passes it to RulesManager only when its
 * version differs from the one in use. stop removes every pending post, including the next fetch.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalteno.locatme.SaveSharedPreference;
import fr.zalteno.locatme.config.Config;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the rules at start, then every getFetchConfigFrequency() ms, and hands a new version to RulesManager.
 */
public class RulesUpdater {
    /**
     * initialize creates an instance only while this field is null, so a second call keeps the
     * first instance and its polling.
     */
    public static RulesUpdater sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void initialize(Context context) {
        if (null == sInstance) {
            sInstance = new RulesUpdater(context);
        }
    }

    RulesUpdater(Context context) {
        mContext = context;
        mHandler.post(mFetchRunnable);
    }

    private final Runnable mFetchRunnable = new Runnable() {
        @Override
        public void run() {
            Webservice.getInstance().getRules(DeviceIdentifier.get(mContext), new Webservice.CallbackGetRules() {
                @Override
                public void complete(String value) {
                    if ("ok".equals(value)) {
                        final JSONObject rules = RulesJsonObject.instance.getRules();
                        // OkHttp runs the callback off the main thread, so apply is posted back to
                        // the handler. The document is read into a local first, so this run
                        // applies the object that was current when the callback fired.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                apply(rules);
                            }
                        });
                    }
                }
            });
            Config config = SaveSharedPreference.getPrefEnableDebug(mContext) ? new Config.Debug() : Config.instance;
            // The next run is scheduled whether or not this fetch succeeds, because the request is
            // asynchronous and its result is never awaited here.
            mHandler.postDelayed(this, config.getFetchConfigFrequency());
        }
    };

    private void apply(JSONObject rules) {
        RulesStorage.storeRules(rules, mContext);
        Pair<List<RulesManager.Rule>, String> stored = RulesStorage.getStored(mContext);
        RulesManager rulesManager = RulesManager.getInstance();
        // For example, if the stored version is "2" and RulesManager is already on "2", the method
        // returns early and only the storage has changed.
        if (null == stored || null == rulesManager || stored.getRight().equals(rulesManager.getRulesVersion())) {
            return;
        }
        try {
            rulesManager.setRules(stored.getLeft(), stored.getRight());
        } catch (JSONException e) {
            AppLog.e(Config.TAG, "Could not apply new rules", e);
        }
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
