/*
 * Creates empty DynamicObjectCollection instances whose element type is either taken from a
 * business entity number or supplied directly, with no parent object.
 */
package kd.tmc.sar.business.reporthelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description DynamicObjectCollection构造工具类
 */
public class DynamicObjectCollectionHelper {

    /**
     * 根据实体编码构建DynamicObjectCollection
     *
     * @param entityNumber
     * @return
     */
    public static DynamicObjectCollection createNewCollection(String entityNumber) {

        // A throw-away new object of the entity is created only to read its DynamicObjectType;
        // that object is not kept.
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(entityNumber).getDynamicObjectType();

        // The null argument means the collection has no owning parent object.
        return new DynamicObjectCollection(dynamicObjectType, null);

    }

    /**
     * 根据实体类型构建DynamicObjectCollection
     *
     * @param dynamicObjectType
     * @return
     */
    public static DynamicObjectCollection createNewCollection(DynamicObjectType dynamicObjectType) {

        return new DynamicObjectCollection(dynamicObjectType, null);

    }
}
