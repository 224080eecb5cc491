/*
 * Applies weighted key/value rules to configuration whenever device state changes. Rules come from
 * RulesStorage at construction or are replaced through setRules, which sorts them by weight and
 * evaluates them at once. On each state change, every rule whose condition is absent or matches a
 * copy of the state writes its value through one configuration updater, which is committed once at
 * the end. Because rules run in ascending weight, when two rules write the same key the heavier
 * one is put last. Both evaluation and replacement hold mRunMutex.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;

import androidx.annotation.Nullable;

import fr.zalteno.locatme.condition.Condition;
import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.jsondata.JSONData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONException;
import org.json.JSONObject;

public class RulesManager
        implements JSONData.Manager.ChangeListener {

    /**
     * Creates the singleton only on the first call; the context passed on later calls is ignored.
     */
    static public void initialize(Context context) {
        if (null == sInstance) {
            sInstance = new RulesManager(context);
        }
    }

    /**
     * Returns null until initialize has run.
     */
    static public RulesManager getInstance() {
        return sInstance;
    }

    private String mVersion;

    /**
     * A rule with a null condition applies to every state.
     */
    static class Rule {

        Context context;

        final String key;

        final Object value;

        @Nullable
        final Condition condition;

        final Integer weight;

        Rule(String key, Object value, Condition condition, Integer weight) {
            this.key = key;
            this.value = value;
            this.condition = condition;
            this.weight = weight;
        }

        /**
         * key, value and weight are required and throw JSONException when missing, or for weight
         * when it can't be converted to an int. condition is optional and may reach Condition.from
         * as null.
         */
        static Rule from(JSONObject jsonObject)
                throws JSONException {
            String key = jsonObject.getString("key");
            Object value = jsonObject.get("value");

            JSONObject conditionObject = jsonObject.optJSONObject("condition");
            Condition condition = Condition.from(conditionObject);

            Integer weight =  jsonObject.getInt("weight");

            return new Rule(key, value, condition, weight);
        }

        /**
         * For example, a rule with no condition, key "a" and value 1 prints as (*) => (a = 1).
         */
        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "(%s) => (%s = %s)",
                    (null != condition ? condition.toString() : "*"), key, (null != value ? value.toString() : "null"));
        }

    }

    private List<Rule> mRules = new ArrayList<>();

    /**
     * Keeps rule evaluation and rule replacement from running at the same time.
     */
    private Object mRunMutex = new Object();

    private Context mContext;

    private JSONData.Manager mStateDataManager;

    private JSONData.Manager mConfigurationManager;

    /**
     * Loads stored rules before registering as a state listener, so the first callback already
     * sees them. Storage is skipped when the pair or its rule list is null, and stored rules that
     * fail to load are logged and dropped.
     */
    RulesManager(JSONData.Manager stateDataManager, JSONData.Manager configurationManager, Context context) {
        mContext = context;

        mStateDataManager = stateDataManager;
        mConfigurationManager = configurationManager;

        Pair<List<Rule>, String> storedRules = RulesStorage.getStored(context);
        if ((null != storedRules) && (null != storedRules.getLeft())) {
            try {
                setRules(storedRules.getLeft(), storedRules.getRight());
            } catch (JSONException e) {
                AppLog.e(Config.TAG, "Could not load stored rules", e);
            }
        }

        mStateDataManager.addChangeListener(this);
    }

    private RulesManager(Context context) {
        this(DeviceState.getManager(), Configuration.getManager(), context);
    }

    @Override
    public void onJSONDataChanged(JSONData.Manager manager, JSONData jsonData) {
        // Changes from any other manager are ignored.
        if (manager == mStateDataManager) {
            try {
                onStateChanged(jsonData);
            } catch (JSONException e) {
                AppLog.e(Config.TAG, "Could not handle state change", e);
            }
        }
    }

    private void onStateChanged(JSONData jsonData)
            throws JSONException {
        synchronized (mRunMutex) {
            // Conditions are evaluated against a copy, so every rule sees the same snapshot of the
            // state.
            JSONObject object = jsonData.getJSONObjectCopy();

            JSONData.Manager.Updater updater = mConfigurationManager.getUpdater();
            for (Rule rule : mRules) {
                boolean result = false;
                // A rule whose condition throws is logged and skipped; the remaining rules still
                // apply and the commit still happens.
                try {
                    result = (null == rule.condition) || rule.condition.evaluate(object);
                    if (result) {
                        updater.put(rule.key, rule.value);
                    }
                } catch (Condition.EvaluateException e) {
                    AppLog.e(Config.TAG, "Could not evaluate rule" + rule.toString(), e);
                }
            }

            updater.commit();
        }

    }

    /**
     * Keeps the passed list itself and sorts it in place by ascending weight, so weights [5, 1, 3]
     * become [1, 3, 5]. It then applies the new rules to the current state at once.
     */
    public void setRules(List<Rule> rules, String version)
            throws JSONException {
        synchronized (mRunMutex) {
            mRules = rules;
            mVersion = version;
            Collections.sort(mRules, new Comparator<Rule>() {
                @Override
                public int compare(Rule o1, Rule o2) {
                    return o1.weight.compareTo(o2.weight);
                }
            });
        }
        onStateChanged(mStateDataManager.getCurrentJSONData());
    }

    /**
     * The version passed with the last setRules, or the one loaded from storage; null before
     * either.
     */
    public String getRulesVersion() {
        return mVersion;
    }

    public static RulesManager sInstance;

}
