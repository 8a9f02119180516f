/* Stand-in for the platform: the data model of an open form. */
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    /** Sets a field of row {@code rowIndex} of the form's entry. */
    void setValue(String key, Object value, int rowIndex);
}
