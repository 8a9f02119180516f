/* Stand-in for the platform: an object of a form (or a query row), its values by property name. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Entities;

/**
 * A name the type has is read directly. Otherwise {@code a.b} navigates into the object that reference {@code a}
 * holds ({@code a.id} is the id it holds), and {@code a_id} is the id that reference {@code a} holds. Any other name,
 * and setting a name the type does not have, is an error. A reference holding an id loads its object when read.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property != null) {
            return valueOf(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = type.getProperty(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head != null) {
                Object raw = values.get(head.getName());
                if ("id".equals(rest) && raw instanceof Number) {
                    return raw;
                }
                Object value = valueOf(head);
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).get(rest);
                }
                if (value == null && head instanceof DynamicComplexProperty) {
                    return null;
                }
            }
        } else if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object raw = values.get(name.substring(0, name.length() - 3));
            return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
        }
        throw new IllegalArgumentException("property " + name + " is not found on " + type.getName());
    }

    private Object valueOf(IDataEntityProperty property) {
        String name = property.getName();
        if (!values.containsKey(name)) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) property).getItemType(), this);
                values.put(name, rows);
                return rows;
            }
            return property.getDefaultValue();
        }
        Object value = values.get(name);
        if (property instanceof DynamicComplexProperty && value instanceof Number) {
            if (((Number) value).longValue() == 0L) {
                return null;
            }
            DynamicObject target = Entities.loadOne(((DynamicComplexProperty) property).getRefForm(), value);
            if (target != null) {
                values.put(name, target);
            }
            return target;
        }
        return value;
    }

    public void set(String name, Object value) {
        if (!type.getProperties().containsKey(name)) {
            throw new IllegalArgumentException("property " + name + " is not found on " + type.getName());
        }
        values.put(name, value);
    }

    /** The value as stored, a reference as its id or object, without loading it: for the stand-in's store. */
    public Object rawValue(String name) {
        IDataEntityProperty property = type.getProperty(name);
        return values.containsKey(name) || property == null ? values.get(name) : valueOf(property);
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : rawValue("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = type.getProperty(name) instanceof DynamicComplexProperty ? rawValue(name) : get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof String) {
            return ((String) value).isEmpty() ? 0L : Long.parseLong((String) value);
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Null when the text is empty. */
    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value.toString().isEmpty() ? null : new LocaleString(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
