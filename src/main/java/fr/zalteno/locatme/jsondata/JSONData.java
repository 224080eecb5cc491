/*
 * Holds JSON state as a series of snapshots. A Manager owns the current JSONData. Its Updater
 * collects Change records addressed by dot-separated key paths, and on commit filters them against
 * the current snapshot. It then builds a new JSONData from a parsed copy of the old one plus the
 * kept changes, swaps that in, and calls listeners held through weak references. Each JSONData
 * keeps the change list that produced it. Its typed getters read the wrapped JSONObject directly,
 * and key paths are resolved by JSONKeyPath.
 */
package fr.zalteno.locatme.jsondata;

import androidx.annotation.Nullable;

import fr.zalteno.locatme.keypathsupport.JSONKeyPath;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONData {
    public static class Manager {
        public interface ChangeListener {
            void onJSONDataChanged(Manager sender, JSONData newState);
        }

        public class Updater {
            private Updater() {}

            /**
             * Pending changes in put order; repeated key paths stay here until commit collapses
             * them.
             */
            List<Change> mChanges = new ArrayList<>();

            public void put(String keyPath, Object value) throws JSONException {
                // previousValue is read from whichever snapshot is current when put runs, not when
                // commit runs.
                Change change = new Change(keyPath, value, mCurrentJSONData.getValueForKeyPath(keyPath));
                mChanges.add(change);
            }

            public Manager getManager()   {
                return Manager.this;
            }

            /**
             * Returns the changes actually applied; when none differ from the current snapshot it
             * returns early, with no new snapshot and no notification.
             */
            public List<Change> commit() throws JSONException {
                List<Change> filteredChanges = mCurrentJSONData.filterRelevantChanges(mChanges);
                if( filteredChanges.size() == 0 )   {
                    return filteredChanges;
                }
                mCurrentJSONData = new JSONData(mCurrentJSONData, filteredChanges);
                // Listeners run synchronously on the committing thread while the mutex is held;
                // entries whose listener was collected are skipped.
                synchronized (mListenerMutex)   {
                    for(WeakReference<ChangeListener> listenerReference : mListenerReferences)  {
                        ChangeListener listener = listenerReference.get();
                        if( null != listener )  {
                            listener.onJSONDataChanged(Manager.this, mCurrentJSONData);
                        }
                    }
                }
                // Emptied only after a successful commit, so the same Updater can gather the next
                // batch.
                mChanges = new ArrayList<>();
                return filteredChanges;
            }
        }

        /**
         * Starts as an empty object with an empty change list, so reads before any commit see no
         * keys.
         */
        private JSONData mCurrentJSONData = new JSONData();
        private Object mListenerMutex = new Object();
        /**
         * Weak references let registered listeners be garbage collected; cleared entries are
         * purged lazily by addChangeListener.
         */
        private List<WeakReference<ChangeListener>> mListenerReferences;

        public Manager()   {
            mListenerReferences = new ArrayList<>();
        }

        public JSONData getCurrentJSONData()    {
            return mCurrentJSONData;
        }

        /**
         * A listener already registered, by identity, is not added twice.
         */
        public void addChangeListener(ChangeListener listenerToAdd) {
            removeDeallocatedChangeListeners();
            synchronized (mListenerMutex)   {
                if( !hasChangeListener(listenerToAdd) ) {
                    WeakReference<ChangeListener> ref = new WeakReference<>(listenerToAdd);
                    mListenerReferences.add(ref);
                }
            }
        }

        private void removeDeallocatedChangeListeners() {
            synchronized (mListenerMutex)   {
                // Iterates over a copy so removing from mListenerReferences inside the loop cannot
                // throw ConcurrentModificationException.
                List<WeakReference<ChangeListener>> listenerReferences = new ArrayList<>(mListenerReferences);
                for(WeakReference<ChangeListener> ref : listenerReferences)    {
                    ChangeListener cl = ref.get();
                    if( null == cl )    {
                        mListenerReferences.remove(ref);
                    }
                }
            }
        }

        /**
         * Matches by reference identity, not equals.
         */
        public boolean hasChangeListener(ChangeListener l) {
            boolean res = false;
            synchronized (mListenerMutex) {
                List<WeakReference<ChangeListener>> listenerReferences = new ArrayList<>(mListenerReferences);
                for (WeakReference<ChangeListener> ref : listenerReferences)   {
                    ChangeListener cl = ref.get();
                    if (null != cl) {
                        if (l == cl) {
                            res = true;
                            break;
                        }
                    }
                }
            }
            return res;
        }

        /**
         * Removes only the first match; passing null removes the first cleared reference, since
         * its get() is also null.
         */
        public void removeChangeListener(ChangeListener listenerToRemove) {
            synchronized (mListenerMutex)   {
                List<WeakReference<ChangeListener>> listenerReferences = new ArrayList<>(mListenerReferences);
                for(WeakReference<ChangeListener> ref : listenerReferences)    {
                    ChangeListener cl = ref.get();
                    if( listenerToRemove == cl )    {
                        mListenerReferences.remove(ref);
                        break;
                    }
                }
            }
        }

        public void clearListeners()    {
            synchronized (mListenerMutex)   {
                mListenerReferences.clear();
            }
        }

        /**
         * Each call gives a fresh Updater with its own pending list; all of them read and replace
         * the same current snapshot.
         */
        public Updater getUpdater() {
            return new Updater();
        }
    }

    public static class Change {
        public final String keyPath;
        public final Object value;
        public final Object previousValue;
        /**
         * Set when the Change is constructed, which for Updater.put is the time of the put call.
         */
        public final Date createdAt = new Date();

        public Change(String keyPath, Object value, Object previousValue) {
            this.keyPath = keyPath;
            this.value = value;
            this.previousValue = previousValue;
        }

        @Override
        public String toString() {
            return "Change{" +
                    "keyPath='" + keyPath + '\'' +
                    ", value=" + value +
                    ", previousValue=" + previousValue +
                    ", createdAt=" + createdAt +
                    '}';
        }
    }

    private JSONObject mJSONObject;
    /**
     * Empty for the initial snapshot, otherwise the filtered list from the commit that created
     * this one, kept by reference.
     */
    @Nullable
    private List<Change> mChangeList;

    public JSONData() {
        mJSONObject = new JSONObject();
        mChangeList = new ArrayList<>();
    }

    public JSONData(JSONData oldState, List<Change> changeList) throws JSONException  {
        // Serializing and reparsing gives a separate tree, so setValueForKeyPath below never
        // alters the old snapshot that listeners may still hold. Changes are applied in list
        // order.
        mJSONObject = new JSONObject(oldState.mJSONObject.toString());
        for(Change change : changeList) {
            JSONKeyPath.setValueForKeyPath(mJSONObject, change.keyPath, change.value);
        }
        mChangeList = changeList;
    }

    public Object getValueForKeyPath(String keyPath)  throws JSONException  {
        return JSONKeyPath.valueForKeyPath(mJSONObject, keyPath);
    }

    /**
     * Independent copy; the getJSONObject and getJSONArray accessors instead hand back nested
     * objects of this snapshot itself.
     */
    public JSONObject getJSONObjectCopy() throws JSONException {
        return new JSONObject(mJSONObject.toString());
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        return mJSONObject.getJSONObject(key);
    }

    public JSONArray getJSONArray(String key) throws JSONException  {
        return mJSONObject.getJSONArray(key);
    }

    public String getString(String key) throws JSONException  {
        return mJSONObject.getString(key);
    }

    public Boolean getBoolean(String key) throws JSONException  {
        return mJSONObject.getBoolean(key);
    }

    public Double getDouble(String key) throws JSONException  {
        return mJSONObject.getDouble(key);
    }

    public Integer getInt(String key) throws JSONException  {
        return mJSONObject.getInt(key);
    }

    public Long getLong(String key) throws JSONException  {
        return mJSONObject.getLong(key);
    }

    public Object get(String key) throws JSONException  {
        return mJSONObject.get(key);
    }

    public JSONObject optJSONObject(String key) {
        return mJSONObject.optJSONObject(key);
    }

    public JSONArray optJSONArray(String key) {
        return mJSONObject.optJSONArray(key);
    }

    /**
     * These single-argument opt forms return the org.json defaults (empty string, false, NaN, 0,
     * null) when the key is missing or not convertible.
     */
    public String optString(String key) {
        return mJSONObject.optString(key);
    }

    public Boolean optBoolean(String key) {
        return mJSONObject.optBoolean(key);
    }

    public Double optDouble(String key) {
        return mJSONObject.optDouble(key);
    }

    public Integer optInt(String key) {
        return mJSONObject.optInt(key);
    }

    public Long optLong(String key) {
        return mJSONObject.optLong(key);
    }

    public Object opt(String key) {
        return mJSONObject.opt(key);
    }

    /**
     * In the Boolean, Double, Integer and Long fallback overloads, a null fallback throws
     * NullPointerException when it is unboxed.
     */
    public String optString(String key, String fallback) {
        return mJSONObject.optString(key, fallback);
    }

    public Boolean optBoolean(String key, Boolean fallback) {
        return mJSONObject.optBoolean(key, fallback);
    }

    public Double optDouble(String key, Double fallback) {
        return mJSONObject.optDouble(key, fallback);
    }

    public Integer optInt(String key, Integer fallback) {
        return mJSONObject.optInt(key, fallback);
    }

    public Long optLong(String key, Long fallback) {
        return mJSONObject.optLong(key, fallback);
    }

    public List<Change> getChangeList() {
        return mChangeList;
    }

    private List<Change> filterRelevantChanges(List<Change> changeList) throws JSONException  {
        // Only the last change per keypath is kept, in the order of the last changes
        Map<String, Change> changesByKeyPath = new LinkedHashMap<>();
        for(Change change : changeList)    {
            // LinkedHashMap.put on an existing key keeps its old position, so removing first moves
            // the key to the end. Example: a=1, b=2, a=3 yields the order b=2, a=3.
            changesByKeyPath.remove(change.keyPath);
            changesByKeyPath.put(change.keyPath, change);
        }
        List<Change> relevantList = new ArrayList<>();
        for(Change change : changesByKeyPath.values()) {
            // Compared against this snapshot, the one the changes will be applied to.
            Object currentValue = getValueForKeyPath(change.keyPath);
            // a change below a keypath that a kept change replaces is kept too
            boolean parentChanged = false;
            for(Change relevantChange : relevantList) {
                // The trailing dot stops "ab" from counting as a child of "a"; only parents
                // already kept earlier in the loop are considered.
                parentChanged |= change.keyPath.startsWith(relevantChange.keyPath + ".");
            }
            // Example: current {"p":{"x":1}}, changes p={} then p.x=1. p is kept because {}
            // differs. p.x equals the current 1 but is kept because its parent was kept; without
            // that, applying p={} would drop x.
            if( parentChanged || (!equalValues(currentValue, change.value)))  {
                relevantList.add(change);
            }

        }
        return relevantList;
    }

    /**
     * Nulls match only each other. JSON containers compare by serialized text, and anything else
     * uses equals, so Integer 1, Long 1 and Double 1.0 count as different and such a change is
     * kept.
     */
    private static boolean equalValues(Object o1, Object o2)      {
        if( null == o1 && null == o2 )  {
            return true;
        } else if( (null != o1 && null == o2) || (null == o1 && null != o2) )  {
            return false;
        }
        if( o1 instanceof JSONObject && o2 instanceof JSONObject)   {
            return o1.toString().equals(o2.toString());
        } else if( o1 instanceof JSONArray && o2 instanceof JSONArray)   {
            return o1.toString().equals(o2.toString());
        } else {
            return o1.equals(o2);
        }
    }
}
