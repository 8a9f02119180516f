/* Stand-in for the finance library: loads whole objects of a form from the stand-in store. */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Entities;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(Object[] pkIds, DynamicObjectType type) {
        return Entities.load(type.getName(), Arrays.asList(pkIds)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] loadByFilter(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }
}
