/* Stand-in for the platform: the property of a date field of a form. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateProp extends DynamicSimpleProperty {

    public DateProp(String name) {
        super(name, java.util.Date.class, null);
    }
}
