/*
 * Marks collection as started through the base class, then at once reports an empty JSON array
 * under "cell.towers"; no cell data is read.
 */
package fr.zalteno.locatme.internal;

import org.json.JSONArray;
import org.json.JSONObject;

public class CellCollector extends Collector {

    CellCollector(Delegate delegate, JSONObject conf) {
        super(delegate, conf);
    }

    @Override
    void collect() throws CollectException {
        super.collect();

        JSONArray cells = new JSONArray();
        collected("cell.towers", cells);
    }
}
