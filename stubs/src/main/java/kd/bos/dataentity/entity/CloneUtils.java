/* Stand-in for the platform: copies a DynamicObject with its entries; references are shared. */
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /** onlyDbProperty: every property of a stand-in object is stored, so it changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> value : source.values.entrySet()) {
            Object v = value.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(row -> copies.add((DynamicObject) clone(row)));
                v = copies;
            }
            copy.values.put(value.getKey(), v);
        }
        if (clearPrimaryKeyValue && copy.getDynamicObjectType().getProperty("id") != null) {
            copy.values.put("id", 0L);
        }
        return copy;
    }
}
