/*
 * Holds one process-wide rules JSONObject in an enum singleton; it is null until setRules is
 * called.
 */
package fr.zalteno.locatme.internal;

import org.json.JSONObject;

public enum RulesJsonObject {
    instance;

    private JSONObject rules;

    public JSONObject getRules() {

        return rules;
    }

    public void setRules(JSONObject rules) {
        this.rules = rules;
    }
}
