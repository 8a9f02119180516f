/* Stand-in for the platform: a property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** The value an object holds for this property until one is set. */
    Object getDefaultValue();
}
