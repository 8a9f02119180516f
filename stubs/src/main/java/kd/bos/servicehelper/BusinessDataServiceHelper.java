/* Stand-in for the platform: loads whole objects of a form (every field, whatever the select list names). */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Entities;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Entities.load(entityName, Entities.ids(entityName, filters)).toArray(new DynamicObject[0]);
    }

    /**
     * Each call reads the store again, because nothing is cached here, unlike the platform's
     * cached load.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : load(entityName, selectProperties, filters)) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Entities.loadOne(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return Entities.newObject(entityName);
    }
}
