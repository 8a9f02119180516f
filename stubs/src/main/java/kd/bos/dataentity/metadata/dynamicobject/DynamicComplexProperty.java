/* Stand-in for the platform: a reference to an object of another form; the store keeps the referenced id. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicComplexProperty implements IDataEntityProperty {

    private final String name;
    private final String refForm;

    public DynamicComplexProperty(String name, String refForm) {
        this.name = name;
        this.refForm = refForm;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The number of the form the reference points to. */
    public String getRefForm() {
        return refForm;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
