/*
 * Saves the last rules document as JSON text in a private preferences file, and parses it back
 * into RulesManager rules paired with the document's version. storeRules overwrites any earlier
 * document, and getStored always parses whatever was stored last.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.content.SharedPreferences;

import fr.zalteno.locatme.config.Config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last rules document fetched from the backend.
 */
public class RulesStorage {
    private static final String PREF_RULES = "rules";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("fr.zalteno.locatme.rules", Context.MODE_PRIVATE);
    }

    public static void storeRules(JSONObject rules, Context context) {
        // apply() writes to disk asynchronously, but the in-memory preferences hold the new string
        // at once, so a getStored call made right after sees it.
        getSharedPreferences(context).edit().putString(PREF_RULES, rules.toString()).apply();
    }

    /**
     * @return the stored rules and their version, null when nothing is stored
     */
    public static Pair<List<RulesManager.Rule>, String> getStored(Context context) {
        String stored = getSharedPreferences(context).getString(PREF_RULES, null);
        if (null == stored) {
            return null;
        }
        try {
            JSONObject document = new JSONObject(stored);
            JSONArray ruleObjects = document.getJSONArray("rules");
            List<RulesManager.Rule> rules = new ArrayList<>();
            for (int i = 0; i < ruleObjects.length(); i++) {
                rules.add(RulesManager.Rule.from(ruleObjects.getJSONObject(i)));
            }
            // optString returns a default instead of throwing when the version is missing, so the
            // right side of the pair can be compared without a null check.
            return Pair.of(rules, document.optString("version"));
        } catch (JSONException e) {
            // A malformed document, or one with no rules array, is logged and treated as if
            // nothing were stored.
            AppLog.e(Config.TAG, "Could not read stored rules", e);
            return null;
        }
    }
}
