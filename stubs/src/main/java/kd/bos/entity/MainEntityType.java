/* Stand-in for the platform: the entity type of a form, built by the stand-in from the form metadata. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String appId;

    public MainEntityType(String name, String appId) {
        super(name);
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    /** Every field of the form by its key, the fields of its entries included. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties().values()) {
            if (property instanceof DynamicCollectionProperty) {
                fields.putAll(((DynamicCollectionProperty) property).getItemType().getProperties());
            } else {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
