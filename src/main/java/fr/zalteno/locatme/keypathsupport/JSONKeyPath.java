package fr.zalteno.locatme.keypathsupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONKeyPath {

    // Numbers compare by value, whole or decimal; other values by their own order
    private static final Comparator<Object> VALUE_ORDER = new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
            if( o1 instanceof Number && o2 instanceof Number ) {
                return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
            }
            // A number paired with a non-number, or a value that is not Comparable, throws
            // ClassCastException.
            return ((Comparable) o1).compareTo(o2);
        }
    };

    /**
     * Missing keys, out-of-range indexes and paths through scalar values give null, not an
     * exception.
     */
    public static Object valueForKeyPath(Object input, String keyPath) throws JSONException {
        // null keyPath -> input
        if( null == keyPath )   {
            return input;
        }
        // Split keyPath on .
        // beginning of keyPath (e.g. foo in foo.bar)
        // rest of keyPath (bar for foo.bar)
        String[] atoms = keyPath.split("\\.");
        String firstAtom = atoms[0];
        if( firstAtom.length() == 0 ) {
            return input;
        }
        // Stays null for a single atom, so the next call returns the value it reaches.
        String restOfKeyPath = null;
        if( atoms.length > 1 ) {
            String[] restOfKeyPathAtoms = Arrays.copyOfRange(atoms, 1, atoms.length);
            restOfKeyPath = StringUtils.join(restOfKeyPathAtoms, '.');
        }

        // if beginning of keyPath is "self" -> valueForKeyPath(input, restOfKeyPath)
        if( "self".equals(firstAtom) )  {
            return valueForKeyPath(input, restOfKeyPath);
        }
        // if input is a JSONObject
        if( input instanceof JSONObject ) {
            JSONObject inputJSONObject = (JSONObject)input;
            // if inputJSONObject has key beginning of keyPath -> valueForKeyPath(inputJSONObject[beginningOfKeyPath], restOfKeyPath)
            if( inputJSONObject.has(firstAtom) )   {
                return valueForKeyPath(inputJSONObject.get(firstAtom), restOfKeyPath);
            }
        }
        // if input is a JSONArray
        else if( input instanceof JSONArray )   {
            JSONArray inputJSONArray = (JSONArray)input;
            // if beginning of keyPath = "@..." "Array/Dict Value Operator"
            // Supported operators: @count, @sum, @min, @max, @avg
            if( firstAtom.startsWith("@") ) {
                // @count
                if( "@count".equals(firstAtom) )    {
                    // Counts the array's own items; any path after @count is ignored.
                    return inputJSONArray.length();
                }
                // For other operators, we start with the array of valueForKeyPath(item, restOfKeyPath)
                List collectedValues = new ArrayList<>();
                for( int i = 0; i < inputJSONArray.length(); i++ )  {
                    Object item = inputJSONArray.get(i);
                    collectedValues.add(valueForKeyPath(item, restOfKeyPath));
                }
                // @sum
                if( "@sum".equals(firstAtom) )  {
                    // An empty array sums to 0.0. Any non-number, including a missing value, makes
                    // the result NaN.
                    Double sum = 0.0;
                    for(Object obj : collectedValues)   {
                        if( obj instanceof Number ) {
                            sum += ((Number) obj).doubleValue();
                        }
                        else {
                            return Double.NaN;
                        }
                    }
                    return sum;
                }
                // @avg
                else if( "@avg".equals(firstAtom) ) {
                    Double sum = 0.0;
                    for(Object obj : collectedValues)   {
                        if( obj instanceof Number ) {
                            sum += ((Number) obj).doubleValue();
                        }
                        else {
                            return Double.NaN;
                        }
                    }
                    // Divides by the array length, so an empty array gives 0.0 / 0 = NaN.
                    return sum / inputJSONArray.length();
                }
                // @max and @min leave missing values out, and are null on no value
                else if( "@max".equals(firstAtom) ) {
                    collectedValues.removeAll(Collections.singleton(null));
                    // The winning item is returned as stored, so an Integer stays an Integer.
                    return collectedValues.isEmpty() ? null : Collections.max(collectedValues, VALUE_ORDER);
                }
                // @min
                else if( "@min".equals(firstAtom) ) {
                    collectedValues.removeAll(Collections.singleton(null));
                    return collectedValues.isEmpty() ? null : Collections.min(collectedValues, VALUE_ORDER);
                }

            }
            // if beginning of keyPath is an int -> valueForKeyPath(inputJSONArray[index], restOfKeyPath)
            // else (a name, an unsupported operator) -> null
            Integer idx;
            // Unsupported operators such as "@foo" also reach this point and give null.
            try {
                idx = Integer.parseInt(firstAtom);
            } catch( NumberFormatException e ) {
                return null;
            }
            if( idx < 0 || idx >= inputJSONArray.length() ) {
                return null;
            }
            return valueForKeyPath(inputJSONArray.get(idx), restOfKeyPath);
        }
        // else -> null
        return null;
    }

    /**
     * Writes value at keyPath, creating missing intermediate objects. Example: "a.b.c" = 5 on {}
     * gives {"a":{"b":{"c":5}}}. Array indexes and "self" are taken as plain keys. A null value
     * removes the key, as JSONObject.put does.
     */
    public static void setValueForKeyPath(Object input, String keyPath, Object value) throws JSONException {
        String[] atoms = keyPath.split("\\.");
        // If atoms.length < 1 -> throw
        if( atoms.length < 1 )   {
            throw new JSONException("Empty keypath");
        }
        // Take out the last atom
        String lastAtom = atoms[atoms.length - 1];
        // For all atoms
        Object iterationInput = input;
        for(int i = 0; i < atoms.length - 1; i++) {
            String atom = atoms[i];
            // Only the starting input can fail this check. Every later level is an object created
            // or copied below.
            if( !(iterationInput instanceof JSONObject))   {
                throw new JSONException("Invalid keypath");
            }
            JSONObject iterationInputJSONObject = (JSONObject)iterationInput;
            // Note: atoms[end] cannot be an array :-)
            // a copy is written into: the object may be a value that a caller still holds
            try {
                iterationInput = new JSONObject(iterationInputJSONObject.getJSONObject(atom).toString());
            } catch(JSONException e)    {
                // A missing key or a non-object value (string, number, array) is replaced by an
                // empty object, and what was there is lost.
                iterationInput = new JSONObject();
            }
            iterationInputJSONObject.put(atom, iterationInput);
        }
        // Reached with a non-object input when the path has a single atom.
        if( !(iterationInput instanceof JSONObject))   {
            throw new JSONException("Invalid keypath");
        }
        JSONObject iterationInputJSONObject = (JSONObject)iterationInput;
        iterationInputJSONObject.put(lastAtom, value);
    }
}
