/*
 * Tests how stored rules become configuration values. Rules are written with RulesStorage or
 * fetched by RulesUpdater, and setUserVariable changes the user state their conditions read. Each
 * test then reads the result back from Configuration's current JSONData. Other tests cover
 * Condition operators, JSONKeyPath aggregates, JSONData change filtering, and logging levels taken
 * from configuration. The app, routes, idleUntil and rulesDocument helpers are inherited from
 * SdkTestBase.
 */
package fr.zalteno.locatme.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.zalteno.locatme.Locatme;
import fr.zalteno.locatme.SaveSharedPreference;
import fr.zalteno.locatme.SdkTestBase;
import fr.zalteno.locatme.condition.Condition;
import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.jsondata.JSONData;
import fr.zalteno.locatme.keypathsupport.JSONKeyPath;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends SdkTestBase {

    /**
     * Reads from the merged configuration, so it shows everything applied so far by rules and by
     * commits.
     */
    private static Object configured(String keyPath) throws JSONException {
        return Configuration.getManager().getCurrentJSONData().getValueForKeyPath(keyPath);
    }

    /**
     * A parse failure surfaces as JSONException and an evaluation failure as
     * Condition.EvaluateException; the last two assertions of conditionsCompareGroupAndFail depend
     * on that split.
     */
    private static boolean holds(String condition, String state) throws Exception {
        return Condition.from(new JSONObject(condition)).evaluate(new JSONObject(state));
    }

    @Test
    public void storedRulesApplyInWeightOrderTheHeavierWinning() throws Exception {
        // Both rules set 'level'. The expected "heavy" is the value of the weight-5 rule, not the
        // weight-1 one.
        RulesStorage.storeRules(rulesDocument("3", "[{key: 'level', value: 'heavy', weight: 5},"
                + "{key: 'level', value: 'light', weight: 1}]"), app);

        // Initializing after storing lets the manager load the stored document, including its
        // version "3".
        RulesManager.initialize(app);
        assertEquals("3", RulesManager.getInstance().getRulesVersion());
        assertEquals("heavy", configured("level"));
    }

    @Test
    public void aUserVariableDrivesTheRules() throws Exception {
        RulesStorage.storeRules(rulesDocument("1", "[{key: 'collectors.battery', value: {frequency: 1000}, weight: 0,"
                + " condition: {keyPath: 'user.mode', operator: '==', value: 'eco'}}]"), app);
        RulesManager.initialize(app);
        // Nothing has set user.mode yet, so the condition fails and the key stays absent.
        assertNull(configured("collectors.battery"));

        // The value is asserted right away, with no wait, so setting a variable re-applies the
        // rules synchronously.
        Locatme.setUserVariable("mode", "eco");
        assertEquals(1000, configured("collectors.battery.frequency"));
    }

    @Test
    public void aHeavierRuleBelowALighterRulesKeyWinsWhileItsConditionHolds() throws Exception {
        // The weight-0 rule sets the whole 'collectors' subtree, and the weight-1 rule overrides
        // one leaf inside it while user.mode is 'eco'.
        RulesStorage.storeRules(rulesDocument("1", "[{key: 'collectors', value: {cell: {frequency: 60000}}, weight: 0},"
                + "{key: 'collectors.cell.frequency', value: 1000, weight: 1,"
                + " condition: {keyPath: 'user.mode', operator: '==', value: 'eco'}}]"), app);
        // The variable is set before initializing, so the first application already sees 'eco'.
        Locatme.setUserVariable("mode", "eco");
        RulesManager.initialize(app);
        assertEquals(1000, configured("collectors.cell.frequency"));

        // Changing an unrelated variable must keep the override, so the value stays 1000.
        Locatme.setUserVariable("level", 1);
        assertEquals(1000, configured("collectors.cell.frequency"));
        // Once the condition fails, the leaf falls back to 60000 from the lighter rule.
        Locatme.setUserVariable("mode", "full");
        assertEquals(60000, configured("collectors.cell.frequency"));
    }

    @Test
    public void loggingLevelFromTheConfigurationFiltersAppLog() throws Exception {
        // Debug output is enabled before AppLog starts, so only logging.level decides which
        // messages pass.
        SaveSharedPreference.setPrefEnableDebug(app, true);
        AppLog.initialize(app);
        JSONData.Manager.Updater updater = Configuration.getManager().getUpdater();
        // A put takes effect only at commit. At "warn", the debug message is dropped and the error
        // message is kept.
        updater.put("logging.level", "warn");
        updater.commit();
        AppLog.d(Config.TAG, "hidden");
        AppLog.e(Config.TAG, "shown");

        // Filtering happens when a message is logged, so lowering the level lets later debug
        // messages through while "hidden" stays absent.
        updater.put("logging.level", "debug");
        updater.commit();
        AppLog.d(Config.TAG, "debugging");

        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Config.TAG)) {
            messages.add(item.msg);
        }
        assertFalse(messages.contains("hidden"));
        assertTrue(messages.contains("shown"));
        assertTrue(messages.contains("debugging"));
    }

    @Test
    public void conditionsCompareGroupAndFail() throws Exception {
        // battery.level is 0.5, so '<=' and '>=' hold at the boundary and '>' does not.
        String state = "{battery: {level: 0.5}, user: {mode: 'eco'}}";
        assertTrue(holds("{keyPath: 'user.mode', operator: '==', value: 'eco'}", state));
        assertTrue(holds("{keyPath: 'user.mode', operator: '!=', value: 'full'}", state));
        assertTrue(holds("{keyPath: 'battery.level', operator: '==', value: 0.5}", state));
        assertTrue(holds("{keyPath: 'battery.level', operator: '<', value: 1}", state));
        assertTrue(holds("{keyPath: 'battery.level', operator: '<=', value: 0.5}", state));
        assertFalse(holds("{keyPath: 'battery.level', operator: '>', value: 0.5}", state));
        assertTrue(holds("{keyPath: 'battery.level', operator: '>=', value: 0.5}", state));
        // 'exists' needs no value; 'pressure' is absent from the state.
        assertTrue(holds("{keyPath: 'battery', operator: 'exists'}", state));
        assertFalse(holds("{keyPath: 'pressure', operator: 'exists'}", state));

        String eco = "{keyPath: 'user.mode', operator: '==', value: 'eco'}";
        String low = "{keyPath: 'battery.level', operator: '<', value: 0.2}";
        // eco holds but low (0.5 < 0.2) fails, so 'all' is false, 'any' is true and 'not low' is
        // true.
        assertFalse(holds("{all: [" + eco + ", " + low + "]}", state));
        assertTrue(holds("{any: [" + eco + ", " + low + "]}", state));
        assertTrue(holds("{not: " + low + "}", state));
        assertNull(Condition.from(null));

        // An unknown operator is rejected when parsing. Comparing the string 'eco' with the number
        // 1 using '>' fails only when evaluated.
        assertThrows(JSONException.class, () -> Condition.from(new JSONObject("{keyPath: 'a', operator: '~', value: 1}")));
        assertThrows(Condition.EvaluateException.class, () -> holds("{keyPath: 'user.mode', operator: '>', value: 1}", state));
    }

    @Test
    public void keyPathOperatorsAndChangeFiltering() throws Exception {
        // For v values 1, 3 and 2, @count gives 3 and @sum gives 6.0. @avg gives 6.0 / 3 = 2.0.
        // @min and @max keep the element's own Integer type.
        JSONObject state = new JSONObject("{a: [{v: 1}, {v: 3}, {v: 2}]}");
        assertEquals(3, JSONKeyPath.valueForKeyPath(state, "a.@count"));
        assertEquals(6.0, JSONKeyPath.valueForKeyPath(state, "a.@sum.v"));
        assertEquals(2.0, JSONKeyPath.valueForKeyPath(state, "a.@avg.v"));
        assertEquals(1, JSONKeyPath.valueForKeyPath(state, "a.@min.v"));
        assertEquals(3, JSONKeyPath.valueForKeyPath(state, "a.@max.v"));
        // 'self' names the root, and index 1 picks the second element, whose v is 3. An
        // out-of-range index or a name used on an array gives null.
        assertEquals(3, JSONKeyPath.valueForKeyPath(state, "self.a.1.v"));
        assertNull(JSONKeyPath.valueForKeyPath(state, "a.5"));
        assertNull(JSONKeyPath.valueForKeyPath(state, "a.name"));
        // The element without v is skipped, so @max is 2.5 and @min stays the Integer 1. @max over
        // an empty array gives null.
        JSONObject mixed = new JSONObject("{a: [{v: 1}, {v: 2.5}, {}], none: []}");
        assertEquals(2.5, JSONKeyPath.valueForKeyPath(mixed, "a.@max.v"));
        assertEquals(1, JSONKeyPath.valueForKeyPath(mixed, "a.@min.v"));
        assertNull(JSONKeyPath.valueForKeyPath(mixed, "none.@max"));

        JSONData.Manager manager = new JSONData.Manager();
        List<JSONData> notified = new ArrayList<>();
        JSONData.Manager.ChangeListener listener = (sender, data) -> notified.add(data);
        manager.addChangeListener(listener);
        JSONData.Manager.Updater updater = manager.getUpdater();
        // Two puts to one path before a commit collapse into a single change whose final value is
        // 2.
        updater.put("x.y", 1);
        updater.put("x.y", 2);
        assertEquals(1, updater.commit().size());
        assertEquals(2, manager.getCurrentJSONData().getValueForKeyPath("x.y"));
        // Committing the value already held yields no change and no second notification, so
        // notified keeps one entry.
        updater.put("x.y", 2);
        assertEquals(0, updater.commit().size());
        assertEquals(1, notified.size());
    }

    @Test
    public void rulesUpdaterAppliesOnlyANewVersion() throws Exception {
        RulesStorage.storeRules(rulesDocument("1", "[{key: 'level', value: 1, weight: 0}]"), app);
        // Webservice is set up before RulesUpdater so that the fetch reaches the routes served by
        // the test's mock server.
        Webservice.initialize(new OkHttpClient(), app);
        RulesManager.initialize(app);

        routes.put("/rules", new MockResponse().setBody(rulesDocument("1", "[{key: 'level', value: 5, weight: 0}]").toString()));
        RulesUpdater.initialize(app);
        // Waiting until storage holds 5 proves the download was stored. 'level' still reads 1
        // because the version "1" matches the one already applied.
        idleUntil(() -> RulesStorage.getStored(app).getLeft().get(0).value.equals(5));
        assertEquals(1, configured("level"));

        // The running updater is stopped and sInstance cleared, so the next initialize starts a
        // fresh updater that fetches again.
        RulesUpdater.sInstance.stop();
        RulesUpdater.sInstance = null;
        routes.put("/rules", new MockResponse().setBody(rulesDocument("2", "[{key: 'level', value: 7, weight: 0}]").toString()));
        RulesUpdater.initialize(app);
        // Version "2" is new, so its value 7 is applied and becomes the manager's rules version.
        idleUntil(() -> Integer.valueOf(7).equals(configured("level")));
        assertEquals("2", RulesManager.getInstance().getRulesVersion());
    }
}
