/* Stand-in for the platform: the data model of an open form, its header values by key and its entry rows' values by (key, row). */
package kd.bos.stub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.datamodel.IDataModel;

public class MapDataModel implements IDataModel {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> rows = new TreeMap<>();

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    public Object getValue(String key, int rowIndex) {
        return rows.getOrDefault(rowIndex, Map.of()).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        rows.computeIfAbsent(rowIndex, i -> new LinkedHashMap<>()).put(key, value);
    }

    /** The header values in the order first set. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The entry rows by index, each its values in the order first set. */
    public Map<Integer, Map<String, Object>> getRows() {
        return rows;
    }
}
