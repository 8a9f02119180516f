/* Stand-in for the platform: the property of a date-and-time field of a form. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp(String name) {
        super(name, java.util.Date.class, null);
    }
}
