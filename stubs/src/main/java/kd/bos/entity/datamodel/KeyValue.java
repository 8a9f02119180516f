/* Stand-in for the platform's key/value pair (public fields, as the platform has them). */
package kd.bos.entity.datamodel;

public class KeyValue {

    public String key;
    public Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
