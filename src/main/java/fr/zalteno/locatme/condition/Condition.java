/*
 * Parses a JSON rule condition into a tree of Comparison, Group and Not nodes, then evaluates that
 * tree against a device state object. A comparison looks up its key path in the state and tests it
 * with ==, !=, a numeric ordering or exists. A group combines its children by all or any, and Not
 * inverts its child. Parse errors come out as JSONException, evaluation errors as
 * EvaluateException.
 */
package fr.zalteno.locatme.condition;

import fr.zalteno.locatme.keypathsupport.JSONKeyPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule's condition on the device state:
 * {"keyPath": K, "operator": OP, "value": V}, {"all": [...]}, {"any": [...]} or {"not": c}.
 */
public abstract class Condition {
    /**
     * The only operators from accepts; evaluate's numeric switch relies on it, sending each
     * remaining operator there to >=.
     */
    private static final List<String> OPERATORS = Arrays.asList("==", "!=", "<", "<=", ">", ">=", "exists");

    public static class EvaluateException extends Exception {
        EvaluateException(String message) {
            super(message);
        }
    }

    public abstract boolean evaluate(JSONObject state) throws EvaluateException;

    /**
     * @return the condition that the object describes, null for a null object
     */
    public static Condition from(JSONObject object) throws JSONException {
        if (null == object) {
            return null;
        }
        // Keys are tried in the order all, any, not, so an object holding several takes the first.
        // One holding none must carry operator and keyPath, or getString throws.
        if (object.has("all")) {
            return new Group(from(object.getJSONArray("all")), true);
        }
        if (object.has("any")) {
            return new Group(from(object.getJSONArray("any")), false);
        }
        if (object.has("not")) {
            return new Not(from(object.getJSONObject("not")));
        }
        String operator = object.getString("operator");
        if (!OPERATORS.contains(operator)) {
            throw new JSONException("Unknown operator " + operator);
        }
        // opt leaves value null when the key is absent, as it usually is for exists.
        return new Comparison(object.getString("keyPath"), operator, object.opt("value"));
    }

    private static List<Condition> from(JSONArray array) throws JSONException {
        List<Condition> conditions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            conditions.add(from(array.getJSONObject(i)));
        }
        return conditions;
    }

    private static class Comparison extends Condition {
        final String keyPath;
        final String operator;
        final Object value;

        Comparison(String keyPath, String operator, Object value) {
            this.keyPath = keyPath;
            this.operator = operator;
            this.value = value;
        }

        @Override
        public boolean evaluate(JSONObject state) throws EvaluateException {
            Object left;
            try {
                // A key path error becomes an EvaluateException, so callers catch one type.
                left = JSONKeyPath.valueForKeyPath(state, keyPath);
            } catch (JSONException e) {
                throw new EvaluateException(e.getMessage());
            }
            // exists, == and != accept any types; only the four orderings need numbers.
            switch (operator) {
                case "exists":
                    return null != left;
                case "==":
                    return equal(left, value);
                case "!=":
                    return !equal(left, value);
            }
            if (!(left instanceof Number) || !(value instanceof Number)) {
                throw new EvaluateException(this + ": " + left + " and " + value + " are not both numbers");
            }
            // Example: battery 80 with < 20 gives compare(80.0, 20.0) > 0, so false.
            int comparison = Double.compare(((Number) left).doubleValue(), ((Number) value).doubleValue());
            switch (operator) {
                case "<":
                    return comparison < 0;
                case "<=":
                    return comparison <= 0;
                case ">":
                    return comparison > 0;
                default:
                    return comparison >= 0;
            }
        }

        private static boolean equal(Object left, Object right) {
            if (left instanceof Number && right instanceof Number) {
                // Numbers compare by double value, so 3 as an Integer equals 3.0 as a Double,
                // which equals() would reject.
                return ((Number) left).doubleValue() == ((Number) right).doubleValue();
            }
            // A missing left value makes == false and != true, whatever the expected value.
            return null != left && left.equals(right);
        }

        @Override
        public String toString() {
            return keyPath + " " + operator + ("exists".equals(operator) ? "" : " " + value);
        }
    }

    private static class Group extends Condition {
        final List<Condition> conditions;
        final boolean all;

        Group(List<Condition> conditions, boolean all) {
            this.conditions = conditions;
            this.all = all;
        }

        @Override
        public boolean evaluate(JSONObject state) throws EvaluateException {
            // Stops at the first child whose result differs from all: a false under all, a true
            // under any. Later children, and their exceptions, are never reached. An empty group
            // gives true for all and false for any.
            for (Condition condition : conditions) {
                if (condition.evaluate(state) != all) {
                    return !all;
                }
            }
            return all;
        }

        @Override
        public String toString() {
            return (all ? "all" : "any") + conditions;
        }
    }

    private static class Not extends Condition {
        final Condition condition;

        Not(Condition condition) {
            this.condition = condition;
        }

        @Override
        public boolean evaluate(JSONObject state) throws EvaluateException {
            return !condition.evaluate(state);
        }

        @Override
        public String toString() {
            return "not(" + condition + ")";
        }
    }
}
