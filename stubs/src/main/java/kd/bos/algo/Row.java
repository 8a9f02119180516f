/* Stand-in for the platform: one row of a DataSet, a snapshot that stays valid after the DataSet moves on. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("field " + field + " is not in the row " + values.keySet());
        }
        return values.get(field);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Boolean getBoolean(String field) {
        Object value = get(field);
        return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value != null && "1".equals(value.toString()));
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public Timestamp getTimestamp(String field) {
        Date value = getDate(field);
        return value == null ? null : new Timestamp(value.getTime());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
